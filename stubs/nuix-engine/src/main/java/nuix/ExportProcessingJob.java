// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ExportProcessingJob extends ProcessingJob {
    String getCurrentStage();
    long getCurrentStageExportedItemsCount();
    long getFailedItemCount();
    long getTotalItemCount();
    boolean hasPaused();
    void pause();
    void resume();
}
