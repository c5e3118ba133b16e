// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Map;

public interface Window {
    void closeAllTabs();
    void openTab(String tabType, Map<String, String> options);
}
