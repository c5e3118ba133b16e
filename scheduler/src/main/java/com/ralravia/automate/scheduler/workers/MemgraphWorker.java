/*
 * Tracks an ordered list of job ids and reports a job's position in it. Jobs that are not yet
 * known are appended at the end. Before each lookup, ids of jobs that are no longer non-finished
 * are pruned, so queue positions shrink as jobs finish.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.JobResource;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemgraphWorker {

  private List<String> activeJobIds = new ArrayList<>();

  /**
   * Removes from the local list the jobs which are no longer among the non-finished jobs
   */
  private void refreshActiveJobIds() {
    JobResource jobResource = SchedulerApplication.getInstance().getJobResource();

    Set<String> nonFinishedJobIds = new HashSet<>();
    for (JobDetailsModel nonFinishedJob : jobResource.getNonFinishedJobs()) {
      nonFinishedJobIds.add(nonFinishedJob.getSettings().getId());
    }

    Set<String> dissapearedJobIds = new HashSet<>();
    for (String activeJobId : activeJobIds) {
      if (!nonFinishedJobIds.contains(activeJobId)) {
        dissapearedJobIds.add(activeJobId);
      }
    }

    activeJobIds.removeAll(dissapearedJobIds);
  }

  /**
   * Returns the number of ids ahead of the job. With [a, b], asking for b gives 1, and asking for
   * an unknown c appends it and gives 2.
   */
  public int getJobsInFront(String jobId) {
    refreshActiveJobIds();
    int jobsInFront = 0;
    for (String activeJobId : activeJobIds) {
      if (activeJobId.equals(jobId)) {
        return jobsInFront;
      } else {
        jobsInFront++;
      }
    }

    activeJobIds.add(jobId);
    return activeJobIds.size() - 1;
  }

  public void trackFinishedJob(String jobId) {
    activeJobIds.remove(jobId);
  }

}
