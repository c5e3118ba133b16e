// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ItemEventInfo {
    Throwable getFailure();
    Item getItem();
    String getStage();
    int getStageCount();
}
