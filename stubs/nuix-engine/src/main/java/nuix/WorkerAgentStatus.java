// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.List;

public interface WorkerAgentStatus {
    String getAddress();
    int getFreeExportWorkerCount();
    int getFreeLoadWorkerCount();
    int getTotalExportWorkerCount();
    String getWorkerAgentGuid();
    List<ProcessingJob> getProcessingJobs();
}
