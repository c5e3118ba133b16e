/*
 * Tracks one running job: it holds the job's JobModel, a WorkflowExecution attached later through
 * setWorkflowExecution, and queues of utilizations, consumptions, operation events, dynamic
 * updates and session event infos that producers fill with add* methods and callers drain with
 * remove* methods under the instance lock. When the execution profile carries job timeout
 * settings, the constructor starts a daemon timer that runs trackProgress every minute. Each run
 * records a progress snapshot keyed by minute and compares it with older snapshots, raising a
 * transient warning at half of each configured timeout. At the full timeout it aborts the engine
 * for the job and operation checks, or skips the current skippable operation for the skip check.
 * operationFinished and jobFinished post resolutions for outstanding warnings, and jobFinished
 * also stops the timer; getModel, getOperations and getRunningLog build status views from the live
 * execution.
 */
package com.ralravia.automate.engine.workers;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.ExecutionParameter;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.TimestampedString;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobProgress;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.PrintableOption;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.RemoteWorkerBasedOperation;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.joda.time.DateTime;

public class JobWorker {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobWorker.class);

  /**
   * Every message key formatted through this field in the methods below starts with "JobWorker."
   * and comes in a "1" variant used when the hours value is exactly one and a "2" variant that
   * also takes the hours.
   */
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  /**
   * The job record that getModel refreshes and updateJobModel patches in place; both return this
   * same instance rather than a copy.
   */
  private JobModel model;
  /**
   * Null until setWorkflowExecution is called, so getOperations, getOperationMimeTypeStats,
   * getRunningLog and getModel check for null before using it, and trackProgress catches the
   * failure of its first lookup.
   */
  private WorkflowExecution workflowExecution;
  /**
   * Together with the next four collections, this is a producer/consumer buffer: add* methods
   * append and remove* methods drain, both under synchronized(this), so one drain sees each item
   * exactly once.
   */
  private List<OperationUtilizationModel> utilizations;
  private List<Consumption> consumptions;
  private List<JobOperationEvent> jobEvents;
  private List<WorkflowDynamicUpdate> workflowDynamicUpdates;
  /**
   * Keyed by EventInfo id, so at most one entry per id is held between drains.
   */
  private Map<String, EventInfo> sessionEventInfos;
  private ExecutionProfileModel executionProfile;
  /**
   * Snapshot per minute since the epoch; the TreeMap keeps keys ascending so the oldest entries
   * sit at the head for pruning. trackProgress also uses this map as its lock.
   */
  private SortedMap<Long, JobProgress> historicalProgresses;
  /**
   * Both timer fields stay null when the profile has no timeout settings; jobFinished checks for
   * that before cancelling.
   */
  private TimerTask progressTimeoutTimerTask;
  private Timer progressTimeoutTimer;
  private Engine engine;

  /**
   * Set while a job-level transient warning is outstanding; the paired field keeps the operation
   * that received it so the resolution can be posted on that same operation even after the
   * workflow has moved on.
   */
  private boolean jobProgressTimeoutWarningTriggered;
  private Operation jobProgressTimeoutWarningTriggeredOnOperation;

  /**
   * Same pairing as the job-level flag, but for the per-operation progress check.
   */
  private boolean operationProgressTimeoutWarningTriggered;
  private Operation operationProgressTimeoutWarningTriggeredOnOperation;

  /**
   * Same pairing for the skip check; only clearTransientSkipOperationTimeoutWarning with a
   * matching operation clears this flag.
   */
  private boolean skipOperationProgressTimeoutWarningTriggered;
  private Operation skipOperationProgressTimeoutWarningTriggeredOnOperation;

  /**
   * Built once in initializeProgressTimer and reused both when a warning is triggered and when it
   * is resolved, so the two entries carry identical text.
   */
  private String jobTransientWarningMessage;
  private String operationTransientWarningMessage;
  private String skipOperationTransientWarningMessage;


  /**
   * Workflow position of the operation this worker last skipped; trackProgress does not evaluate
   * that position again, and operationFinished resets it to null.
   */
  private Integer skippedOperationId;


  /**
   * initializeProgressTimer runs last because its timer fires immediately (delay 0) on another
   * thread and trackProgress reads historicalProgresses and the other fields set here.
   */
  public JobWorker(JobModel model, ExecutionProfileModel executionProfile, Engine engine){
    this.model = model;
    this.executionProfile = executionProfile;
    this.utilizations = new ArrayList<OperationUtilizationModel>();
    this.consumptions = new ArrayList<Consumption>();
    this.jobEvents = new ArrayList<JobOperationEvent>();
    this.workflowDynamicUpdates = new ArrayList<WorkflowDynamicUpdate>();
    this.sessionEventInfos = new HashMap<String, EventInfo>();
    this.historicalProgresses = new TreeMap<Long, JobProgress>();

    this.engine = engine;
    initializeProgressTimer();
  }

  public Engine getEngine(){
    return engine;
  }

  /**
   * Whole minutes since the Unix epoch, truncated twice by integer division; for example 1,000,000
   * ms gives 1000 s and then 16 minutes. These values are the keys of historicalProgresses.
   */
  public static long getMinuteEpoch() {
    // Milliseconds to seconds
    long minute = DateTime.now().getMillis()/1000;
    // Seconds to minutes
    minute = minute/60;
    return minute;
  }

  /**
   * Must run after executionProfile is set. Without timeout settings it returns before creating
   * the task or timer, so no progress is ever tracked for this job.
   */
  void initializeProgressTimer(){
    JobTimeoutSettings jobTimeoutSettings = executionProfile.getJobTimeoutSettings();
    if (jobTimeoutSettings == null) {
      // we don't have job timeout settings, don't initialize progress timer
      return;
    }

    // The one-minute period matches the minute granularity of getMinuteEpoch, so each run normally
    // writes a new key; two runs landing in the same minute share a key and the later snapshot
    // replaces the earlier one.
    long interval = 60000; // one minute
    LOGGER.info("Starting progress timer with recurrence of " + interval + " ms");

    progressTimeoutTimerTask = new TimerTask(){
      @Override
      public void run() {
        trackProgress();
      }
    };

    // The warning texts quote half of each timeout because trackProgress warns at that point; for
    // example a 4-hour timeout yields a message stating 2.0 hours, while a 2-hour timeout halves
    // to exactly 1 and selects the singular message with only the minimum percentage.
    if (jobTimeoutSettings.getJobProgressTimeoutHours() != null) {
      //We'll issue transient warnings at half timeout

      double effectiveTimeoutHours = jobTimeoutSettings.getJobProgressTimeoutHours()/2d;

      if (effectiveTimeoutHours == 1) {
        jobTransientWarningMessage = iu
                .getFormattedString("JobWorker.JobProgressTimeoutWarning1",
                        jobTimeoutSettings.getJobProgressMinPercentage());
      } else {
        jobTransientWarningMessage = iu
                .getFormattedString("JobWorker.JobProgressTimeoutWarning2",
                        jobTimeoutSettings.getJobProgressMinPercentage(),
                        effectiveTimeoutHours
                );
      }
    }

    // Same construction for the per-operation check, using the operation progress timeout and
    // minimum percentage.
    if (jobTimeoutSettings.getOperationProgressTimeoutHours() != null) {
      //We'll issue transient warnings at half timeout
      double effectiveTimeoutHours = jobTimeoutSettings.getOperationProgressTimeoutHours()/2d;
      if (effectiveTimeoutHours == 1) {
        operationTransientWarningMessage = iu
                .getFormattedString("JobWorker.OperationProgressTimeoutWarning1",
                        jobTimeoutSettings.getOperationProgressMinPercentage());
      } else {
        operationTransientWarningMessage = iu
                .getFormattedString("JobWorker.OperationProgressTimeoutWarning2",
                        jobTimeoutSettings.getOperationProgressMinPercentage(),
                        effectiveTimeoutHours
                );
      }
    }

    // Same construction for the skip check; here the halved hours are passed as a String rather
    // than a number.
    if (jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null) {
      //We'll issue transient warnings at half timeout
      double effectiveTimeoutHours = jobTimeoutSettings.getSkipOperationProgressTimeoutHours()/2d;
      if (effectiveTimeoutHours == 1) {
        skipOperationTransientWarningMessage = iu
                .getFormattedString("JobWorker.SkipOperationProgressTimeoutWarning1",
                        jobTimeoutSettings.getSkipOperationProgressMinPercentage());
      } else {
        skipOperationTransientWarningMessage = iu
                .getFormattedString("JobWorker.SkipOperationProgressTimeoutWarning2",
                        jobTimeoutSettings.getSkipOperationProgressMinPercentage(),
                        effectiveTimeoutHours + ""

                );
      }
    }


    // The true argument makes the timer thread a daemon, so it does not keep the JVM alive;
    // scheduleAtFixedRate with delay 0 runs trackProgress at once and then every interval.
    progressTimeoutTimer = new Timer(true);
    progressTimeoutTimer.scheduleAtFixedRate(progressTimeoutTimerTask, 0, interval);
  }

  /**
   * Called when an operation completes. Any operation-level transient warning is resolved
   * unconditionally, since that check is always about the operation that just ended.
   */
  public void operationFinished(Operation o){
    if(operationProgressTimeoutWarningTriggered) {
      clearTransientOperationTimeoutWarning();
    }

    // A skip warning is resolved only when this worker did not itself skip the operation, and
    // clearTransientSkipOperationTimeoutWarning further requires o to be the operation that
    // received the warning.
    if(skipOperationProgressTimeoutWarningTriggered && skippedOperationId == null) {
      clearTransientSkipOperationTimeoutWarning(o);
    }

    // clear skippedOperationId (we reset this on next engaged operation)
    skippedOperationId = null;
  }

  /**
   * Shares the instance lock with the add* and remove* methods. It posts the job-level resolution,
   * then cancels the timer so no further trackProgress runs are scheduled; purge drops the
   * cancelled task from the timer queue.
   */
  public synchronized void jobFinished(){
    if (jobProgressTimeoutWarningTriggered) {
      clearTransientJobTimeoutWarning();
    }

    try {
      if (progressTimeoutTimer != null) {
        progressTimeoutTimer.cancel();
        progressTimeoutTimer.purge();
      }
    } catch (Exception e){
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot stop timer", e);
      }
      LOGGER.warn("Cannot stop timer, " +
              ExceptionUtils.getExceptionPrintableMessage(e));
    }
  }

  /**
   * Posts the stored message with the resolved flag set to true on the operation that received the
   * warning. If that operation is null because the trigger fell back to workflow logging, the call
   * throws NullPointerException and the resolution is written to the workflow log instead.
   */
  private void clearTransientJobTimeoutWarning() {
    jobProgressTimeoutWarningTriggered = false;
    try {
      jobProgressTimeoutWarningTriggeredOnOperation.addTransientWarning(
              jobTransientWarningMessage, true);
      // Cleared only after a successful post; on failure the old reference stays in the field.
      jobProgressTimeoutWarningTriggeredOnOperation = null;
    } catch (Exception e) {
      LOGGER.warn("Cannot log message at operation level");
      try {
        this.workflowExecution.log(
                jobTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
      } catch (Exception ee){
        LOGGER.warn("Cannot log message at workflow level");
      }
    }
  }

  /**
   * Mirrors clearTransientJobTimeoutWarning for the per-operation warning, with the same fallback
   * from the operation to the workflow log.
   */
  private void clearTransientOperationTimeoutWarning() {
    operationProgressTimeoutWarningTriggered = false;
    try {
      // log transient warning resolution
      operationProgressTimeoutWarningTriggeredOnOperation
              .addTransientWarning(
                      operationTransientWarningMessage, true);
      operationProgressTimeoutWarningTriggeredOnOperation = null;

    } catch (Exception ee){
      LOGGER.warn("Cannot log message at operation level");
      try {
        this.workflowExecution.log(
                operationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
      } catch (Exception eee){
        LOGGER.warn("Cannot log message at workflow level");
      }
    }
  }

  /**
   * A null operation, or one different from the operation that received the skip warning, leaves
   * both the flag and the recorded operation unchanged, so a resolution is never posted on the
   * wrong operation.
   */
  private void clearTransientSkipOperationTimeoutWarning(Operation operation) {
    if(operation == null) {
      return;
    }

    if(operation.equals(skipOperationProgressTimeoutWarningTriggeredOnOperation)) {
      skipOperationProgressTimeoutWarningTriggered = false;
      try {
        // log transient warning resolution
        skipOperationProgressTimeoutWarningTriggeredOnOperation
                .addTransientWarning(
                        skipOperationTransientWarningMessage, true);
        skipOperationProgressTimeoutWarningTriggeredOnOperation = null;

      } catch (Exception ee){
        LOGGER.warn("Cannot log message at operation level");
        try {
          this.workflowExecution.log(
                  skipOperationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
        } catch (Exception eee){
          LOGGER.warn("Cannot log message at workflow level");
        }
      }
    }

  }


  /**
   * Runs on the timer thread once a minute. It appends a snapshot of current progress, prunes
   * history to the longest enabled timeout, then runs three checks in order: whole-job progress,
   * current-operation progress and skippable-operation progress. Each check warns at half its
   * timeout and acts at the full timeout.
   */
  public void trackProgress(){
    // Progress reporting is irrelevant for workers
    if(engine == null || engine.getWorkerAgentOnly()) { return; }

    JobTimeoutSettings jobTimeoutSettings = executionProfile.getJobTimeoutSettings();
    if (jobTimeoutSettings == null) {
      // we don't have job timeout settings, don't track progress
      return;
    }

    // Minutes of history to keep: the largest enabled timeout, where a check is enabled only if
    // both its hours and its minimum percentage are positive. For example job 4 h gives 241,
    // operation 1.5 h gives 91 and skip 2 h gives 121, so 241 is kept. The (long) cast truncates,
    // so 0.01 h gives 0 + 1 = 1.
    long lookBackLength = 0;

    // Compute how far we need to look back in history by finding the maximum time we need to look back
    // for warning or error in total or operation progress
    if (jobTimeoutSettings.getJobProgressTimeoutHours() != null
            && jobTimeoutSettings.getJobProgressTimeoutHours() > 0
            && jobTimeoutSettings.getJobProgressMinPercentage() != null
            && jobTimeoutSettings.getJobProgressMinPercentage() > 0) {
      lookBackLength = (long) (jobTimeoutSettings.getJobProgressTimeoutHours() * 60) + 1;//in minutes
    }

    if (jobTimeoutSettings.getOperationProgressMinPercentage() != null
            && jobTimeoutSettings.getOperationProgressMinPercentage() > 0
            && jobTimeoutSettings.getOperationProgressTimeoutHours() != null
            && jobTimeoutSettings.getOperationProgressTimeoutHours() > 0) {
      long operationlookBackLength = (long) (jobTimeoutSettings.getOperationProgressTimeoutHours() * 60) + 1;//in minutes
      lookBackLength = Math.max(lookBackLength, operationlookBackLength);
    }

    if (jobTimeoutSettings.getSkipOperationProgressMinPercentage() != null
            && jobTimeoutSettings.getSkipOperationProgressMinPercentage() > 0
            && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null
            && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() > 0) {
      long skipOperationlookBackLength = (long) (jobTimeoutSettings.getSkipOperationProgressTimeoutHours() * 60) + 1;//in minutes
      lookBackLength = Math.max(lookBackLength, skipOperationlookBackLength);
    }

    // With no check enabled the length stays 0 and nothing is recorded or evaluated.
    if (lookBackLength > 0) {
      long currentMinuteEpoch = getMinuteEpoch();

      boolean executionAborted = false;

      //Synchronize as we should only checking concurrency on progress
      //A concurrently running job shouldn't interfere,
      //checking is locked for one job at a time
      synchronized (historicalProgresses) {

        int operationExecutionPosition = 0;
        int operationWorkflowPosition = 0;
        int operationsCount = 0;
        double operationProgressPercentage = 0;
        double jobProgressPercentage = 0;
        long itemsProcessed = 0;
        // If the execution is null or its position has no operation, the exception leaves every
        // value at 0; the zero snapshot is still stored below.
        try {
          operationWorkflowPosition = workflowExecution.getWorkflowExecutionPosition();
          Operation operation = workflowExecution.getWorkflow().getOperations().get(operationWorkflowPosition);
          // The stored position is the operation's executionPosition minus one.
          operationExecutionPosition = operation.executionPosition - 1;
          // The normalized fraction is scaled to a percentage, so 0.42 becomes 42.
          operationProgressPercentage = 100 * operation.getNormalizedPercentageComplete();
          operationsCount = workflowExecution.getWorkflow().getOperations().size();
          itemsProcessed = operation.getItemsProcessed();
        } catch (Exception e) {
          LOGGER.info("Skipping job progress tracking because Workflow Execution is not yet available");
        }

        // The job percentage is read only when the workflow's operation list was reached above;
        // otherwise it stays 0.
        if(operationsCount > 0) {
          jobProgressPercentage = workflowExecution.getPercentageComplete();
        }
        JobProgress jobProgress = new JobProgress(operationExecutionPosition, operationProgressPercentage, jobProgressPercentage, itemsProcessed);
        // The put replaces any snapshot already stored for this minute.
        historicalProgresses.put(currentMinuteEpoch, jobProgress);

        //remove progress entries older than lookback period
        long pastThresholdMinuteEpoch = currentMinuteEpoch - lookBackLength;
        // Prunes from the oldest key and stops at the first key inside the window. For example,
        // with current minute 1000 and length 241 the threshold is 759, so 758 is removed and 759
        // is kept. An entry 240 minutes old, the one a 4-hour timeout needs, therefore survives,
        // which is why one extra minute is added to each length.
        Iterator<Map.Entry<Long, JobProgress>> entryIterator = historicalProgresses.entrySet().iterator();
        while (entryIterator.hasNext()) {
          Map.Entry<Long, JobProgress> entry = entryIterator.next();
          if (entry.getKey() < pastThresholdMinuteEpoch) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Removing past progress at " + entry.getKey() + " < pastThresholdMinuteEpoch ("
                      + pastThresholdMinuteEpoch + ")");
            }
            entryIterator.remove();
          } else
            break;
        }

        // Start checking from last entry
        List<Long> timestamps = new ArrayList<Long>();
        // Newest first, so each loop below stops at the most recent snapshot that is at least the
        // required age, meaning the one closest to that many minutes ago. The current snapshot is
        // at index 0 with age 0.
        timestamps.addAll(historicalProgresses.keySet());
        Collections.reverse(timestamps);


        // check total progress
        if (jobTimeoutSettings.getJobProgressTimeoutHours() != null
                && jobTimeoutSettings.getJobProgressTimeoutHours() > 0
                && jobTimeoutSettings.getJobProgressMinPercentage() != null
                && jobTimeoutSettings.getJobProgressMinPercentage() > 0) {


          // we'll issue a warning at half timeout
          double effectiveTimeoutHours = jobTimeoutSettings.getJobProgressTimeoutHours()/2d;

          // Job check. Progress is measured as the job percentage now minus the job percentage in
          // the chosen past snapshot; for a 4-hour timeout the warning compares against a snapshot
          // at least 120 minutes old.
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for at least " + jobTimeoutSettings.getJobProgressMinPercentage()
                    + "% progress for the past " + effectiveTimeoutHours + " hours ("
                    + effectiveTimeoutHours * 60 + " minutes)");
          }

          boolean jobProgressTimeoutWarning = false;

          // When no snapshot is old enough yet, for example in the first two hours of a 4-hour
          // setting, the loop finds nothing and no warning is raised. Otherwise only the first
          // qualifying snapshot is tested before the break.
          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
            }
            if (minutesPast >= effectiveTimeoutHours * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);
              double percentageProgressSince = jobProgress.getJobProgressPercentage()
                      - historicalProgress.getJobProgressPercentage();
              //if total progress since the period is lower than required, then generate transient warning
              if (percentageProgressSince < jobTimeoutSettings.getJobProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required "
                          + jobTimeoutSettings.getJobProgressMinPercentage() + "% for warnings");
                }
                jobProgressTimeoutWarning = true;
              } else {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required "
                          + jobTimeoutSettings.getJobProgressMinPercentage() + "% for warnings");
                }
              }
              break;
            }
          }


          // The warning is posted once when the check first fails and resolved once when it first
          // passes again; failing again on later runs posts nothing new.
          if (jobProgressTimeoutWarningTriggered) {
            //warning was already triggered on a previous run, check if progress is back
            if (!jobProgressTimeoutWarning) {
              //since new progress was enough to avoid this warning, log transient warning resolution
              jobProgressTimeoutWarningTriggered = false;
              clearTransientJobTimeoutWarning();
            }
          } else if (jobProgressTimeoutWarning) {
            // The flag is set before the post, so if the operation lookup fails and the message
            // goes to the workflow log, the warning still counts as outstanding.
            jobProgressTimeoutWarningTriggered = true;
            // However operation requires some progress, issue a transient warning
            try {
              Operation currentOperation = workflowExecution.getWorkflow().getOperations()
                      .get(workflowExecution.getWorkflowExecutionPosition());
              // The operation is recorded before the post so clearTransientJobTimeoutWarning can
              // address it later.
              jobProgressTimeoutWarningTriggeredOnOperation = currentOperation;
              currentOperation.addTransientWarning(
                      jobTransientWarningMessage, false);
            } catch (Exception e) {
              LOGGER.warn("Cannot log message at operation level");
              try {
                workflowExecution.log(jobTransientWarningMessage,
                        LogLevel.TRANSIENT_WARNING_TRIGGERED);
              } catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
              }
            }
          }


          // Abort check at the full timeout: for 4 hours this needs a snapshot at least 240
          // minutes old. If progress since then is below the minimum, a permanent warning is added
          // to the current operation and the engine is aborted.
          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (minutesPast >= jobTimeoutSettings.getJobProgressTimeoutHours() * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);
              double percentageProgressSince = jobProgress.getJobProgressPercentage()
                      - historicalProgress.getJobProgressPercentage();
              if (percentageProgressSince < jobTimeoutSettings.getJobProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required "
                          + jobTimeoutSettings.getJobProgressMinPercentage() + "% for errors");
                }
                String errorMessage;
                // Exactly one hour selects the singular error message without the hours argument.
                if (jobTimeoutSettings.getJobProgressTimeoutHours() == 1) {
                  errorMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutError1",
                          jobTimeoutSettings.getJobProgressMinPercentage());
                } else {
                  errorMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutError2",
                          jobTimeoutSettings.getJobProgressMinPercentage(),
                          jobTimeoutSettings.getJobProgressTimeoutHours());
                }

                try {
                  Operation currentOperation = workflowExecution.getWorkflow().getOperations()
                          .get(workflowExecution.getWorkflowExecutionPosition());
                  currentOperation.addWarning(errorMessage);
                } catch (Exception e) {
                  LOGGER.warn("Cannot log message at operation level");
                  try {
                    workflowExecution.log(errorMessage, LogLevel.WARNING);
                  } catch (Exception ee) {
                    LOGGER.warn("Cannot log message at workflow level");
                  }
                }
                // Setting executionAborted prevents the operation check below from running in this
                // same pass.
                executionAborted = true;
                engine.abort();
              }
              break;
            }
          }

        }

        // check operation progress
        if (!executionAborted && jobTimeoutSettings.getOperationProgressTimeoutHours() != null
                && jobTimeoutSettings.getOperationProgressTimeoutHours() > 0
                && jobTimeoutSettings.getOperationProgressMinPercentage() != null
                && jobTimeoutSettings.getOperationProgressMinPercentage() > 0) {


          // we'll issue a warning at half timeout
          double effectiveTimeoutHours = jobTimeoutSettings.getOperationProgressTimeoutHours()/2d;

          // Operation check. It compares the current operation's own percentage, but only when the
          // past snapshot's operation id equals the current one, so a snapshot taken during an
          // earlier operation never causes a warning.
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for at least " + jobTimeoutSettings.getOperationProgressMinPercentage()
                    + "% progress for operation for the past " + effectiveTimeoutHours +
                    " hours (" + effectiveTimeoutHours * 60 + " minutes)");
          }

          boolean operationProgressTimeoutWarning = false;
          if (LOGGER.isDebugEnabled()) LOGGER.debug("jobProgress:" + jobProgress);


          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
            }
            if (minutesPast >= effectiveTimeoutHours * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);
              if (LOGGER.isDebugEnabled()) LOGGER.debug("historicalProgress:" + historicalProgress);
              double percentageProgressSince = jobProgress.getOperationProgressPercentage()
                      - historicalProgress.getOperationProgressPercentage();
              // A low percentage alone is not enough when items were processed: the item count is
              // then used as a second estimate below.
              if (historicalProgress.getOperationId() == jobProgress.getOperationId()
                      && percentageProgressSince < jobTimeoutSettings.getOperationProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required "
                          + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                }

                if (jobProgress.getItemsProcessed() > 0) {
                  // Total items are estimated from the job percentage, and progress is the share
                  // of that total processed since the snapshot. For example 500 items at 25% gives
                  // 2000 total; with 450 items in the snapshot the estimate is 50 / 2000 × 100 =
                  // 2.5%, which warns against a 5% minimum but not against a 2% minimum.
                  double estimatedTotalItems = (jobProgress.getItemsProcessed() / (jobProgress.getJobProgressPercentage() / 100));
                  double estimatedProgress = ((jobProgress.getItemsProcessed() - historicalProgress.getItemsProcessed()) / estimatedTotalItems) * 100;

                  if (estimatedProgress < jobTimeoutSettings.getOperationProgressMinPercentage()) {
                    if (LOGGER.isDebugEnabled()) {
                      LOGGER.debug("Items processed: " + jobProgress.getItemsProcessed()
                              + ", Historical items processed:" + historicalProgress.getItemsProcessed()
                              + ", Estimated total items" + estimatedTotalItems
                              + " Estimated progress of " + estimatedProgress + "% is lower than required "
                              + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                    }
                    operationProgressTimeoutWarning = true;
                  }
                } else {
                  // With no items processed, the percentage test alone decides.
                  operationProgressTimeoutWarning = true;
                }
              } else {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required "
                          + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                }
              }
              break;
            }
          }

          // Same once-only trigger and resolve handling as the job check, using the
          // operation-level flag and message.
          if (operationProgressTimeoutWarningTriggered) {
            //warning was already triggered on a previous run, check if progress is back
            if (!operationProgressTimeoutWarning) {

              //since new progress was enough to avoid this warning, log transient warning resolution
              operationProgressTimeoutWarningTriggered = false;
              clearTransientOperationTimeoutWarning();
            }
          } else if (operationProgressTimeoutWarning) {
            operationProgressTimeoutWarningTriggered = true;
            // However operation requires some progress, issue a transient warning
            try {
              Operation currentOperation =
                      workflowExecution.getWorkflow().getOperations()
                              .get(workflowExecution.getWorkflowExecutionPosition());
              // Recorded before the post so operationFinished or a later passing run can resolve
              // the warning on this operation.
              operationProgressTimeoutWarningTriggeredOnOperation = currentOperation;
              currentOperation.addTransientWarning(operationTransientWarningMessage, false);
            } catch (Exception e) {
              LOGGER.warn("Cannot log message at operation level");
              try {
                workflowExecution.log(operationTransientWarningMessage,
                        LogLevel.TRANSIENT_WARNING_TRIGGERED);
              } catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
              }
            }
          }

          // Abort check at the full operation timeout, with the same operation-id requirement as
          // the warning loop.
          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (minutesPast >= jobTimeoutSettings.getOperationProgressTimeoutHours() * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);
              double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();
              if (historicalProgress.getOperationId() == jobProgress.getOperationId() &&
                      percentageProgressSince < jobTimeoutSettings.getOperationProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince
                          + "% is lower than required "
                          + jobTimeoutSettings.getOperationProgressMinPercentage()+ "% for errors");
                }

                if (jobProgress.getItemsProcessed() > 0) {
                  // Same item-based estimate as the warning loop; if the estimate meets the
                  // minimum, the break exits the loop without aborting. Otherwise, or when no
                  // items were processed, execution falls through to the abort.
                  double estimatedTotalItems = (jobProgress.getItemsProcessed() / (jobProgress.getJobProgressPercentage() / 100));
                  double estimatedProgress = ((jobProgress.getItemsProcessed() - historicalProgress.getItemsProcessed()) / estimatedTotalItems) * 100;
                  if (!(estimatedProgress < jobTimeoutSettings.getOperationProgressMinPercentage())) {
                    break;
                  } else {
                    if (LOGGER.isDebugEnabled()) {
                      LOGGER.debug("Items processed: " + jobProgress.getItemsProcessed()
                              + ", Historical items processed:" + historicalProgress.getItemsProcessed()
                              + ", Estimated total items" + estimatedTotalItems
                              + " Estimated progress of " + estimatedProgress + "% is lower than required "
                              + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                    }
                  }
                }

                String errorMessage;
                if (jobTimeoutSettings.getOperationProgressTimeoutHours() == 1) {
                  errorMessage = iu
                          .getFormattedString("JobWorker.OperationProgressTimeoutError1",
                                  jobTimeoutSettings.getOperationProgressMinPercentage());
                } else {
                  errorMessage = iu
                          .getFormattedString("JobWorker.OperationProgressTimeoutError2",
                                  jobTimeoutSettings.getOperationProgressMinPercentage(),
                                  jobTimeoutSettings.getOperationProgressTimeoutHours()
                          );
                }

                try {
                  Operation currentOperation =
                          workflowExecution.getWorkflow().getOperations()
                                  .get(workflowExecution.getWorkflowExecutionPosition());
                  currentOperation.addWarning(errorMessage);
                } catch (Exception e) {
                  LOGGER.warn("Cannot log message at operation level");
                  try {
                    workflowExecution.log(errorMessage, LogLevel.WARNING);
                  } catch (Exception ee) {
                    LOGGER.warn("Cannot log message at workflow level");
                  }
                }
                engine.abort();
              }
              break;
            }
          }
        }

        // Skip operation if it is not progressing enough.

        Integer currentOperationId = null;
        // Skip check. The current position and operation are looked up again here; a lookup
        // failure is logged only at debug level and leaves the operation null, which makes the
        // condition below false.
        if (workflowExecution != null) {

          currentOperationId = workflowExecution.getWorkflowExecutionPosition();
        }


        Operation currentOperation = null;
        try {
          if (workflowExecution != null) {
            currentOperation = workflowExecution.getWorkflow().getOperations().get(workflowExecution.getWorkflowExecutionPosition());
          }
        } catch (Exception e) {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cannot access current operation", e);
          }
        }

        // this condition combines multiple other conditions, check each one to avoid further iteration on historical progresses
        if ((currentOperationId != null && currentOperation != null &&
                currentOperation.skippable) && // if operation is not optional we can't skip
                // if operation ID is not the last operation skipped by this worker
                (skippedOperationId == null || !skippedOperationId.equals(currentOperationId)) &&
                // if job is not aborted
                !executionAborted &&
                // if skip operation progress timeout properties are defined
                jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null &&
                jobTimeoutSettings.getSkipOperationProgressTimeoutHours() > 0 &&
                jobTimeoutSettings.getSkipOperationProgressMinPercentage() != null &&
                jobTimeoutSettings.getSkipOperationProgressMinPercentage() > 0) {

          // we'll issue a warning at half timeout
          double effectiveTimeoutHours = jobTimeoutSettings.getSkipOperationProgressTimeoutHours()/2d;


          // Runs only for a skippable operation whose position was not just skipped by this
          // worker, when nothing was aborted earlier in this run and both skip settings are
          // positive. Unlike the operation check, it uses the percentage test alone, without the
          // item estimate.
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for at least " + jobTimeoutSettings.getSkipOperationProgressMinPercentage()
                    + "% progress for skipOperation for the past " + effectiveTimeoutHours + " hours ("
                    + effectiveTimeoutHours * 60 + " minutes)");
          }
          boolean skipOperationProgressTimeoutWarning = false;

          if (LOGGER.isDebugEnabled()) LOGGER.debug("jobProgress:" + jobProgress);

          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
            }
            if (minutesPast >= effectiveTimeoutHours * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);

              if (LOGGER.isDebugEnabled()) LOGGER.debug("historicalProgress:" + historicalProgress);


              double percentageProgressSince = jobProgress.getOperationProgressPercentage()
                      - historicalProgress.getOperationProgressPercentage();
              // A snapshot from a different operation id never counts as slow, so the window
              // effectively restarts each time the workflow moves on.
              if (historicalProgress.getOperationId() == jobProgress.getOperationId()
                      && percentageProgressSince < jobTimeoutSettings.getSkipOperationProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required "
                          + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for warnings");
                }
                skipOperationProgressTimeoutWarning = true;
              } else {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required "
                          + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for warnings");
                }
              }
              break;
            }
          }

          // Resolution passes the current operation, so it is posted only if the workflow is still
          // on the operation that was warned.
          if (skipOperationProgressTimeoutWarningTriggered) {
            //warning was already triggered on a previous run, check if progress is back
            if (!skipOperationProgressTimeoutWarning) {

              //since new progress was enough to avoid this warning, log transient warning resolution
              skipOperationProgressTimeoutWarningTriggered = false;
              clearTransientSkipOperationTimeoutWarning(currentOperation);
            }
          } else if (skipOperationProgressTimeoutWarning) {
            skipOperationProgressTimeoutWarningTriggered = true;
            // However operation requires some progress, issue a transient warning
            try {
              // Recorded so the matching check in clearTransientSkipOperationTimeoutWarning can
              // succeed later.
              skipOperationProgressTimeoutWarningTriggeredOnOperation = currentOperation;
              currentOperation.addTransientWarning(skipOperationTransientWarningMessage, false);
            } catch (Exception e) {
              LOGGER.warn("Cannot log message at skipOperation level");
              try {
                workflowExecution.log(skipOperationTransientWarningMessage,
                        LogLevel.TRANSIENT_WARNING_TRIGGERED);
              } catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
              }
            }
          }

          // At the full skip timeout with too little progress, a warning is added and the current
          // position is skipped instead of aborting the job.
          for (Long timestamp : timestamps) {
            long minutesPast = currentMinuteEpoch - timestamp;
            if (minutesPast >= jobTimeoutSettings.getSkipOperationProgressTimeoutHours() * 60) {
              JobProgress historicalProgress = historicalProgresses.get(timestamp);

              double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();
              if (historicalProgress.getOperationId() == jobProgress.getOperationId() &&
                      percentageProgressSince < jobTimeoutSettings.getSkipOperationProgressMinPercentage()) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required "
                          + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for errors");
                }

                String errorMessage;
                if (jobTimeoutSettings.getSkipOperationProgressTimeoutHours() == 1) {

                  errorMessage = iu.getFormattedString("JobWorker.SkipOperationProgressTimeoutError1",
                          jobTimeoutSettings.getSkipOperationProgressMinPercentage());
                } else {
                  errorMessage = iu
                          .getFormattedString("JobWorker.SkipOperationProgressTimeoutError2",
                                  jobTimeoutSettings.getSkipOperationProgressMinPercentage(),
                                  jobTimeoutSettings.getSkipOperationProgressTimeoutHours() + ""
                          );
                }

                try {
                  currentOperation.addWarning(errorMessage);
                } catch (Exception e) {
                  LOGGER.warn("Cannot log message at skipOperation level");
                  try {
                    workflowExecution.log(errorMessage, LogLevel.WARNING);
                  } catch (Exception ee) {
                    LOGGER.warn("Cannot log message at workflow level");
                  }
                }

                // The position is stored before skipOperation is called, so the next timer run
                // does not evaluate the same position again while the skip takes effect;
                // operationFinished resets it.
                skippedOperationId = workflowExecution.getWorkflowExecutionPosition();
                workflowExecution.skipOperation(workflowExecution.getWorkflowExecutionPosition());
              }
              break;
            }
          }
        }


      }
    }
  }

  /**
   * Dereferences the execution directly, so calling this before setWorkflowExecution throws
   * NullPointerException.
   */
  public Workflow getWorkflow(){
    return workflowExecution.getWorkflow();
  }

  /**
   * Returns an empty list until an execution with a workflow and operation list is attached;
   * otherwise one status per operation in workflow order, each tagged with this job's id.
   */
  public List<OperationStatus> getOperations()
  {
    List<OperationStatus> operationStatuses = new ArrayList<OperationStatus>();
    if (workflowExecution == null)
      return operationStatuses;
    if (workflowExecution.getWorkflow() == null)
      return operationStatuses;
    if (workflowExecution.getWorkflow().getOperations() == null)
      return operationStatuses;

    for (Operation operation : workflowExecution.getWorkflow().getOperations())
    {
      OperationStatus operationStatus = operationToOperationStatus(operation, model.getId());
      operationStatuses.add(operationStatus);
    }

    return operationStatuses;
  }

  public List<OperationMimeTypeStats> getOperationMimeTypeStats()
  {
    List<OperationMimeTypeStats> operationMimeTypeStats = new ArrayList<OperationMimeTypeStats>();
    if (workflowExecution == null)
      return operationMimeTypeStats;
    if (workflowExecution.getWorkflow() == null)
      return operationMimeTypeStats;
    if (workflowExecution.getWorkflow().getOperations() == null)
      return operationMimeTypeStats;

    // Operations that use workers are always included; any other operation is included only when
    // it has a non-empty set of MIME-type stats.
    for (Operation operation : workflowExecution.getWorkflow().getOperations()) {
      if ((!operation.getUsesWorkers()) && ((operation.getOperationStats() == null) ||
              (operation.getOperationStats().getOperationMimeTypeStats() == null) ||
              (operation.getOperationStats().getOperationMimeTypeStats().size() <= 0)))
        continue;

      OperationMimeTypeStats operationStats = new OperationMimeTypeStats(operation.getOperationStats());
      // Each entry carries the operation's position in the execution and the job id, so callers
      // can match it back to an operation.
      operationStats.setOperationIndex(workflowExecution.getOperationPosition(operation));
      operationStats.setJobId(model.getId());

      operationMimeTypeStats.add(operationStats);
    }

    return operationMimeTypeStats;
  }

  /**
   * Exposes only the current operation's running log. It is returned when the position is within
   * range and the operation either uses workers or has at least one log line; otherwise the result
   * holds an empty list and index -1.
   */
  public RunningLogEventsModel getRunningLog()
  {
    List<TimestampedString> runningLog = new ArrayList<>();
    int runningLogIndex = -1;
    if (workflowExecution != null && workflowExecution.getWorkflow() != null
            && workflowExecution.getWorkflow().getOperations() != null)
    {
      int position = workflowExecution.getWorkflowExecutionPosition();
      if ((position > -1) && (position < workflowExecution.getWorkflow().getOperations().size()) &&
      ((workflowExecution.getWorkflow().getOperations().get(position).getUsesWorkers()) ||
              (workflowExecution.getWorkflow().getOperations().get(position).getRunningLog().getLog().size() > 0)))
      {
        runningLog = workflowExecution.getWorkflow().getOperations().get(position).getRunningLog().getLog();
        runningLogIndex = position;
      }
    }
    // This local variable shadows the field, which is why the job id is read through this.model.
    RunningLogEventsModel model= new RunningLogEventsModel();
    model.setJobId(this.model.getId());
    model.setRunningLogs(runningLog);
    model.setRunningLogIndex(runningLogIndex);

    return model;
  }

  public WorkflowExecution getWorkflowExecution(){
    return workflowExecution;
  }

  /**
   * Refreshes the stored model from the live execution and returns that same instance. Without an
   * execution it reports NOT_STARTED at 0%.
   */
  public JobModel getModel(){
    if (workflowExecution != null){
      ExecutionState executionState = workflowExecution.getExecutionState();
      Set<String> operationWarningMessages = new LinkedHashSet<String>();
      Set<String> operationSoftErrorMessages = new LinkedHashSet<String>();
      // Parameters are merged in operation order; a key seen again keeps its first position but
      // takes the later operation's value.
      LinkedHashMap<String, ExecutionParameter> executionParameterMap = new LinkedHashMap<>();

      model.setExecutionState(executionState);
      model.setRunningOperationId(workflowExecution.getWorkflowExecutionPosition());

      // Get error messages added by operations
      Workflow workflow = workflowExecution.getWorkflow();
      double percentageComplete = 0.0;
      if(workflow != null){
        percentageComplete = workflowExecution.getPercentageComplete();
        if(workflow.getOperations() != null){
          for(Operation operation : workflow.getOperations()){
            operationWarningMessages.addAll(operation.getWarningMessages());
            if(operation.getEncounteredSoftError()) {
              operationSoftErrorMessages.add(operation.getErrorMessage());
            }
            if (operation.getExecutionParameters() != null && operation.getExecutionParameters().getParameters() != null && operation.getExecutionParameters().getParameters().size() > 0) {
              executionParameterMap.putAll(operation.getExecutionParameters().getParameters());
            }

          }
        }
      }

      model.setExecutionParameters(new ArrayList<>(executionParameterMap.values()));

      // do not send warnings in both workflow execution and operations execution
      // identify duplicate warnings
      Set<String> workflowUniqueWarningMessages = new LinkedHashSet<String>();
      // Workflow-level warnings are kept only if no operation reports the same text, and the
      // LinkedHashSet drops repeats while keeping order; for example model warnings [A, B, A] with
      // operation warnings {B} become [A]. Running this again on the result gives the same list.
      for(String workflowWarningMessage : model.getWarnings()){
        if(!(operationWarningMessages.contains(workflowWarningMessage))){
          workflowUniqueWarningMessages.add(workflowWarningMessage);
        }
      }

      // we don't want duplicate warnings at job and operation levels in different GUI positions
      // override warnings with uniques
      List<String> workflowWarningMessages = new ArrayList<String>();
      workflowWarningMessages.addAll(workflowUniqueWarningMessages);
      model.setWarnings(workflowWarningMessages);


      // do the same for soft errors
      Set<String> workflowUniqueSoftErrorMessages = new LinkedHashSet<String>();
      // Same filtering for soft errors, compared against the error message of each operation that
      // encountered a soft error.
      for(String workflowSoftErrorMessage : model.getSoftErrors()){
        if(!(operationSoftErrorMessages.contains(workflowSoftErrorMessage))){
          workflowUniqueSoftErrorMessages.add(workflowSoftErrorMessage);
        }
      }

      // we don't want duplicate soft errors at job and operation levels in different GUI positions
      // override soft errors with uniques
      List<String> workflowSoftErrors = new ArrayList<String>(workflowUniqueSoftErrorMessages);
      model.setSoftErrors(workflowSoftErrors);


      // workflow executions report invalid percentages when in not_started or pending state
      // Ensure we report it as 0%
      if(executionState == ExecutionState.NOT_STARTED || executionState == ExecutionState.PENDING){
        percentageComplete = 0.0;
      }

      // FINISHED always reports 100%. PAUSED leaves the previously stored percentage untouched,
      // and every other state takes the computed value, which is already forced to 0 for
      // NOT_STARTED and PENDING.
      if(model.getExecutionState().equals(ExecutionState.FINISHED)){
        model.setPercentageComplete(100);
      } else if (!(model.getExecutionState().equals(ExecutionState.PAUSED))) {
        model.setPercentageComplete(percentageComplete);
      }


    } else {
      model.setExecutionState(ExecutionState.NOT_STARTED);
      model.setPercentageComplete(0);
      if(model.getExecutionState().equals(ExecutionState.FINISHED)){
        model.setPercentageComplete(100);
      }
    }

    return model;
  }

  /**
   * Attaching the execution is what lets trackProgress, the status views and getModel read real
   * progress instead of defaults.
   */
  public void setWorkflowExecution(WorkflowExecution workflowExecution){
    this.workflowExecution = workflowExecution;
  }

  /**
   * Moves every queued utilization into a new list in arrival order and leaves the queue empty.
   * Holding the lock keeps an addUtilization call from landing between the copy and the emptying.
   */
  public List<OperationUtilizationModel> removeUtilizations(){
	  List<OperationUtilizationModel> currentUtilizations;
	  synchronized(this){
    	currentUtilizations = new ArrayList<OperationUtilizationModel>();
	    while(utilizations.size() > 0){
	    	currentUtilizations.add(utilizations.remove(0));
	    }
	  }
	  return currentUtilizations;
  }

  /**
   * Same drain pattern for consumptions.
   */
  public List<Consumption> removeConsumptions(){
		List<Consumption> currentConsumption;
		synchronized (this) {
			currentConsumption = new ArrayList<Consumption>();
			while (consumptions.size() > 0) {
				currentConsumption.add(consumptions.remove(0));
			}
		}
		return currentConsumption;
	}

	/**
	 * Same drain pattern for operation events.
	 */
	public List<JobOperationEvent> removeProcessingEvents() {
		List<JobOperationEvent> currentProcessingEvents;
		synchronized (this) {
			currentProcessingEvents = new ArrayList<JobOperationEvent>();
			while (jobEvents.size() > 0) {
				currentProcessingEvents.add(jobEvents.remove(0));
			}
		}
		return currentProcessingEvents;
	}

	/**
	 * Same drain pattern for dynamic workflow updates.
	 */
	public List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() {
		List<WorkflowDynamicUpdate> currentWorkflowDynamicUpdates;
		synchronized (this) {
			currentWorkflowDynamicUpdates = new ArrayList<WorkflowDynamicUpdate>();
			while (workflowDynamicUpdates.size() > 0) {
				currentWorkflowDynamicUpdates.add(workflowDynamicUpdates.remove(0));
			}
		}
		return currentWorkflowDynamicUpdates;
	}

	/**
	 * Returns the latest info for each id received since the last drain, then empties the map; the
	 * order follows the HashMap and is not defined.
	 */
	public List<EventInfo> removeSessionEventInfos() {
		List<EventInfo> currentEventInfos;
		synchronized (this) {
			currentEventInfos = new ArrayList<>();
			currentEventInfos.addAll(sessionEventInfos.values());
			sessionEventInfos.clear();
		}
		return currentEventInfos;
	}

	public void addSessionEventInfo(EventInfo eventInfo) {
		synchronized (this) {
			// overwrite the event when currently held because we only keep the latest
			sessionEventInfos.put(eventInfo.getId(), eventInfo);
		}
  }

  /**
   * Counts distinct event ids currently held, that is, since the last removeSessionEventInfos
   * call.
   */
  public long getSessionEventCount(){
    if (sessionEventInfos == null)
    {
      return 0;
    }
    return sessionEventInfos.size();
  }

  public void addUtilization(OperationUtilizationModel operationUtilizationModel){
    synchronized(this){
      this.utilizations.add(operationUtilizationModel);
    }
  }

  public void addConsumption(Consumption consumption){
    synchronized(this){
      this.consumptions.add(consumption);
    }
  }

  public void addProcessingEvent(JobOperationEvent processingJobOperationEvent){
    synchronized (this) {
		this.jobEvents.add(processingJobOperationEvent);
    }
  }

  public void addWorkflowDynamicUpdate(WorkflowDynamicUpdate workflowDynamicUpdate){
    synchronized (this) {
      this.workflowDynamicUpdates.add(workflowDynamicUpdate);
    }
  }

  /**
   * Copies an operation's display state into a new status object. Worker memory, added worker
   * count and maximum worker count are filled only for RemoteWorkerBasedOperation, the maximum
   * coming from the execution context's broker worker count.
   */
  public OperationStatus operationToOperationStatus(Operation operation, String jobId)
  {
    OperationStatus operationStatus = new OperationStatus();
    operationStatus.setJobId(jobId);
    operationStatus.setExecutionState(operation.executionState);
    operationStatus.setOperationAlias(operation.getOperationAlias());
    operationStatus.setName(operation.getOperationName());
    operationStatus.setNotes(operation.notes);
    operationStatus.setUsesWorkers(operation.getUsesWorkers());

    if (operation instanceof RemoteWorkerBasedOperation)
    {
      operationStatus.setWorkerMemory(((RemoteWorkerBasedOperation)operation).getWorkerMemory());
      operationStatus.setAddedWorkerCount(((RemoteWorkerBasedOperation)operation).getAddedWorkerCount());
      operationStatus.setMaximumWorkerCount(operation.getExecutionContext().workflowBrokerWorkersCount);
    }

    // Any exception while reading a date, such as a date that is not yet set, leaves that field of
    // the status unset instead of failing the whole conversion.
    try {
      operationStatus.setEta(operation.getEta().getMillis());
    } catch (Exception e) {
      //NO-OP
    }

    try {
      operationStatus.setStartedDate(operation.startDateTime.getMillis());
    } catch (Exception e) {
      //NO-OP
    }

    try {
      operationStatus.setFinishedDate(operation.finishedDateTime.getMillis());
    } catch (Exception e) {
      //NO-OP
    }

    operationStatus.setExecutionPosition(operation.executionPosition);
    operationStatus.setWorkflowPosition(operation.workflowPosition);
    operationStatus.setWarnings(new ArrayList<String>(operation.getWarningMessages()));
    operationStatus.setError(operation.getErrorMessage());
    // The normalized fraction is scaled to a percentage, so 0.5 becomes 50.
    operationStatus.setPercentageComplete(operation.getNormalizedPercentageComplete() * 100);

    // An operation that has not started shows empty progress text unless it reports having
    // finished running; every other case shows the printable status.
    if(operation.finishedRunning())
    {
      operationStatus.setProgressText(operation.getPrintableStatus());
    } else{
      if(operation.executionState == ExecutionState.NOT_STARTED){
        operationStatus.setProgressText("");
      } else{
        operationStatus.setProgressText(operation.getPrintableStatus());
      }
    }

    operationStatus.setProcessingSpeedText(operation.getPrintableProcessingSpeed());
    operationStatus.setAuditedSize(operation.getAuditedSize());
    // Both flags passed to the renderer are false.
    List<PrintableOption> options = WorkflowRenderer.getOperationPrintableOptions(operation, false, false);
    operationStatus.setOptions(options);
    operationStatus.setSkippable(operation.skippable);
    return operationStatus;

  }

  /**
   * Applies only the non-null fields of newJobModel, so callers can send a partial update.
   * Changing the resource pool or execution profile id blanks the stored name so an old name is
   * not shown beside a new id; the updated model is returned.
   */
  public JobModel updateJobModel(JobModel newJobModel)
  {

    if (newJobModel.getConfidential() != null)
    {
      model.setConfidential(newJobModel.getConfidential());
    }

    if (newJobModel.getResourcePoolId() != null)
    {
      model.setResourcePoolId(newJobModel.getResourcePoolId());
      model.setResourcePoolName("");
    }

    if (newJobModel.getExecutionProfileId() != null)
    {
      model.setExecutionProfileId(newJobModel.getExecutionProfileId());
      model.setExecutionProfileName("");
    }

    if (newJobModel.getPriority() != null)
    {
      model.setPriority(newJobModel.getPriority());
    }

    return model;
  }
}
