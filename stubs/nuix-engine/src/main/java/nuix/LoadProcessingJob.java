// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface LoadProcessingJob extends ProcessingJob {
    long getBytesProcessed();
    long getItemsProcessed();
    long getJobSizeTotalBytes();
    String getProcessingMode();
    boolean hasPaused();
    void pause();
    void resume();
}
