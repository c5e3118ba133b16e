// Stand-in for the document engine API (a host program not available here): a simple case, which holds its own items.
package nuix.standin;

import java.io.File;

import nuix.Processor;
import nuix.SimpleCase;

public class StandInSimpleCase extends StandInCase implements SimpleCase {

    StandInSimpleCase(File location, CaseData data, String user) {
        super(location, data, user);
    }

    @Override
    public Processor createProcessor() {
        return new StandInProcessor(this);
    }
}
