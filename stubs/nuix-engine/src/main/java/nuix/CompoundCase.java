// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

public interface CompoundCase extends Case {
    void addChildCase(Case childCase);
    List<Case> getChildCases();
}
