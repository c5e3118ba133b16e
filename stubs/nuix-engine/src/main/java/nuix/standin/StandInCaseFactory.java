// Stand-in for the document engine API (a host program not available here): creates and opens cases in folders.
package nuix.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuix.Case;
import nuix.CaseFactory;

public class StandInCaseFactory implements CaseFactory {
    private final String user;
    private final List<StandInCase> opened = new ArrayList<>();

    StandInCaseFactory(String user) {
        this.user = user;
    }

    @Override
    public synchronized Case create(File directory, Map<String, Object> options) throws IOException {
        StandInCase nuixCase = StandInCase.create(directory, options, user);
        opened.add(nuixCase);
        return nuixCase;
    }

    @Override
    public synchronized Case open(File directory) throws IOException {
        StandInCase nuixCase = StandInCase.open(directory, user);
        opened.add(nuixCase);
        return nuixCase;
    }

    @Override
    public Case open(File directory, Map<String, Object> options) throws IOException {
        // The options are ignored in this stub, unlike the engine, which acts on them.
        return open(directory);
    }

    @Override
    public Case open(String directory) throws IOException {
        return open(new File(directory));
    }

    /** Closes the cases this factory opened that are still open. */
    synchronized void closeAll() {
        for (StandInCase nuixCase : opened) {
            nuixCase.close();
        }
        opened.clear();
    }
}
