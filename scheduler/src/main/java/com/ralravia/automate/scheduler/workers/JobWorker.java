/*
 * Runs as a TimerTask that, on every run, archives finished jobs and then submits staging jobs
 * marked for auto-submit through the shared JobResource. Scheduling and the interval are left to
 * the Timer it is registered with.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.JobResource;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.TimerTask;

public class JobWorker extends TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobWorker.class);

    private SchedulerApplication schedulerApplication;
    private JobResource jobResource;


    /**
     * Stores references only. The resource is shared with the rest of the application, so the
     * archive and submit calls act on its live state.
     */
    public JobWorker(SchedulerApplication schedulerApplication, JobResource jobResourcePtr){
        this.schedulerApplication = schedulerApplication;
        this.jobResource = jobResourcePtr;
    }


    @Override
    public void run(){
                    // An exception thrown here is logged without ending the timer thread, and the
                    // submit step below is then skipped for that run.
                    try {
                        // archiveFinishedJobs receives the literal "N/A" on every run.
                        jobResource.archiveFinishedJobs("N/A");
                        jobResource.submitStagingJobsWithAutoSubmit();
                    } catch (RuntimeException e) {
                        LOGGER.error("Cannot archive or submit jobs", e);
                    }

    }
}
