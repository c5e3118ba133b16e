// Stand-in for the document engine API (a host program not available here): a compound case, made of child cases.
package nuix.standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import nuix.Case;
import nuix.CompoundCase;

/**
 * A case whose items are those of its child cases; the children are opened with it and their
 * folders are listed, relative to this case's folder, in its data.
 */
public class StandInCompoundCase extends StandInCase implements CompoundCase {
    private final List<StandInCase> childCases = new ArrayList<>();

    StandInCompoundCase(File location, CaseData data, String user) {
        super(location, data, user);
        for (String child : data.childCases) {
            try {
                childCases.add(StandInCase.open(location.toPath().resolve(child).toFile(), user));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void addChildCase(Case childCase) {
        StandInCase child = (StandInCase) childCase;
        synchronized (this) {
            data.childCases.add(location.toPath().toAbsolutePath().relativize(child.location.toPath().toAbsolutePath()).toString());
            childCases.add(child);
        }
        saveQuietly();
    }

    @Override
    public List<Case> getChildCases() {
        return new ArrayList<>(childCases);
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    synchronized List<StandInItem> allItems() {
        List<StandInItem> result = new ArrayList<>();
        for (StandInCase child : childCases) {
            result.addAll(child.allItems());
        }
        return result;
    }

    @Override
    synchronized List<StandInItem> rootItemsOf() {
        List<StandInItem> result = new ArrayList<>();
        for (StandInCase child : childCases) {
            result.addAll(child.rootItemsOf());
        }
        return result;
    }

    @Override
    public synchronized void close() {
        for (StandInCase child : childCases) {
            child.close();
        }
        super.close();
    }
}
