/*
 * Submits jobs for schedules, either on a repeating timer or when a caller reports a job, dataset
 * or legal hold event. The constructor starts a daemon Timer that calls run on each configured
 * interval. Each tick sends staging schedules to handleStagingSchedule, and sends other time
 * schedules to handleRegularScheduler only on the first tick of a new minute. The public trigger
 * methods test each schedule's conditions, event list and optional name filters, then pass a match
 * to a builder that fills a JobModel and a Run. Every builder ends in queueScheduleRun, which
 * submits the job as the schedule's last modifier, raises a webhook event and stores the Run,
 * failed attempts included. The staging path reads those stored Runs back to back off after errors
 * and to find the last run date.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.schedule.EventFilter;
import com.ralravia.automate.utils.models.api.schedule.EventTrigger;
import com.ralravia.automate.utils.models.api.schedule.Frequency;
import com.ralravia.automate.utils.models.api.schedule.Run;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.schedule.SubmissionMechanism;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.dataset.DatasetEvent;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LegalHoldCustodian;
import com.ralravia.automate.utils.workflow.ScheduleEvent;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Being a TimerTask, its run method is called on the Timer's background thread, while the public
 * trigger methods run on whatever thread calls them.
 */
public class ScheduleWorker extends TimerTask {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleWorker.class);
    /**
     * Resolves the localized trigger descriptions stored on each Run, using the "SchedulerText"
     * bundle keys shown in the builders below.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Source of configuration, DAOs, resources, licence checks and the webhook worker. Every
     * method reads its collaborators through it rather than caching them.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Created and started in the constructor. No method here cancels it, so ticking continues for
     * the life of the timer.
     */
    private Timer timer;
    /**
     * Starts at -1, which no minute of day (0 to 1439) can equal, so the first tick after start
     * always counts as a new minute. Only evaluateTimeEvent reads or writes it, and that method
     * holds the lock.
     */
    private int lastMinuteOfDay = -1;

    /**
     * Sole constructor
     */
    public ScheduleWorker(SchedulerApplication schedulerApplication) {
        // Assigned before the timer is scheduled, because the first tick can run at once on the
        // timer thread and reads this field.
        this.schedulerApplication = schedulerApplication;
        // A daemon timer thread does not keep the JVM alive on its own.
        timer = new Timer(true);
        // The delay of 0 fires the first tick immediately. Later ticks repeat every
        // getJobWorkerInterval milliseconds with fixed delay, so a slow evaluation pushes back the
        // next tick instead of stacking ticks.
        timer.schedule(this, 0, schedulerApplication.getConfiguration().getJobWorkerInterval());
    }

    /**
     * We have found a schedule which triggers by time and stages the next Job.  We need to
     * calculate the next time so the Job will be in an executable state by that time.
     * @param currentDate the currently indicated time
     * @param schedule the schedule to calculate the next job start time for
     */
    private void handleStagingSchedule(DateTime currentDate, Schedule schedule) {
        // Stays null only when the schedule has no stored runs; the start date is used in that
        // case further down.
        Long lastRunDate = null;
        List<Run> runs = new ArrayList<>();
        // Copies into a new ArrayList so the list can be sorted below.
        runs.addAll(schedulerApplication.getJobsDao().getScheduleRuns(schedule.getId()));

        // The schedule was a one time schedule, so no need to continue looking for it
        if(runs.size() > 0 && schedule.getScheduleTrigger().getFrequency().equals(Frequency.ONE_TIME))
            return;

        // Orders the runs newest first by creation time, so index 0 is the latest attempt, whether
        // it succeeded or failed.
        runs.sort(Comparator.comparing(Run::getCreatedDate).reversed());

        // If we failed to queue a job recently, we need to provide some backoff to prevent actual feedback loops on this
        // system
        if(runs.size() > 0) {
            Run lastRun = runs.get(0);
            // A null job id together with ERROR is how queueScheduleRun records a run whose job
            // could not be built or submitted, so this detects a recent failed attempt.
            if(lastRun.getJobId() == null && ExecutionState.ERROR.equals(lastRun.getJobState())) {
                // Example: with a backoff of 60000 ms and a failed run created 20000 ms ago,
                // timePassed is 20000. That lies inside (0, 60000), so the method returns without
                // staging. A zero or negative timePassed (clock skew) does not trigger the
                // backoff.
                long timePassed = currentDate.getMillis() - lastRun.getCreatedDate();
                if (timePassed > 0 && timePassed < schedulerApplication.getConfiguration().getScheduleSystemErrorBackoff()) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug("Schedule " + schedule.getId() + " encountered system errors, backing off for " + schedulerApplication.getConfiguration().getScheduleSystemErrorBackoff() + " ms");
                    return;
                }
            }
        }

        // Ends as the newest run's job that can still be found in the live jobs or in the archive.
        // It stays null if none is found.
        JobDetailsModel lastJob = null;

        // Walks the runs newest first and stops at the first run whose job exists. Runs whose jobs
        // have vanished are passed over.
        for(Run run: runs) {
            lastJob = schedulerApplication.getJobResource().getJobDetailsModel(run.getJobId(), 0);

            // Set before the lookup, so after the loop lastRunDate is the date of the run whose
            // job was found. If no job was found, it is the date of the oldest run.
            lastRunDate = run.getDate();

            // Try going to the archive if the job is no longer found, particularly if the job has recently completed
            if(lastJob == null)
                lastJob = schedulerApplication.getJobsArchiveDao().getJobDetails(run.getJobId());

            // As soon as you find a job (active or archived, either works), stop looking
            if(lastJob != null)
                break;
        }

        // Schedule start date
        long nextScheduleRunDate = schedule.getScheduleTrigger().getStartDate();

        // If no other schedule run found, use the schedule itself
        if(lastRunDate == null)
            lastRunDate = nextScheduleRunDate;

        // With no job found, the schedule's start date is staged unchanged and no recurrence is
        // computed.
        if(lastJob != null) {
            // A job from this schedule is already staged and waiting for its submit date, so
            // nothing more is staged.
            if(lastJob.getSettings().getInStaging() && lastJob.getSettings().getExecutionState().equals(ExecutionState.NOT_STARTED))
                return;

            // Each branch first steps the start date forward until it is no earlier than
            // lastRunDate, keeping the schedule's time-of-day grid. It then moves to the first
            // grid point after the current time.
            switch(schedule.getScheduleTrigger().getFrequency()) {
                case ONE_TIME:
                    // A one-time schedule whose job still exists is never staged again.
                    return;
                case HOURLY:
                    // Example: start 10:00, last run 13:00. The date steps 10:00, 11:00, 12:00,
                    // 13:00 and stops on equality. The int product 3600000 fits easily in an int.
                    while(nextScheduleRunDate < lastRunDate)
                        nextScheduleRunDate += 1000*3600;

                    // Adds at least one recurEvery-hour step and at most 9999. Example: aligned
                    // 13:00, recurEvery 2, now 13:30 gives 15:00 after one step. After 9999 steps
                    // the loop ends even if the date is still in the past.
                    for(int i = 1; i < 10000; i++) {
                        nextScheduleRunDate += 1000L*3600*schedule.getScheduleTrigger().getRecurEvery();
                        if(nextScheduleRunDate > currentDate.getMillis())
                            break;
                    }
                    // Resets the date to the current time when the computed date equals the last
                    // run date.
                    if(nextScheduleRunDate == lastRunDate) {
                        LOGGER.warn("Schedule missed too many events, setting run date to current");
                        nextScheduleRunDate = currentDate.getMillis();
                    }
                    break;

                case DAILY:
                    // Same alignment as the hourly case, in whole days of 86400000 ms. This keeps
                    // the start date's time of day in fixed-offset milliseconds.
                    while(nextScheduleRunDate < lastRunDate)
                        nextScheduleRunDate += 1000*3600*24;


                    // Example: aligned Monday 09:00, recurEvery 3, now Thursday 10:00. Steps give
                    // Thursday 09:00 (not after now), then Sunday 09:00, which is chosen.
                    for(int i = 1; i < 10000; i++) {
                        nextScheduleRunDate += 1000L*3600*24*schedule.getScheduleTrigger().getRecurEvery();
                        if(nextScheduleRunDate > currentDate.getMillis())
                            break;
                    }
                    if(nextScheduleRunDate == lastRunDate) {
                        LOGGER.warn("Schedule missed too many events, setting run date to current");
                        nextScheduleRunDate = currentDate.getMillis();
                    }
                    break;

                case WEEKLY:
                    // Aligns day by day, not week by week, so the base can land on any weekday at
                    // or after the last run date.
                    while(nextScheduleRunDate < lastRunDate)
                        nextScheduleRunDate += 1000*3600*24;

                    // Looks at successive blocks of recurEvery weeks after the base (i = 0 is the
                    // base itself). It stops at the first future day whose weekday is selected,
                    // with up to 10000 blocks.
                    for(int i = 0; i < 10000; i++) {
                        // The 1000L literal makes the whole product long, so large i times
                        // recurEvery cannot overflow int.
                        long nextWeekScheduleRunDate = nextScheduleRunDate + 1000L*3600*24*7*i*schedule.getScheduleTrigger().getRecurEvery();

                        boolean match = false;
                        // Checks the seven days after the block start, from +1 day to +7 days. The
                        // block start day itself is never a candidate.
                        for(int dayDelta = 1; dayDelta <= 7; dayDelta++) {
                            long dayNextScheduleRunDate = nextWeekScheduleRunDate + 1000L*3600*24*dayDelta;
                            // Only days later than the current time qualify. Example: base Monday
                            // 09:00, now Wednesday 08:00, recurOnDays {WEDNESDAY, FRIDAY}. Tuesday
                            // 09:00 is skipped as past; Wednesday 09:00 is future and selected.
                            if(dayNextScheduleRunDate > currentDate.getMillis()) {
                                // The weekday is read in the JVM default time zone, because
                                // DateTime(long) uses that zone.
                                DateTime tentativeDate = new DateTime(dayNextScheduleRunDate);
                                for(DayOfWeek dayOfWeek: schedule.getScheduleTrigger().getRecurOnDays()) {
                                    // Joda numbers weekdays 1 for Monday to 7 for Sunday, the same
                                    // ISO numbering as java.time DayOfWeek.getValue, so the two
                                    // can be compared directly.
                                    if(tentativeDate.getDayOfWeek() == dayOfWeek.getValue()) {
                                        nextScheduleRunDate = dayNextScheduleRunDate;
                                        match = true;
                                        break;
                                    }
                                }
                                if(match)
                                    break;
                            }
                            // Each level of nesting has its own break, so a single match leaves
                            // all three loops.
                            if(match)
                                break;
                        }
                        if(match)
                            break;
                    }
                    // Same reset to the current time as in the other frequencies, applied when no
                    // later date was found.
                    if(nextScheduleRunDate == lastRunDate) {
                        LOGGER.warn("Schedule missed too many events, setting run date to current");
                        nextScheduleRunDate = currentDate.getMillis();
                    }
                    break;
            }
        }

        // Stages only when this schedule has no job in staging. A date is computed on every tick,
        // but at most one staged job is created.
        if(schedulerApplication.getJobResource().getStagingJobsFromSchedule(schedule.getId()) == 0)
            stageJobFromTimeTrigger(schedule, nextScheduleRunDate);
    }

    /**
     * Determine if a scheduled event can actually be run at the currently indicated time
     *
     * @param currentDate The indicated time for this run
     * @param schedule The scheduled event being considered
     */
    private void handleRegularScheduler(DateTime currentDate, Schedule schedule) {
        // Both dates are in the JVM default time zone, so every field comparison below uses local
        // calendar fields.
        DateTime startDate = new DateTime(schedule.getScheduleTrigger().getStartDate());
        // Counts days as year times 365 plus the day of year. This gives a day difference for
        // dates in the same year, where it is exact.
        long currentDay = currentDate.getDayOfYear() + currentDate.getYear()*365;
        long startDay = startDate.getDayOfYear() + startDate.getYear()*365;
        // Example: start on day 100 and current date on day 109 of the same year gives daysPast 9.
        long daysPast = currentDay - startDay;
        // Computed before the switch for every frequency. A recurEvery of zero throws
        // ArithmeticException here, which evaluateTimeEvent catches and logs for that schedule.
        long daysReminder = daysPast % schedule.getScheduleTrigger().getRecurEvery();
        // Position inside a cycle of recurEvery weeks. Example: recurEvery 2 and daysPast 9 gives
        // 9 % 14 = 9, which is 7 or more, so that day is in the off week.
        long weeksDayCount = daysPast % (7L * schedule.getScheduleTrigger().getRecurEvery());
        // Example: start 08:15, current 14:15 on the same day, recurEvery 3. hoursPast is 6 and
        // hoursReminder is 0, so the hourly schedule fires once the minute also matches.
        long hoursPast = (currentDate.getHourOfDay() - startDate.getHourOfDay()) + daysPast*24;
        long hoursReminder = hoursPast % schedule.getScheduleTrigger().getRecurEvery();

        // Is this schedule is eligible for the currently indicated date
        switch(schedule.getScheduleTrigger().getFrequency()) {
            case ONE_TIME:
                // A one-time schedule fires only in the exact calendar minute of its start date.
                // The minute gating in evaluateTimeEvent keeps it to one evaluation in that
                // minute.
                if(startDate.getYear() != currentDate.getYear()
                        || startDate.getDayOfYear() != currentDate.getDayOfYear()
                        || startDate.getMinuteOfDay() != currentDate.getMinuteOfDay())
                    return;
                break;
            case HOURLY:
                // Before the start date
                if(currentDate.getMillis() < startDate.getMillis()) {
                    return;
                }

                // Not the right hour
                if(hoursReminder != 0) {
                    return;
                }

                // Not the right start minute
                if((startDate.getMinuteOfHour() != currentDate.getMinuteOfHour())) {
                    return;
                }
                break;

            case DAILY:
                // Before the start date
                if(currentDate.getMillis() < startDate.getMillis()) {
                    return;
                }

                // Not the right day
                if(daysReminder != 0) {
                    return;
                }

                // Not the right start minute
                if((startDate.getMinuteOfDay() != currentDate.getMinuteOfDay()))
                    return;
                break;

            case WEEKLY:
                // Before the start date
                if(currentDate.getMillis() < startDate.getMillis()) {
                    return;
                }

                // Not within a repeat week
                if(weeksDayCount >= 7) {
                    return;
                }

                // Not the right start minute
                if((startDate.getMinuteOfDay() != currentDate.getMinuteOfDay()))
                    return;

                // The current day is in the pattern for this week
                boolean daySelected = false;
                // The current weekday must be among the schedule's selected days. An empty
                // selection means a weekly schedule never fires here.
                for(DayOfWeek dayOfWeek: schedule.getScheduleTrigger().getRecurOnDays()) {
                    if(dayOfWeek.getValue() == currentDate.getDayOfWeek()) {
                        daySelected = true;
                        break;
                    }
                }
                if(!daySelected)
                    return;
                break;
        }
        LOGGER.info(schedule + " matches time trigger " + currentDate.getMillis());
        // Reached only when the frequency's checks all pass. The job is queued immediately with
        // the current time as its run date.
        queueJobFromTimeTrigger(schedule);
    }

    /**
     * Determines whether its time to schedule a job and calls methods to do
     * the actual scheduling.
     *
     * @param currentDate the date to evaluate
     */
    private synchronized void evaluateTimeEvent(DateTime currentDate) {

        // Minute of day in the default zone, from 0 to 1439.
        int minuteOfDay = currentDate.getMinuteOfDay();
        // True on the first tick ever and on the first tick in each new minute. Example: with a
        // 15000 ms interval there are about four ticks per minute, and only the first runs the
        // regular scheduler. If the interval is longer than a minute, some minutes get no tick,
        // and a regular schedule set for such a minute does not fire.
        boolean newMinuteOfDay = lastMinuteOfDay != minuteOfDay;
        // Updated before the loop, so even if every schedule fails, later ticks in the same minute
        // are still treated as repeats.
        lastMinuteOfDay = minuteOfDay;

        // Each schedule is handled inside its own try, so one bad schedule is logged and the rest
        // are still evaluated.
        for(Schedule schedule: schedulerApplication.getScheduleResource().getSchedules()) {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Testing " + schedule);
                }

                // The enabled flag, date window and queued or running limits are checked before
                // the trigger type, so a schedule outside them is skipped for both staging and
                // regular handling.
                if (!scheduleConditionsMet(schedule))
                    continue;

                if(schedule.getScheduleTrigger() == null)
                    continue;

                // Staging schedules run on every tick because their checks depend on stored runs
                // and staged jobs, not on the current minute.
                if(schedule.getScheduleTrigger().getAddNextJobToStaging()) {
                    handleStagingSchedule(currentDate, schedule);
                } else if (newMinuteOfDay) {
                    // Only do regular scheduling after server restart or change to minute
                    handleRegularScheduler(currentDate, schedule);
                }
            } catch(Exception e) {
                // Logs and moves on to the next schedule, including the ArithmeticException raised
                // when recurEvery is zero.
                LOGGER.error("Cannot evaluate " + schedule + " for timer " + currentDate.getMillis(), e);
            }
        }
    }

    /**
     * Sees if this schedule can be considered to fire.
     *
     * @param schedule The schedule in question
     * @return If this schedule should be considered to fire
     */
    public boolean scheduleConditionsMet(Schedule schedule) {
        // A null enabled flag counts as disabled.
        if(!Boolean.TRUE.equals(schedule.getEnabled()))
            return false;

        if(schedule.getConditions() != null) {
            // Compared in epoch milliseconds. The UTC zone does not change the millisecond value,
            // so the check is independent of the default zone.
            if(schedule.getConditions().getExpireAfter() != null)
                if(DateTime.now(DateTimeZone.UTC).getMillis() > schedule.getConditions().getExpireAfter()) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " expired");
                    return false;
                }

            // A schedule is considered only strictly between commenceAfter and expireAfter, each
            // bound applying only when set.
            if(schedule.getConditions().getCommenceAfter() != null)
                if(DateTime.now(DateTimeZone.UTC).getMillis() < schedule.getConditions().getCommenceAfter()) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " not yet commenced");
                    return false;
                }

            // Example: skipIfJobsQueued 1 with one backlog job from this schedule gives 1 >= 1, so
            // the schedule is skipped until the backlog clears.
            if(schedule.getConditions().getSkipIfJobsQueued() != null) {
                long queuedCount = schedulerApplication.getJobResource().getBacklogJobsFromSchedule(schedule.getId());
                if (queuedCount >= schedule.getConditions().getSkipIfJobsQueued()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " skipping because " + queuedCount + " jobs already queued");
                    }
                    return false;
                }
            }
            if(schedule.getConditions().getSkipIfJobsRunning() != null) {
                // Named queuedCount but holds the number of running jobs from this schedule,
                // compared with the running limit in the same way as the backlog limit.
                long queuedCount = schedulerApplication.getJobResource().getRunningJobsFromSchedule(schedule.getId());
                if (queuedCount >= schedule.getConditions().getSkipIfJobsRunning()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " skipping because " + queuedCount + " jobs already running");
                    }
                    return false;
                }
            }

        }

        // Also true when conditions are null: an enabled schedule with no conditions always
        // qualifies.
        return true;
    }

    /**
     * Determines if a job triggers a new job to be issued. only checks that
     * the individual trigger is true (e.g., failed event)
     *
     * @param jobDetailsModel the job
     */
    public void triggerJobEvent(JobDetailsModel jobDetailsModel, JobEvent event) {
        // Called from outside with the job whose event occurred. Every schedule is tested against
        // that single event.
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("Evaluating event " + event + " on " + jobDetailsModel);
        for(Schedule schedule: schedulerApplication.getScheduleResource().getSchedules()) {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Testing " + schedule);
                }
                if (!scheduleConditionsMet(schedule)) {
                    continue;
                }
                if (schedule.getEventTrigger() == null) {
                    continue;
                }
                // A schedule with no job event list, or whose list lacks this event, is skipped.
                // Dataset and legal hold events use their own lists in the other trigger methods.
                if (schedule.getEventTrigger().getJobEvents() == null || !schedule.getEventTrigger().getJobEvents().contains(event)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(schedule + " does not apply to event " + event);
                    }
                    continue;
                }
                // Each set filter field must hold, or the schedule is skipped; unset fields are
                // ignored. All name tests use case-sensitive String.contains.
                if(schedule.getEventTrigger().getTriggerFilter() != null) {
                    EventFilter filter = schedule.getEventTrigger().getTriggerFilter();
                    Client client = null;
                    Matter matter = null;
                    // The matter and client are looked up whenever a filter exists, even when
                    // neither name filter is set.
                    String matterId = jobDetailsModel.getSettings().getMatterId();
                    if (matterId != null) {
                        matter = schedulerApplication.getClientResource().getMatter(matterId);
                        if (matter != null) {
                            client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                        }
                    }
                    if (filter.getClientNameContains() != null) {
                        // A set client filter rejects the job when no client could be resolved,
                        // for example when the job has no matter.
                        if ((client == null) || !client.getName().contains(filter.getClientNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to client " + client);
                            }
                            continue;
                        }
                    }
                    if (filter.getMatterNameContains() != null) {
                        if ((matter == null) || !matter.getName().contains(filter.getMatterNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to matter " + matter);
                            }
                            continue;
                        }
                    }
                    WorkflowLibrary workflowLibrary = null;
                    Workflow workflow = null;
                    // The workflow and its library are resolved the same way as the matter and
                    // client: the library only when the workflow is found.
                    String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                    if (workflowId != null) {
                        workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
                        if (workflow != null) {
                            workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflow.getLibraryId());
                        }
                    }
                    if (filter.getLibraryNameContains() != null) {
                        if ((workflowLibrary == null) || !workflowLibrary.getName().contains(filter.getLibraryNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to library " + workflowLibrary);
                            }
                            continue;
                        }
                    }
                    if (filter.getWorkflowNameContains() != null) {
                        if ((workflow == null) || !workflow.getName().contains(filter.getWorkflowNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to workflow " + workflow);
                            }
                            continue;
                        }
                    }
                    if (filter.getErrorTextContains() != null) {
                        // A null error text never matches a set error filter, so this filter in
                        // practice selects failed jobs whose error contains the text.
                        String errorText = jobDetailsModel.getSettings().getError();
                        if (errorText == null || !errorText.contains(filter.getErrorTextContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to error " + errorText);
                            }
                            continue;
                        }
                    }
                    if (filter.getJobDescriptionContains() != null) {
                        String jobNotes = jobDetailsModel.getSettings().getNotes();
                        if (jobNotes == null || !jobNotes.contains(filter.getJobDescriptionContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to job description");
                            }
                            continue;
                        }
                    }
                    if (filter.getJobNameContains() != null) {
                        String jobName = jobDetailsModel.getSettings().getName();
                        if (jobName == null || !jobName.contains(filter.getJobNameContains())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to job name");
                            }
                            continue;
                        }
                    }
                    if (filter.getPriorityAnyOf() != null) {
                        // The job's priority must be one of the listed values. An empty list
                        // matches nothing.
                        if (!filter.getPriorityAnyOf().contains(jobDetailsModel.getSettings().getPriority())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to priority " + jobDetailsModel.getSettings().getPriority());
                            }
                            continue;
                        }
                    }
                    if (filter.getSubmissionMechanisms() != null) {
                        SubmissionMechanism submissionMechanism;
                        // A job with no schedule id counts as submitted by hand (QUEUED); any job
                        // with a schedule id counts as SCHEDULED.
                        if (jobDetailsModel.getSettings().getScheduleId() == null) {
                            submissionMechanism = SubmissionMechanism.QUEUED;
                        } else {
                            submissionMechanism = SubmissionMechanism.SCHEDULED;
                        }
                        if (!filter.getSubmissionMechanisms().contains(submissionMechanism)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(schedule + " does not apply to mechanism " + submissionMechanism);
                            }
                            continue;
                        }
                    }
                }

                // If we must recheck timers
                if(!scheduleConditionsMet(schedule))
                    continue;

                // Loop guard for a schedule triggered by its own job. For example, a schedule that
                // reacts to its own jobs finishing could keep queuing jobs.
                if(jobDetailsModel.getSettings().getScheduleId() != null && jobDetailsModel.getSettings().getScheduleId().equals(schedule.getId())) {
                    long queuedCount = schedulerApplication.getJobResource().getBacklogJobsFromSchedule(schedule.getId());
                    // Example: with loop detection set to 10 and 10 backlog jobs from this
                    // schedule, 10 >= 10, so the event is ignored and logged as an error.
                    if(queuedCount >= schedulerApplication.getConfiguration().getJobSchedulingLoopDetection()) {
                        LOGGER.error(schedule + " skipping because " + queuedCount + " jobs already queued from the same schedule - potential loop");
                        continue;
                    }
                }

                LOGGER.info(schedule + " matches " + jobDetailsModel);
                // Passes the triggering job's settings, so the new job can copy its matter,
                // workflow, parameters, priority, pool and profile.
                queueJobFromEventTrigger(schedule, jobDetailsModel.getSettings(), event);
            } catch(Exception e) {
                // A failure on one schedule is logged and the remaining schedules are still tried.
                LOGGER.error("Cannot evaluate " + schedule + " for " + event + " on " + jobDetailsModel, e);
            }
        }
    }

    /**
     * Determines if a dataset triggers a new job to be issued. only checks that
     * the individual trigger is true
     *
     * @param dataset the dataset
     */
    public void triggerDatasetEvent(Dataset dataset, DatasetEvent event) {
        // Unlike triggerJobEvent, this loop has no per-schedule catch, so an exception while
        // testing a schedule reaches the caller and ends the loop.
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("Evaluating event " + event + " on " + dataset);
        for(Schedule schedule: schedulerApplication.getScheduleResource().getSchedules()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Testing " + schedule);
            }
            if (!scheduleConditionsMet(schedule)) {
                continue;
            }
            EventTrigger eventTrigger = schedule.getEventTrigger();
            // The schedule applies only if its event trigger lists this dataset event.
            if (eventTrigger == null || eventTrigger.getDatasetEvents() == null || !eventTrigger.getDatasetEvents().contains(event)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(schedule + " does not apply to event " + event);
                }
                continue;
            }

            EventFilter filter = eventTrigger.getTriggerFilter();

            // When a filter exists, both the dataset's matter and its data repository must
            // resolve, even if only the dataset name filter is set.
            if(filter != null) {
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
                Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());

                if(matter == null || dataRepository == null) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to null matter or data repository");
                    continue;
                }

                String datasetNameContains = filter.getDatasetNameContains();
                // Substring tests are case sensitive; an unset name filter passes.
                if(datasetNameContains != null && !dataset.getName().contains(datasetNameContains)){
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to dataset " + dataset);
                    continue;
                }

                String matterNameContains = filter.getMatterNameContains();
                if(matterNameContains != null && !matter.getName().contains(matterNameContains)){
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to matter " + matter);
                    continue;
                }

                String dataRepositoryNameContains = filter.getDataRepositoryNameContains();
                if(dataRepositoryNameContains != null && !dataRepository.getName().contains(dataRepositoryNameContains)){
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to data repository " + dataRepository);
                    continue;
                }

                String clientNameContains = filter.getClientNameContains();
                if(clientNameContains != null) {
                    // The client is fetched only when a client filter is set.
                    Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                    if(client == null || !client.getName().contains(clientNameContains)){
                        if(LOGGER.isDebugEnabled())
                            LOGGER.debug(schedule + " does not apply to client " + client);
                        continue;
                    }
                }
            }

            LOGGER.info(schedule + " matches " + dataset);
            // Builds and records a job for the match. Further schedules are still tested, so one
            // event can queue several jobs.
            queueJobFromDatasetEventTrigger(schedule, dataset, event);
        }
    }

    /**
     * Determines if a legal hold triggers a new job to be issued. only checks that
     * the individual trigger is true (e.g., released event)
     *
     * @param legalHold the legal hold
     */
    public void triggerLegalHoldEvent(LegalHoldEvent event, LegalHold legalHold, List<LegalHoldParticipation> affectedCustodians) {
        // Like triggerDatasetEvent, there is no per-schedule catch, so an exception here ends the
        // loop for the remaining schedules.
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("Evaluating event " + event + " on " + legalHold);

        for(Schedule schedule: schedulerApplication.getScheduleResource().getSchedules()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Testing " + schedule);
            }
            if (!scheduleConditionsMet(schedule)) {
                continue;
            }
            EventTrigger eventTrigger = schedule.getEventTrigger();
            // The schedule applies only if its event trigger lists this legal hold event.
            if (eventTrigger == null || eventTrigger.getLegalHoldEvents() == null || !eventTrigger.getLegalHoldEvents().contains(event)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(schedule + " does not apply to event " + event);
                }
                continue;
            }
            EventFilter filter = eventTrigger.getTriggerFilter();

            if(filter != null) {
                String legalHoldNameContains = filter.getLegalHoldNameContains();
                if(legalHoldNameContains != null && !legalHold.getName().contains(legalHoldNameContains)){
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to legal hold " + legalHold);
                    continue;
                }

                String legalHoldDescriptionContains = filter.getLegalHoldDescriptionContains();
                // A null hold description never matches a set description filter.
                if(legalHoldDescriptionContains != null && (legalHold.getDescription() == null || !legalHold.getDescription().contains(legalHoldDescriptionContains))) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to legal hold " + legalHold);
                    continue;
                }

                // Looked up whenever a filter exists, and used by both the matter and client
                // filters.
                Matter matter = schedulerApplication.getClientResource().getMatter(legalHold.getMatterId());
                String matterNameContains = filter.getMatterNameContains();
                if(matterNameContains != null && (matter == null || !matter.getName().contains(matterNameContains))) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug(schedule + " does not apply to matter " + matter);
                    continue;
                }

                String clientNameContains = filter.getClientNameContains();
                // The client filter applies only when the matter resolved. With a null matter and
                // only a client filter set, the schedule still matches.
                if(matter != null && clientNameContains != null) {
                    Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
                    if(client == null || !client.getName().contains(clientNameContains)) {
                        if(LOGGER.isDebugEnabled())
                            LOGGER.debug(schedule + " does not apply to client " + client);
                        continue;
                    }
                }
            }

            LOGGER.info(schedule + " matches " + legalHold);
            // The affected custodian list goes to the builder, which copies each entry into the
            // job's schedule event.
            queueJobFromLegalHoldEventTrigger(schedule, event, legalHold, affectedCustodians);
        }
    }

    /**
     * Stage the next job of a time trigger, to be submitted automatically on the run date.
     *
     * @param schedule schedules a job from the schedule
     * @param runDate the date on which the staged job is submitted
     */
    private void stageJobFromTimeTrigger(Schedule schedule, long runDate) {
        // The Run records this attempt whether or not the job is built, so a failure still leaves
        // a trace in the schedule's history.
        JobModel queueJob = new JobModel();
        Run run = new Run();

        // The creation time is what handleStagingSchedule sorts on and measures the error backoff
        // from.
        run.setCreatedDate(DateTime.now().getMillis());

        try {
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());
            queueJob.setMatterId(schedule.getMatterId());
            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            queueJob.setSessionParameters(schedule.getSessionParameters());
            queueJob.setPriority(schedule.getPriority());
            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
            // The staged job carries the computed run date as its automatic submit date rather
            // than being submitted for immediate processing.
            queueJob.setAutoSubmitOnDate(runDate);
            queueJob.setInStaging(true);
            // Checked after every field is set. If it throws, the run is marked ERROR and
            // queueScheduleRun stores it without submitting the job.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.TRIGGERS_STANDARD);
        } catch (Exception e) {
            // Logged and recorded on the Run rather than rethrown, so the calling loop carries on.
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }
        String description = iu.getString("ScheduleResource.SubmissionDescriptionTimer");
        run.setTriggerDescription(description);
        // The computed future date becomes the Run's date, which the next staging pass reads back
        // as lastRunDate.
        queueScheduleRun(schedule, queueJob, run, runDate);
    }

    /**
     * Actually queue the job of an available time trigger.
     * The minuteOfDay is stored because you may want to run a daily job, weekly job, at 1pm. We should trigger
     * once at that time and not again until 1 minute later.
     *
     * @param schedule schedules a job from the schedule
     */
    private void queueJobFromTimeTrigger(Schedule schedule) {
        // Same steps as the staging builder, except that nothing is marked for staging or
        // automatic submission.
        JobModel queueJob = new JobModel();
        Run run = new Run();

        run.setCreatedDate(DateTime.now().getMillis());

        try {
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());
            queueJob.setMatterId(schedule.getMatterId());
            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            queueJob.setSessionParameters(schedule.getSessionParameters());
            queueJob.setPriority(schedule.getPriority());
            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
            // Time triggers need the standard triggers module, checked after the fields are
            // filled.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.TRIGGERS_STANDARD);
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }
        String description = iu.getString("ScheduleResource.SubmissionDescriptionTimer");
        run.setTriggerDescription(description);
        // The run date is the current instant, since the job is submitted right away.
        long runDate = DateTime.now(DateTimeZone.UTC).getMillis();
        queueScheduleRun(schedule, queueJob, run, runDate);
    }

    /**
     * Actually queue the job of an available trigger.
     *
     * @param schedule       schedules a job from the schedule
     * @param triggeringJob  the job whose event triggered the schedule
     */
    private void queueJobFromEventTrigger(Schedule schedule, JobModel triggeringJob, JobEvent event) {
        // Builds a job for a job-event match. Each of the schedule's "same as trigger" flags picks
        // a value from the triggering job instead of the schedule, and a null flag counts as
        // false.
        JobModel queueJob = new JobModel();
        Run run = new Run();

        run.setCreatedDate(DateTime.now().getMillis());

        try {
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());
            if(schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter()) {
                queueJob.setMatterId(triggeringJob.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }
            // When this flag is set, the workflow and session parameters are taken together from
            // the triggering job, so they stay consistent with each other.
            if(schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter()) {
                queueJob.setLibraryWorkflowId(triggeringJob.getLibraryWorkflowId());
                queueJob.setSessionParameters(triggeringJob.getSessionParameters());
            } else {
                queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
                queueJob.setSessionParameters(schedule.getSessionParameters());
            }

            // Replace the {triggering_job_id} parameter by removing old one, then adding new
            if(queueJob.getSessionParameters() == null) {
                queueJob.setSessionParameters(new ArrayList<>());
            }
            // Every existing entry with this name is removed before one is added, so the job ends
            // up with exactly one {triggering_job_id} parameter holding the triggering job's id.
            queueJob.getSessionParameters().removeIf(parameterModel -> parameterModel.getName().equals("{triggering_job_id}"));
            queueJob.getSessionParameters().add(new Parameter("{triggering_job_id}", triggeringJob.getId()));

            if(schedule.getSamePriorityAsTriggerMatter() != null && schedule.getSamePriorityAsTriggerMatter()) {
                queueJob.setPriority(triggeringJob.getPriority());
            } else {
                queueJob.setPriority(schedule.getPriority());
            }
            if(schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter()) {
                queueJob.setResourcePoolId(triggeringJob.getResourcePoolId());
            } else {
                queueJob.setResourcePoolId(schedule.getResourcePoolId());
            }
            if(schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter()) {
                queueJob.setExecutionProfileId(triggeringJob.getExecutionProfileId());
            } else {
                queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
            }
            // Event triggers need the advanced triggers module. The check runs after the fields
            // are filled, and on failure the run becomes ERROR and no job is submitted.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.TRIGGERS_ADVANCED);
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }
        // The description combines the localized event name with the triggering job's name.
        String description = iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent", new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), triggeringJob.getName()});
        run.setTriggerDescription(description);
        long runDate = DateTime.now(DateTimeZone.UTC).getMillis();
        queueScheduleRun(schedule, queueJob, run, runDate);

    }

    /**
     * Actually queue the job of an available trigger.
     *
     * @param schedule schedules a job from the schedule
     * @param dataset the dataset whose event triggered the schedule
     */
    private void queueJobFromDatasetEventTrigger(Schedule schedule, Dataset dataset, DatasetEvent event) {
        JobModel queueJob = new JobModel();
        Run run = new Run();

        run.setCreatedDate(DateTime.now().getMillis());

        try {
            // Checked first here, so an unlicensed call leaves the job empty, but the run is still
            // stored as ERROR.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.TRIGGERS_ADVANCED);
            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());
            // Boolean.TRUE.equals treats a null flag as false.
            if(Boolean.TRUE.equals(schedule.getSameMatterAsTriggerMatter())) {
                queueJob.setMatterId(dataset.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }
            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            List<Parameter> normalizedParameters = new ArrayList<>();
            // Each parameter whose value is the marker "SAME_AS_TRIGGERING_DATASET" is replaced by
            // a copy holding the dataset's id; all other parameters are kept as they are. A null
            // parameter list or null value throws inside the try and marks the run ERROR.
            for(Parameter parameterModel: schedule.getSessionParameters()) {
                if(parameterModel.getValue().equals("SAME_AS_TRIGGERING_DATASET")) {
                    // A copy is edited instead of the original parameter, so the schedule's own
                    // parameter keeps its marker value for the next event.
                    Parameter datasetParameterModel = new Parameter(parameterModel);
                    datasetParameterModel.setValue(dataset.getId());
                    normalizedParameters.add(datasetParameterModel);
                } else {
                    normalizedParameters.add(parameterModel);
                }
            }
            queueJob.setSessionParameters(normalizedParameters);
            queueJob.setPriority(schedule.getPriority());
            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }
        // Built outside the try, so the description is set even when the job could not be built.
        run.setTriggerDescription(iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent", new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), dataset.getName()}));
        long runDate = DateTime.now(DateTimeZone.UTC).getMillis();
        queueScheduleRun(schedule, queueJob, run, runDate);
    }

    /**
     * Actually queue the job of an available trigger.
     *
     * @param schedule schedules a job from the schedule
     * @param legalHold the legal hold whose event triggered the schedule
     * @param affectedCustodians the custodian participations affected by the event
     */
    private void queueJobFromLegalHoldEventTrigger(Schedule schedule, LegalHoldEvent event, LegalHold legalHold, List<LegalHoldParticipation> affectedCustodians) {
        JobModel queueJob = new JobModel();
        Run run = new Run();

        run.setCreatedDate(DateTime.now().getMillis());

        try {
            // Legal hold triggers are gated by the legal hold module, checked before any field is
            // set.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

            queueJob.setScheduleId(schedule.getId());
            queueJob.setName(schedule.getName());
            queueJob.setNotes(schedule.getDescription());
            if(schedule.getSameMatterAsTriggerMatter() == Boolean.TRUE) {
                queueJob.setMatterId(legalHold.getMatterId());
            } else {
                queueJob.setMatterId(schedule.getMatterId());
            }
            queueJob.setLibraryWorkflowId(schedule.getLibraryWorkflowId());
            List<Parameter> normalizedParameters = new ArrayList<>();
            for(Parameter parameterModel: schedule.getSessionParameters()) {
                // Same substitution as the dataset builder, with the marker
                // "SAME_AS_TRIGGERING_LEGAL_HOLD" replaced by the hold's id.
                if(parameterModel.getValue().equals("SAME_AS_TRIGGERING_LEGAL_HOLD")) {
                    Parameter legalHoldParameterModel = new Parameter(parameterModel);
                    legalHoldParameterModel.setValue(legalHold.getId());
                    normalizedParameters.add(legalHoldParameterModel);
                } else {
                    normalizedParameters.add(parameterModel);
                }
            }
            queueJob.setSessionParameters(normalizedParameters);
            queueJob.setPriority(schedule.getPriority());
            queueJob.setResourcePoolId(schedule.getResourcePoolId());
            queueJob.setExecutionProfileId(schedule.getExecutionProfileId());

            // The job receives a schedule event naming the event, hold id and hold name, and each
            // affected custodian is added to it below.
            ScheduleEvent legalHoldScheduleEvent = new ScheduleEvent(event.toString(), legalHold.getId(), legalHold.getName());

            if(affectedCustodians != null) {
                for(LegalHoldParticipation custodianParticipation: affectedCustodians) {
                    LegalHoldCustodian legalHoldCustodian = new LegalHoldCustodian();
                    // Participation data is always copied; user name, email, platform and
                    // attributes are added only when the user service returns an account.
                    legalHoldCustodian.setUserId(custodianParticipation.getUserId());
                    legalHoldCustodian.setStatus(custodianParticipation.getCustodianState().toString());
                    legalHoldCustodian.setHoldIssuedDate(custodianParticipation.getHoldIssuedDate());
                    legalHoldCustodian.setHoldReleasedDate(custodianParticipation.getHoldReleasedDate());
                    UserAccount custodianUserAccount = schedulerApplication.getUserServiceResource().getUser(custodianParticipation.getUserId());
                    if(custodianUserAccount != null) {
                        legalHoldCustodian.setName(custodianUserAccount.getName());
                        legalHoldCustodian.setEmail(custodianUserAccount.getEmail());
                        legalHoldCustodian.setPlatform(custodianUserAccount.getPlatform().toString());
                        legalHoldCustodian.setPlatformId(custodianUserAccount.getUserServiceId());
                        legalHoldCustodian.setAttributes(custodianUserAccount.getAttributes());
                    }
                    legalHoldScheduleEvent.getCustodians().add(legalHoldCustodian);
                }
            }

            // Attached last, so a failure on any custodian leaves the job without the event and
            // the run marked ERROR.
            queueJob.setScheduleEvent(legalHoldScheduleEvent);
        } catch (Exception e) {
            LOGGER.error("Cannot queue job from schedule", e);
            run.setJobState(ExecutionState.ERROR);
            run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
        }
        run.setTriggerDescription(iu.getFormattedString("ScheduleResource.SubmissionDescriptionEvent", new String[]{LocalizableEnumUtils.getLocalizedString("SchedulerText", event), legalHold.getName()}));
        long runDate = DateTime.now(DateTimeZone.UTC).getMillis();
        queueScheduleRun(schedule, queueJob, run, runDate);
    }

    /**
     * Shared last step of all builders. It submits the job unless the builder already marked the
     * run ERROR, then always fills in the run, raises the webhook and stores the run.
     */
    private void queueScheduleRun(Schedule schedule, JobModel queueJob, Run run, long runDate) {
        LOGGER.info(schedule + " queuing job");
        if(run.getJobState() != ExecutionState.ERROR) {
            try {
                // Submission runs on behalf of the user who last modified the schedule. Without
                // that user id it fails here and the run is recorded as ERROR.
                if(schedule.getLastModifiedByUserId() == null) {
                    throw new IllegalStateException("Schedule is missing lastModifiedByUserId property");
                }
                OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(schedule.getLastModifiedByUserId());
                BearerUser offlineBearerUser = new OfflineBearerUser(offlineUser);
                // The job is sent through the same resource method used for processing jobs, with
                // the offline bearer user as caller.
                Response response = schedulerApplication.getJobResource().addProcessingJob(offlineBearerUser, null, null, queueJob);
                // Any status other than 200 counts as failure. The job id is cleared and the
                // response is turned into the run's error text.
                if (response.getStatus() != 200) {
                    LOGGER.error("Cannot queue job from schedule, " + response);
                    queueJob.setId(null);
                    run.setJobState(ExecutionState.ERROR);
                    run.setError(ExceptionUtils.fromResponse(response));
                }
            } catch (Exception e) {
                LOGGER.error("Cannot queue job from schedule", e);
                run.setJobState(ExecutionState.ERROR);
                run.setError(ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }
        // Set for failed attempts too, so every stored run has a date for lastRunDate.
        run.setDate(runDate);
        // Only successful runs get a job id. A null job id with ERROR is the failed-attempt marker
        // that handleStagingSchedule backs off on.
        if(run.getJobState() != ExecutionState.ERROR) {
            run.setJobId(queueJob.getId());
        }
        run.setScheduleId(schedule.getId());
        // Every attempt gets a fresh random id, so repeated triggers never overwrite each other's
        // runs.
        run.setId(UidUtils.getRandom());

        // Raised for every attempt, failed ones included, before the run is stored.
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SCHEDULE_TRIGGERED, run, schedule.getLastModifiedBy());

        // Stored last, and read back later by handleStagingSchedule through getScheduleRuns.
        schedulerApplication.getJobsDao().addScheduleRun(run);
    }

    @Override
    public void run() {
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("Scheduler Timer Event");
        // The tick time is taken in the JVM default zone, which is the zone for all minute, hour
        // and weekday comparisons in the time-trigger path.
        evaluateTimeEvent(DateTime.now());
    }
}
