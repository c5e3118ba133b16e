// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface ProcessingJob {
    void abort();
    AddedWorkers addWorkers(int count) throws LicenceException;
    String getJobGuid();
    boolean hasFinished();
    void stop() throws LicenceException;
    void waitUntilFinished();
}
