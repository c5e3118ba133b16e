/*
 * Runs long legal hold operations as background tasks on a thread pool and reports custodians
 * under hold for consumption tracking. The operations are issuing and releasing holds, reconciling
 * administrators and custodians, catching up notice events and job triggers, disabling release
 * notices, and deleting a hold with its notices. Each public submit method records the hold ID,
 * marks the hold PENDING and queues a lambda that calls a private worker method. That lambda then
 * sets the task done or errored, and in a finally block drops the ID and refreshes caches. The
 * workers advance a weighted progress counter through updatePercentageProgress, which persists the
 * hold and clears cached responses so pollers see the percentage move. A separate scheduler
 * reports consumption for active holds hourly, and it shares this object's lock with the submit
 * methods.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.LegalHoldBearerUser;
import com.ralravia.automate.utils.exceptions.LegalHoldTriggerConfigurationException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.legalhold.CustodianState;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LegalHoldWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldWorker.class);
    /**
     * Message lookup for task error texts, audit texts and change details, loaded from the
     * "SchedulerText" resource set.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Loops push progress when the index is a multiple of this, so item 0 and then every 64th
     * item. Each push persists the hold and clears caches, so a larger interval means fewer
     * writes.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 64;
    private static final int CONSUMPTION_CUSTODIANS_SPLIT_SIZE = 1000;

    private final SchedulerApplication schedulerApplication;
    /**
     * Pool that runs every submitted legal hold task, sized by legalHoldWorkerThreadCount from the
     * scheduler configuration. Tasks for different holds may therefore run at the same time.
     */
    private final ThreadPoolExecutor threadPoolExecutor;
    /**
     * IDs of holds with a queued or running task. Pool threads remove entries while request
     * threads add and query them, so a concurrent key set backs it. It holds one entry per ID, not
     * a count.
     */
    private final Set<String> submittedLegalHoldIds;
    /**
     * Single-thread scheduler that drives trackExistingHoldsConsumption independently of the task
     * pool.
     */
    private ScheduledExecutorService consumptionReportingSchedule;

    /**
     * Building the worker starts background work right away. The task pool is created, and
     * consumption tracking is scheduled to run first after 30 seconds and then every 3600 seconds.
     */
    public LegalHoldWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.threadPoolExecutor = ThreadPoolUtils.createScheduledThreadPoolExecutor(this.getClass().getSimpleName(),
                schedulerApplication.getConfiguration().getLegalHoldWorkerThreadCount());
        this.submittedLegalHoldIds = ConcurrentHashMap.newKeySet();

        consumptionReportingSchedule = Executors.newScheduledThreadPool(1);
        // The periodic run only re-reports a hold once its UTC year-month differs from the month
        // of its last tracking. Hourly runs therefore report each active hold about once per
        // month.
        consumptionReportingSchedule.scheduleAtFixedRate(this::trackExistingHoldsConsumption, 30, 60 * 60, TimeUnit.SECONDS);
    }

    /**
     * A null ID returns false rather than being passed to the set lookup.
     */
    public boolean containsWorkForLegalHold(String legalHoldId) {
        if (legalHoldId != null) {
            return submittedLegalHoldIds.contains(legalHoldId);
        } else {
            return false;
        }
    }

    /**
     * Returns as soon as the task is queued; the issuing itself happens later on a pool thread.
     * The method is synchronized with the other submit methods and with consumption tracking, so a
     * submission waits while a tracking pass is running.
     */
    public synchronized void submitIssueHoldsTask(BearerUser user,
                                                  String remoteAddress,
                                                  LegalHold legalHold,
                                                  List<LegalHoldParticipation> custodianParticipations) {
        LOGGER.info("Submitting task to issue holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        // The ID is added before queuing so that containsWorkForLegalHold reports pending work
        // even before a pool thread picks the task up.
        this.submittedLegalHoldIds.add(legalHold.getId());
        // PENDING is set on the caller's thread. The same LegalHold object is captured by the
        // lambda and later mutated by the pool thread.
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            // Catches Throwable rather than Exception, so Errors raised while issuing holds also
            // end up as a task error instead of leaving the task state unchanged.
            try {
                issueHolds(user, remoteAddress, legalHold, custodianParticipations);
                legalHold.setTaskDone();
            } catch (Throwable t) {
                LOGGER.error("Error issuing holds", t);
                // A trigger-configuration failure contributes only its localized message to the
                // error text. Any other Throwable is handed whole to the formatter.
                if (t instanceof LegalHoldTriggerConfigurationException) {
                    legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorIssuingHolds",
                            t.getLocalizedMessage()));
                } else {
                    legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorIssuingHolds", t));
                }
            } finally {
                // Runs on success and failure alike, so the hold no longer counts as having work
                // and caches reflect the final task state.
                this.submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Persists the tracking epoch only after a hold's consumption was reported. A hold whose
     * report throws keeps its old epoch and is retried on the next hourly run, while other holds
     * continue.
     */
    public synchronized void trackExistingHoldsConsumption() {
        LOGGER.info("Tracking existing holds consumption");
        long currentTime = DateTime.now().getMillis();
        // Both this and each hold's last tracking time are rendered as UTC year-month text, so the
        // comparison below is per calendar month rather than per 30-day span.
        String currentYearMonth = new DateTime(currentTime).toDateTime(DateTimeZone.UTC).toString("YYYY-MM");

        for (LegalHold legalHold : this.schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            // Only ACTIVE holds are reported; released, archived or other states are skipped
            // regardless of when they were last tracked.
            if (legalHold.getState().equals(LegalHoldState.ACTIVE)) {
                String legalHoldLastTrackingYearMonth = new DateTime(legalHold.getLastConsumptionTrackingEpoch())
                        .toDateTime(DateTimeZone.UTC).toString("YYYY-MM");
                // Holds already reported in the current UTC month are skipped, which keeps the
                // hourly schedule from reporting the same custodians repeatedly.
                if (!legalHoldLastTrackingYearMonth.equals(currentYearMonth)) {
                    try {
                        trackLegalHoldConsumption(legalHold);
                        legalHold.setLastConsumptionTrackingEpoch(currentTime);
                        this.schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
                    } catch (Exception e) {
                        LOGGER.error("Cannot track Legal Hold Custodians consumption", e);
                    }
                }
            }
        }
    }

    /**
     * Reports every participation stored for the hold as a CONTINUING_HOLD consumption.
     * Administrator rows are dropped by trackCustodiansConsumption.
     */
    private void trackLegalHoldConsumption(LegalHold legalHold) {
        List<LegalHoldParticipation> participations = this.schedulerApplication.getSchedulerConfigurationDao()
                .getLegalHoldParticipations(legalHold.getId());
        trackCustodiansConsumption(participations, ConsumptionSubType.CONTINUING_HOLD);
    }

    /**
     * Builds one consumption event describing the hold and attaches the distinct custodian user
     * IDs to it. It then asks the licence session to track it. Nothing is sent for an empty list
     * or for a list without custodians.
     */
    private void trackCustodiansConsumption(List<LegalHoldParticipation> custodianParticipations,
                                            ConsumptionSubType consumptionSubType) {
        if (custodianParticipations.size() > 0) {
            Consumption consumption = new Consumption();
            ConsumptionEvent consumptionEvent = new ConsumptionEvent();
            consumptionEvent.setLicenseId(SchedulerApplication.getInstance().getLicenceUtils()
                    .assertLicenceInfo().getId());
            // Start and end epochs are the same instant, so the event records a point in time
            // rather than a duration.
            consumptionEvent.setConsumptionStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
            consumptionEvent.setConsumptionEndEpoch(consumptionEvent.getConsumptionStartEpoch());
            consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_AUTOMATE);
            consumptionEvent.setConsumptionType(ConsumptionType.CUSTODIAN_UNDER_HOLD);
            consumptionEvent.setConsumptionSubType(consumptionSubType);
            consumptionEvent.setUnitType(UnitType.CUSTODIANS);
            consumptionEvent.setResourceType(ResourceType.NUIX_AUTOMATE_LEGAL_HOLD_ID);
            // The resource ID comes from the first participation, so callers must pass
            // participations that all belong to one legal hold.
            consumptionEvent.setResourceId(custodianParticipations.get(0).getLegalHoldId());
            consumptionEvent.setResourceSubType(ResourceSubType.CUSTODIAN_IDS);

            // A set removes duplicate user IDs, and only CUSTODIAN roles are counted. For example,
            // three rows for two custodians and one administrator produce two IDs.
            Set<String> consumptionCustodianIds = new HashSet<>();
            for(LegalHoldParticipation legalHoldParticipation : custodianParticipations) {
                if (legalHoldParticipation.getRole().equals(LegalHoldRole.CUSTODIAN)) {
                    consumptionCustodianIds.add(legalHoldParticipation.getUserId());
                }
            }
            if (consumptionCustodianIds.size() > 0) {
                consumption.addConsumptionEvents(consumptionEvent, consumptionCustodianIds);
                this.schedulerApplication.getAutomateLicenceResource()
                        .getLicenceSession().tryTrackConsumption(consumption, true, false);
            }
        }
    }

    /**
     * Same queuing pattern as submitIssueHoldsTask, but only Exceptions are caught here; an Error
     * escaping releaseHolds skips setTaskError.
     */
    public synchronized void submitReleaseHoldsTask(BearerUser user,
                                                    String remoteAddress,
                                                    LegalHold legalHold,
                                                    List<LegalHoldParticipation> custodianParticipations) {
        LOGGER.info("Submitting task to release holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        this.submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                releaseHolds(user, remoteAddress, legalHold, custodianParticipations);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error releasing holds", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorReleasingHolds", e));
            } finally {
                this.submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Queues one task that first reconciles participations and then catches up missing notice
     * events and triggers. If the reconciliation throws, the catch-up step is skipped and the
     * error is recorded.
     */
    public synchronized void submitUpdateLegalHoldParticipationsAndEventsTask(String remoteAddress,
                                                                              BearerUser user,
                                                                              LegalHold legalHold,
                                                                              Set<String> administratorIds,
                                                                              Set<String> custodianIds,
                                                                              List<String> changedDetails) {
        LOGGER.info("Submitting task to update participations for legal hold " + legalHold.getName());
        this.submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                updateLegalHoldParticipations(remoteAddress, user, legalHold, administratorIds, custodianIds, changedDetails);
                // Runs after updateLegalHoldParticipations has saved new participations, so the
                // custodians it reads from the DAO include those just added.
                triggerMissingLegalHoldEvents(user, legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error updating participations and events", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorUpdatingParticipationsAndEvents", e));
            } finally {
                this.submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Queues the release-notice disabling. disableReleaseNotice itself returns early unless the
     * hold is archived and not silent, in which case the task is simply marked done.
     */
    public synchronized void submitDisableReleaseNoticeTask(LegalHold legalHold) {
        LOGGER.info("Submitting task to disable release notices for legal hold " + legalHold.getName());
        this.submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                disableReleaseNotice(legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error disabling notices", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorDisablingNotices", e));
            } finally {
                this.submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * The request is captured by the lambda and used later on the pool thread when datasets are
     * deleted.
     */
    public synchronized void submitDeleteLegalHoldTask(HttpServletRequest request, LegalHold legalHold) {
        LOGGER.info("Submitting task to delete legal hold " + legalHold.getName());
        this.submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                deleteLegalHold(request, legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error deleting legal hold", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorDeletingLegalHold", e));
            } finally {
                this.submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Sends hold notices to each custodian, or silently records the hold, and then fires webhooks,
     * scheduled events, job triggers, audit and admin email for those actually issued. It finally
     * reports consumption. Holds that are not ACTIVE are left untouched, and the caller still
     * marks the task done.
     */
    private void issueHolds(BearerUser user,
                            String remoteAddr,
                            LegalHold legalHold,
                            List<LegalHoldParticipation> custodianParticipations) {
        if (legalHold.getState() != LegalHoldState.ACTIVE) {
            return;
        }
        LOGGER.info("Issuing holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.ISSUING_HOLDS);
        // Silent only when getSilent returns Boolean.TRUE; a null value counts as not silent.
        boolean silent = legalHold.getSilent() == Boolean.TRUE;

        // Stays null for silent holds, which is fine because only the non-silent branch below
        // reads it.
        List<Notice> holdAndSurveyNotices = null;
        if (!silent) {
            holdAndSurveyNotices = new ArrayList<>();
            holdAndSurveyNotices.add(this.schedulerApplication.getNoticeResource().getNotice(
                    legalHold.getHoldNoticeConfiguration().getNoticeId()));
            // Survey notices go out together with the hold notice only for the ON_HOLD trigger.
            // For ON_HOLD_RESPONSE they are created later by triggerMissingLegalHoldEvents once
            // the custodian has responded.
            if (legalHold.getSurveyNoticesTrigger() == SurveyNoticesTrigger.ON_HOLD) {
                holdAndSurveyNotices.addAll(this.schedulerApplication.getNoticeUtils()
                        .getEnabledSurveyNotices(legalHold));
            }
        }

        // Progress weights: one unit per custodian, one per trigger configuration and eight for
        // the follow-up steps. For 100 custodians and 3 configurations the total is 111; after the
        // loop progress is 100, shown as 10000 / 111 = 90 percent, and the final addition brings
        // it to 111, or 100 percent.
        int participationsWeight = custodianParticipations.size();
        int jobsWeight = 0;
        int othersWeight = (10 - 2);
        if (legalHold.getTriggerConfigurations() != null) {
            jobsWeight = legalHold.getTriggerConfigurations().size();
        }
        int total = participationsWeight + jobsWeight + othersWeight;
        int progress = 0;
        List<LegalHoldParticipation> custodiansIssuedHold = new ArrayList<>();
        // Each custodian is attempted independently. A false result only leaves that custodian out
        // of the follow-up steps, it does not stop the loop.
        for (int i = 0; i < custodianParticipations.size(); i++) {
            LegalHoldParticipation custodianParticipation = custodianParticipations.get(i);
            boolean holdIssued;
            if (!silent) {
                holdIssued = this.schedulerApplication.getLegalHoldUtils()
                        .issueHold(user, custodianParticipation, holdAndSurveyNotices);
            } else {
                holdIssued = this.schedulerApplication.getLegalHoldUtils()
                        .issueSilentHold(custodianParticipation);
            }
            if (holdIssued) {
                custodiansIssuedHold.add(custodianParticipation);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }
        // Covers the custodians after the last multiple of 64, which the in-loop update does not
        // report.
        updatePercentageProgress(legalHold, progress, total);

        int holdsIssueCount = custodiansIssuedHold.size();
        // Webhooks, triggers, policies, audit and email run only when at least one hold was
        // issued; with zero successes the method goes straight to the final progress and
        // consumption steps.
        if (holdsIssueCount > 0) {
            LegalHoldParticipations custodiansParticipations =
                    new LegalHoldParticipations(custodiansIssuedHold);
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD, custodiansParticipations, user.getName());
            this.schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(
                    LegalHoldEvent.CUSTODIANS_ISSUED_HOLD, legalHold, custodiansIssuedHold);

            // Matter-level jobs fire once with the whole issued list. The loop below then fires
            // custodian-level jobs once per custodian, each with a single-element list.
            this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(
                    legalHold, JobTriggerType.ON_MATTER_CUSTODIANS_HOLD, custodiansIssuedHold, null, null, null);

            for (LegalHoldParticipation participation : custodiansIssuedHold) {
                this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(
                        legalHold, JobTriggerType.ON_CUSTODIAN_HOLD, Collections.singletonList(participation),
                        null, null, null);
            }

            this.schedulerApplication.getLegalHoldResource().updateLegalHoldImplicitPolicies(legalHold.getId());
            this.schedulerApplication.getLegalHoldResource().trackSilentLegalHoldCustodiansUtilization(legalHold, custodiansParticipations, user.getName());

            // The audit event carries a fresh random ID, the hold ID as its subject, the current
            // UTC time and the issued count in its text.
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    legalHold.getId(),
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD,
                    iu.getFormattedString("LegalHoldResource.AuditLog.HoldIssued", holdsIssueCount),
                    remoteAddr));

            this.schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold,
                    EmailType.HOLD_ISSUED, iu.getNumeralFormattedString(
                            "LegalHoldResource.HoldIssuedEmailDescription", holdsIssueCount, legalHold.getName()));
        }

        // Jumps the counter by the trigger and follow-up weights so the bar reaches 100 percent
        // whether or not the follow-up steps ran.
        progress += jobsWeight + othersWeight;
        updatePercentageProgress(legalHold, progress, total);

        // Consumption is reported for every participation passed in, not only those in
        // custodiansIssuedHold, under the ADDED_TO_HOLD subtype.
        this.trackCustodiansConsumption(custodianParticipations, ConsumptionSubType.ADDED_TO_HOLD);
    }

    /**
     * Mirrors issueHolds for releases, sending the release notice or recording a silent release
     * for each custodian. Released holds and active holds are both accepted, so custodians can be
     * removed from an active hold as well as released with the matter.
     */
    private void releaseHolds(BearerUser user,
                              String remoteAddr,
                              LegalHold legalHold,
                              List<LegalHoldParticipation> custodianParticipations) {
        if (legalHold.getState() != LegalHoldState.ACTIVE && legalHold.getState() != LegalHoldState.RELEASED) {
            return;
        }
        // With no custodians there is nothing to release individually. Only the matter-release job
        // trigger is handled, and the method returns before the task state or progress changes.
        if (custodianParticipations.size() == 0) {
            this.schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(
                    legalHold, JobTriggerType.ON_MATTER_RELEASE);
            return;
        }
        LOGGER.info("Releasing holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.RELEASING_HOLDS);

        boolean silent = legalHold.getSilent() == Boolean.TRUE;
        // Only non-silent holds need the release notice; silent releases pass no notice at all.
        Notice releaseNotice = null;
        if (!silent) {
            releaseNotice = this.schedulerApplication.getNoticeResource()
                    .getNotice(legalHold.getReleaseNoticeConfiguration().getNoticeId());
        }

        // Same weighting as issueHolds: one unit per custodian, one per trigger configuration,
        // plus eight. For 20 custodians and no configurations the total is 28, so the bar shows 71
        // percent after the loop and 100 at the end.
        int participationsWeight = custodianParticipations.size();
        int collectionsWeight = 0;
        int othersWeight = (10 - 2);
        if (legalHold.getTriggerConfigurations() != null) {
            collectionsWeight = legalHold.getTriggerConfigurations().size();
        }
        int total = participationsWeight + collectionsWeight + othersWeight;
        int progress = 0;
        List<LegalHoldParticipation> custodiansReleased = new ArrayList<>();
        for (int i = 0; i < custodianParticipations.size(); i++) {
            LegalHoldParticipation custodianParticipation = custodianParticipations.get(i);
            boolean releaseIssued;
            if (!silent) {
                releaseIssued = this.schedulerApplication.getLegalHoldUtils()
                        .issueRelease(user, custodianParticipation, releaseNotice);
            } else {
                releaseIssued = this.schedulerApplication.getLegalHoldUtils()
                        .issueSilentRelease(custodianParticipation);
            }
            if (releaseIssued) {
                custodiansReleased.add(custodianParticipation);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }
        updatePercentageProgress(legalHold, progress, total);

        int holdsReleasedCount = custodiansReleased.size();
        // Follow-up work only runs for custodians whose release succeeded; failed ones are not
        // reported or triggered.
        if (custodiansReleased.size() > 0) {
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_RELEASED,
                    new LegalHoldParticipations(custodiansReleased),
                    user.getName());
            // Implicit policies are recomputed before jobs are triggered, so triggered work sees
            // the hold's policies without the released custodians.
            this.schedulerApplication.getLegalHoldResource().updateLegalHoldImplicitPolicies(legalHold.getId());

            this.schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(
                    LegalHoldEvent.CUSTODIANS_ISSUED_RELEASE, legalHold, custodiansReleased);

            this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(
                    legalHold, JobTriggerType.ON_MATTER_CUSTODIANS_RELEASE, custodiansReleased, null, null, null);

            // As with holds, each released custodian gets its own ON_CUSTODIAN_RELEASE trigger
            // call with a single-element list.
            for (LegalHoldParticipation participation : custodiansReleased) {
                this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(
                        legalHold, JobTriggerType.ON_CUSTODIAN_RELEASE, Collections.singletonList(participation),
                        null, null, null);
            }
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    legalHold.getId(),
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_RELEASED,
                    iu.getFormattedString("LegalHoldResource.AuditLog.ReleaseIssued", holdsReleasedCount),
                    remoteAddr));

            this.schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold,
                    EmailType.LEGAL_HOLD_RELEASED, iu.getNumeralFormattedString(
                            "LegalHoldResource.HoldReleasedEmailDescription", holdsReleasedCount, legalHold.getName()));
        }

        // The matter release trigger fires for a released matter, whether or not any custodian
        // release succeeded.
        if (legalHold.getState() == LegalHoldState.RELEASED) {
            this.schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(
                    legalHold, JobTriggerType.ON_MATTER_RELEASE);
        }

        // Final jump to the full total, so the bar ends at 100 percent even when the block above
        // was skipped.
        progress += collectionsWeight + othersWeight;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Reconciles the hold's custodians and administrators with the given ID sets and appends a
     * line to changedDetails for each kind of change. It issues holds to added custodians and
     * releases and purges removed ones, persists the hold, and writes one audit event. A null set
     * leaves that role untouched, while an empty set removes every participant of that role.
     */
    private void updateLegalHoldParticipations(String remoteAddress,
                                               BearerUser user,
                                               LegalHold legalHold,
                                               Set<String> administratorIds,
                                               Set<String> custodianIds,
                                               List<String> changedDetails) {
        LOGGER.info("Updating participations for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_PARTICIPATIONS);
        // Captured before this method appends its own lines, so it tells whether the caller
        // reported changes to hold settings, not whether participants changed.
        boolean changedLegalHoldSettings = changedDetails.size() > 0;
        Map<String, LegalHoldParticipation> userIdToAdminParticipations = null;
        Map<String, LegalHoldParticipation> userIdToCustodianParticipations = null;
        if (administratorIds != null) {
            userIdToAdminParticipations = this.schedulerApplication.getSchedulerConfigurationDao()
                    .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR).stream()
                    .collect(Collectors.toMap(LegalHoldParticipation::getUserId, p -> p));
        }
        if (custodianIds != null) {
            userIdToCustodianParticipations = this.schedulerApplication.getSchedulerConfigurationDao()
                    .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN).stream()
                    .collect(Collectors.toMap(LegalHoldParticipation::getUserId, p -> p));
        }
        List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();
        List<LegalHoldParticipation> custodiansRemoved = new ArrayList<>();
        List<LegalHoldParticipation> custodiansAdded = new ArrayList<>();

        // The two passes split custodians into added ones, in the new set without a stored row,
        // and removed ones, stored but not in the new set. For stored {a, b} and requested {b, c},
        // c is added and a is removed; b is left alone.
        if (custodianIds != null) {
            for (String userId : custodianIds) {
                LegalHoldParticipation participationModel = userIdToCustodianParticipations.get(userId);
                if (participationModel == null) {
                    // New rows are only collected here. They are written in one batch with new
                    // administrators by addLegalHoldParticipations further down, after holds have
                    // been issued for them.
                    participationModel = new LegalHoldParticipation(legalHold.getId(), userId, LegalHoldRole.CUSTODIAN);
                    newLegalHoldParticipations.add(participationModel);
                    custodiansAdded.add(participationModel);
                }
            }
            for (LegalHoldParticipation custodianParticipation : userIdToCustodianParticipations.values()) {
                if (!custodianIds.contains(custodianParticipation.getUserId())) {
                    custodiansRemoved.add(custodianParticipation);
                }
            }
        }

        int custodiansAddedCount = custodiansAdded.size();
        if (custodiansAddedCount > 0) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.CustodiansAdded", custodiansAddedCount));
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED,
                    new LegalHoldParticipations(custodiansAdded),
                    user.getName());
            // Reuses issueHolds, which changes the task state and progress for the duration of
            // that call and reports ADDED_TO_HOLD consumption for these custodians.
            issueHolds(user, remoteAddress, legalHold, custodiansAdded);
        }
        int custodiansRemovedCount = custodiansRemoved.size();
        if (custodiansRemovedCount > 0) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.CustodiansRemoved",
                    custodiansRemovedCount));
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_REMOVED,
                    new LegalHoldParticipations(custodiansRemoved),
                    user.getName());
            // releaseHolds runs before the removed custodians' notice events and participation
            // rows are deleted below, so it still sees their existing data.
            releaseHolds(user, remoteAddress, legalHold, custodiansRemoved);
        }
        // Restores the task state that issueHolds and releaseHolds replaced with their own states.
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_PARTICIPATIONS);

        // Weights: 16 fixed units, 4 per removed custodian and 1 per stored administrator. With 2
        // removed custodians and 3 stored administrators the total is 27. Progress reaches 4 + 8 =
        // 12 after the purge, 15 after the administrator pass and 27 after the final 12, which is
        // 100 percent.
        int othersWeight = 16;
        int total = othersWeight + (custodiansRemovedCount * 4);
        if (administratorIds != null) {
            total += userIdToAdminParticipations.size();
        }
        int progress = 0;
        if (custodiansRemovedCount > 0) {
            // The hold's notice IDs are fetched once and reused for every removed custodian.
            Set<String> legalHoldNoticeIds = this.schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldNoticesIds(legalHold.getId());
            Set<String> removedCustodianUserIds = custodiansRemoved.stream()
                    .map(LegalHoldParticipation::getUserId)
                    .collect(Collectors.toSet());
            // Trigger configuration events referring to the removed custodians are removed or
            // updated before their participations disappear. This step earns the first 4 progress
            // units.
            this.schedulerApplication.getLegalHoldUtils().removeOrUpdateTriggerConfigurationEvents(
                    legalHold.getId(), removedCustodianUserIds);
            progress += 4;
            int i = 0;
            // For each removed custodian, comments are deleted before the notice events they
            // belong to. Then the custodian's participation row is deleted, so nothing stays
            // attached to a missing participant.
            for (String removedCustodianUserId : removedCustodianUserIds) {
                for (String noticeId : legalHoldNoticeIds) {
                    for (NoticeEvent noticeEvent : this.schedulerApplication.getSchedulerConfigurationDao()
                            .getUserNoticeEvents(noticeId, removedCustodianUserId)) {
                        this.schedulerApplication.getSchedulerConfigurationDao()
                                .deleteNoticeEventsComments(noticeEvent.getId());
                    }
                    this.schedulerApplication.getSchedulerConfigurationDao()
                            .deleteNoticeUsersNoticeEvents(noticeId, removedCustodianUserId);
                }
                this.schedulerApplication.getSchedulerConfigurationDao()
                        .deleteLegalHoldParticipation(legalHold.getId(), removedCustodianUserId, LegalHoldRole.CUSTODIAN);
                i++;
                progress += 4;
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }
        }
        updatePercentageProgress(legalHold, progress, total);

        int adminsAddedCount = 0;
        int adminsRemovedCount = 0;
        if (administratorIds != null) {
            // The hold's administrator list is replaced with the requested set here, and it is
            // persisted by updateLegalHold further down.
            legalHold.setAdministratorIds(administratorIds);
            for (String userId : administratorIds) {
                LegalHoldParticipation participationModel = userIdToAdminParticipations.get(userId);
                if (participationModel == null) {
                    participationModel = new LegalHoldParticipation(legalHold.getId(), userId,
                            LegalHoldRole.ADMINISTRATOR);
                    newLegalHoldParticipations.add(participationModel);
                    adminsAddedCount++;
                }
            }
            updatePercentageProgress(legalHold, progress, total);
            // Walks every stored administrator and adds one progress unit for each, matching the
            // weight added to total earlier. Only those absent from the requested set are deleted.
            for (String userId : userIdToAdminParticipations.keySet()) {
                if (!administratorIds.contains(userId)) {
                    this.schedulerApplication.getSchedulerConfigurationDao()
                            .deleteLegalHoldParticipation(legalHold.getId(), userId, LegalHoldRole.ADMINISTRATOR);
                    adminsRemovedCount++;
                }
                progress++;
            }
            updatePercentageProgress(legalHold, progress, total);
            if (adminsAddedCount > 0) {
                changedDetails.add(iu.getFormattedString(
                        "LegalHoldResource.Details.AdministratorsAdded", adminsAddedCount));
            }
            if (adminsRemovedCount > 0) {
                changedDetails.add(iu.getFormattedString(
                        "LegalHoldResource.Details.AdministratorsRemoved", adminsRemovedCount));
            }
        }
        this.schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

        // Adds the 12 fixed units not already spent on trigger configuration cleanup.
        progress += othersWeight - 4;
        updatePercentageProgress(legalHold, progress, total);
        long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
        // Last-changed date and user are stamped only when the caller reported setting changes;
        // participant changes alone leave them as they were.
        if (changedLegalHoldSettings) {
            legalHold.setLastChangedDate(lastChangedDate);
            legalHold.setLastChangedBy(user.getName());
            legalHold.setLastChangedByUserId(user.getId());
        }
        // Persists the hold even when nothing changed, which also stores the updated administrator
        // list and task state.
        this.schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

        // A participation-only change is audited as LEGAL_HOLD_PARTICIPATION_CHANGED. Once
        // settings also changed, the same joined details are audited as LEGAL_HOLD_MODIFIED.
        if (!changedLegalHoldSettings && (custodiansAddedCount > 0 || custodiansRemovedCount > 0 ||
                adminsAddedCount > 0 || adminsRemovedCount > 0)) {
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    legalHold.getId(),
                    lastChangedDate,
                    user.getName(),
                    EventType.Type.LEGAL_HOLD_PARTICIPATION_CHANGED,
                    String.join("\n", changedDetails),
                    remoteAddress));
        } else {
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UidUtils.getRandom(),
                    legalHold.getId(),
                    lastChangedDate,
                    user.getName(),
                    EventType.Type.LEGAL_HOLD_MODIFIED,
                    String.join("\n", changedDetails),
                    remoteAddress));
        }

        // Reset cache for Users, so that participations update properly
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
    }

    /**
     * Creates notice events that are missing for custodians currently on hold and triggers the custodian
     * hold and response jobs that have not run since each custodian's hold was issued.
     */
    private void triggerMissingLegalHoldEvents(BearerUser user, LegalHold legalHold) {
        // Only active holds get catch-up work; for other states the task completes without
        // progress changes.
        if (legalHold.getState() != LegalHoldState.ACTIVE) {
            return;
        }
        LOGGER.info("Updating notice and collection events for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_EVENTS);
        // Only custodians currently in the ON_HOLD state are considered, so released custodians
        // get no new notice events or jobs.
        List<LegalHoldParticipation> custodiansOnHold =
                this.schedulerApplication.getSchedulerConfigurationDao()
                        .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
                        .stream()
                        .filter(participation -> participation.getCustodianState() == CustodianState.ON_HOLD)
                        .collect(Collectors.toList());

        boolean hasTriggerConfigurations = legalHold.getTriggerConfigurations() != null &&
                legalHold.getTriggerConfigurations().size() > 0;
        int participationsWeight = custodiansOnHold.size();
        int triggersWeight = 0;
        if (hasTriggerConfigurations) {
            // Each trigger configuration costs one unit per custodian on hold, plus 2 for the end.
            // For 10 custodians and 2 configurations the total is 10 + (2 * 10 + 2) = 32. Notices
            // bring progress to 10, each configuration adds 10 to reach 30, and the final 2 reach
            // 32.
            triggersWeight = legalHold.getTriggerConfigurations().size() * participationsWeight + 2;
        }
        int total = participationsWeight + triggersWeight;
        int progress = 0;
        updatePercentageProgress(legalHold, progress, total);

        List<Notice> holdAndSurveyNotices = new ArrayList<>();
        // Silent holds skip notice events entirely and leave holdAndSurveyNotices empty, which
        // also means the ON_CUSTODIAN_RESPONSE case below finds no notices to check.
        if (legalHold.getSilent() != Boolean.TRUE) {
            Notice holdNotice = this.schedulerApplication.getNoticeResource()
                    .getNotice(legalHold.getHoldNoticeConfiguration().getNoticeId());
            List<Notice> surveyNotices = this.schedulerApplication.getNoticeUtils().getEnabledSurveyNotices(legalHold);
            holdAndSurveyNotices.add(holdNotice);
            holdAndSurveyNotices.addAll(surveyNotices);

            SurveyNoticesTrigger surveyNoticesTrigger = legalHold.getSurveyNoticesTrigger();
            for (int i = 0; i < custodiansOnHold.size(); i++) {
                LegalHoldParticipation custodianParticipation = custodiansOnHold.get(i);
                String userId = custodianParticipation.getUserId();
                List<NoticeEvent> holdNoticeEvents = this.schedulerApplication.getSchedulerConfigurationDao()
                                .getUserNoticeEvents(holdNotice.getId(), userId);
                // The existing events are passed along, so buildNoticeEvent can work from the
                // custodian's current history for this notice.
                if (missingNoticeEvent(custodianParticipation, holdNoticeEvents)) {
                    this.schedulerApplication.getNoticeUtils().buildNoticeEvent(user, holdNotice, userId, holdNoticeEvents);
                }
                // Only the first event returned for the hold notice is checked for a response.
                boolean submittedHoldResponse = holdNoticeEvents.size() > 0 &&
                        holdNoticeEvents.get(0).getLastRespondedDate() != null;

                // ON_HOLD always sends surveys; ON_HOLD_RESPONSE sends them only once the
                // custodian has responded to the hold notice. Any other trigger value sends none.
                boolean sendSurveys = surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD ||
                        (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD_RESPONSE && submittedHoldResponse);
                if (sendSurveys) {
                    for (Notice notice : surveyNotices) {
                        List<NoticeEvent> noticeEvents = this.schedulerApplication.getSchedulerConfigurationDao()
                                .getUserNoticeEvents(notice.getId(), userId);
                        if (missingNoticeEvent(custodianParticipation, noticeEvents)) {
                            this.schedulerApplication.getNoticeUtils().buildNoticeEvent(user, notice, userId,
                                    noticeEvents);
                        }
                    }
                }
                progress++;
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }
        }
        if (!hasTriggerConfigurations) {
            updatePercentageProgress(legalHold, progress, total);
            return;
        }

        int i = 0;
        // Disabled configurations, including those with a null enabled flag, skip all work but
        // still add their full per-custodian weight to progress.
        for (TriggerConfiguration configuration : legalHold.getTriggerConfigurations().values()) {
            if (configuration.getEnabled() != Boolean.TRUE) {
                progress += participationsWeight;
                continue;
            }
            List<TriggerConfigurationEvent> triggerConfigurationEvents =
                    this.schedulerApplication.getSchedulerConfigurationDao()
                            .getTriggerConfigurationTriggerConfigurationEvents(configuration.getId());

            Set<LegalHoldParticipation> custodiansToIssueHold = new HashSet<>();
            for (LegalHoldParticipation custodianParticipation : custodiansOnHold) {
                List<TriggerConfigurationEvent> userTriggerConfigurationEvents = new ArrayList<>();
                for (TriggerConfigurationEvent event : triggerConfigurationEvents) {
                    // Picks this custodian's events for the configuration by checking each event's
                    // user ID list.
                    if (event.getUserIds().contains(custodianParticipation.getUserId())) {
                        userTriggerConfigurationEvents.add(event);
                    }
                }

                // A custodian qualifies when every matching event fired before the current hold
                // was issued. allMatch is true for an empty stream, so a custodian never triggered
                // by this configuration always qualifies.
                if (userTriggerConfigurationEvents.stream().allMatch(
                        event -> event.getTriggeredDate() < custodianParticipation.getHoldIssuedDate())) {
                    // Only the two custodian trigger types are acted on here; other trigger types
                    // add progress and nothing else.
                    switch (configuration.getTrigger()) {
                        case ON_CUSTODIAN_HOLD:
                            // Qualifying custodians are gathered in a set and triggered together
                            // in one call after the loop, rather than one call each.
                            custodiansToIssueHold.add(custodianParticipation);
                            break;
                        case ON_CUSTODIAN_RESPONSE:
                            // A response job fires for each hold or survey notice whose first
                            // event shows a response later than the hold issue date. Responses
                            // given before the current hold are ignored.
                            for (Notice notice : holdAndSurveyNotices) {
                                List<NoticeEvent> noticeEvents =
                                        this.schedulerApplication.getSchedulerConfigurationDao()
                                                .getUserNoticeEvents(notice.getId(), custodianParticipation.getUserId());
                                if (noticeEvents.size() == 0) {
                                    continue;
                                }
                                NoticeEvent noticeEvent = noticeEvents.get(0);
                                if (noticeEvent.getLastRespondedDate() != null &&
                                        noticeEvent.getLastRespondedDate() > custodianParticipation.getHoldIssuedDate()) {
                                    this.schedulerApplication.getLegalHoldUtils().handleCustodianTriggerConfiguration(
                                            legalHold, JobTriggerType.ON_CUSTODIAN_RESPONSE, null,
                                            notice, noticeEvent, noticeEvent.getSurveyFormValues());
                                }
                            }
                            break;
                    }
                }
                // The counter is not reset between configurations, so the every-64 progress update
                // spans the whole nested loop.
                i++;
                progress++;
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }
            if (custodiansToIssueHold.size() > 0) {
                this.schedulerApplication.getLegalHoldUtils().
                        handleCustodianTriggerConfiguration(legalHold, JobTriggerType.ON_CUSTODIAN_HOLD,
                                new ArrayList<>(custodiansToIssueHold), null, null, null);
            }
        }
        // Accounts for the 2 units reserved when trigger configurations exist.
        progress += 2;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Returns without work unless the hold is ARCHIVED and not silent; a null silent flag counts
     * as not silent.
     */
    private void disableReleaseNotice(LegalHold legalHold) {
        if (legalHold.getState() != LegalHoldState.ARCHIVED || legalHold.getSilent() == Boolean.TRUE) {
            return;
        }
        LOGGER.info("Disabling Release notices for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.DISABLING_NOTICES);
        NoticeConfiguration releaseNoticeConfiguration = legalHold.getReleaseNoticeConfiguration();
        List<Notice> noticesToDisable = new ArrayList<>();
        noticesToDisable.add(this.schedulerApplication.getNoticeResource()
                .getNotice(releaseNoticeConfiguration.getNoticeId()));
        // The reminder and escalation notices returned for the release notice are disabled along
        // with it.
        noticesToDisable.addAll(this.schedulerApplication.getNoticeUtils().getReminderAndEscalateNotices(noticesToDisable));

        List<NoticeEvent> noticeEventsToDisable = new ArrayList<>();
        for (Notice notice : noticesToDisable) {
            noticeEventsToDisable.addAll(this.schedulerApplication.getSchedulerConfigurationDao()
                    .getNoticeNoticeEvents(notice.getId()));
        }

        // Progress is per notice event. With no events the total is 0, and
        // updatePercentageProgress reports 0 percent instead of dividing by zero.
        int total = noticeEventsToDisable.size();
        int progress = 0;
        for (int i = 0; i < noticeEventsToDisable.size(); i++) {
            NoticeEvent noticeEvent = noticeEventsToDisable.get(i);
            // Events already set to false are skipped to avoid a write; null and true are both
            // switched off and saved.
            if (noticeEvent.getEnabled() != Boolean.FALSE) {
                noticeEvent.setEnabled(false);
                this.schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }

        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Deletes the hold's notices, their events, comments and linked datasets, then its
     * participations, notice links and the hold row. Progress is reported on a fixed total of 16
     * in steps of 4, 8 and 4.
     */
    private void deleteLegalHold(HttpServletRequest request, LegalHold legalHold) {
        LOGGER.info("Deleting all objects for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.DELETING);
        int total = 16;
        int progress = 0;
        updatePercentageProgress(legalHold, progress, total);

        String legalHoldId = legalHold.getId();
        progress += 4;
        updatePercentageProgress(legalHold, progress, total);

        // removeIf is called on the collection that getNotices returns. The predicate does the
        // deleting as a side effect and returns true only for notices of this hold whose cleanup
        // completed.
        this.schedulerApplication.getNoticeResource().getNotices().removeIf(notice -> {
            if (legalHoldId.equals(notice.getLegalHoldId())) {
                Set<String> noticeEventIds = this.schedulerApplication.getSchedulerConfigurationDao()
                        .getNoticeNoticeEventIds(notice.getId());
                for (Dataset dataset : this.schedulerApplication.getDatasetResource().getDatasets()) {
                    // Only datasets not yet deleted and linked to one of this notice's events are
                    // removed.
                    if (!dataset.isDeleted() && dataset.getNoticeEventId() != null &&
                            noticeEventIds.contains(dataset.getNoticeEventId())) {
                        // Deletion runs as a LegalHoldBearerUser using the original request.
                        Response response = this.schedulerApplication.getDatasetResource().deleteDataset(
                                new LegalHoldBearerUser(), dataset.getId(), request, true);
                        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                            // A non-OK response stops cleanup for this notice only. Its events,
                            // comments and the notice itself stay, datasets deleted before the
                            // failure remain deleted, and the steps after removeIf still run.
                            return false;
                        }
                    }
                }
                // Comments are deleted per event before the notice's events are deleted.
                for (String noticeEventId : noticeEventIds) {
                    this.schedulerApplication.getSchedulerConfigurationDao().deleteNoticeEventsComments(noticeEventId);
                }
                this.schedulerApplication.getSchedulerConfigurationDao().deleteNoticesNoticeEvents(notice.getId());
                return true;
            }
            return false;
        });
        progress += 8;
        updatePercentageProgress(legalHold, progress, total);
        // Participations and notice links are deleted before the hold row itself.
        this.schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldParticipations(legalHoldId);
        this.schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldNotices(legalHoldId);
        this.schedulerApplication.getSchedulerConfigurationDao().deleteLegalHold(legalHoldId);

        progress += 4;
        updatePercentageProgress(legalHold, progress, total);

        // Reset cache for Users, so that participations update properly
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
    }

    /**
     * An event counts as missing when the custodian has none for the notice. It also counts as
     * missing when the first one is not enabled and has had no response since the current hold was
     * issued. With the hold issued at 200 and a disabled event last answered at 150, it is
     * missing; answered at 250, it is not.
     */
    private boolean missingNoticeEvent(LegalHoldParticipation custodianParticipation,
                                       List<NoticeEvent> noticeEvents) {
        if (noticeEvents.size() == 0) {
            return true;
        }
        NoticeEvent noticeEvent = noticeEvents.get(0);
        // Enabled means getEnabled returns Boolean.TRUE; a null flag counts as not enabled.
        return noticeEvent.getEnabled() != Boolean.TRUE &&
                (noticeEvent.getLastRespondedDate() == null ||
                        noticeEvent.getLastRespondedDate() < custodianParticipation.getHoldIssuedDate());
    }

    /**
     * Integer percentage truncated toward zero, with a zero total giving 0. For 5 of 7 the result
     * is 500 / 7 = 71. Every call persists the hold and clears caches through resetLegalHoldCache.
     */
    private void updatePercentageProgress(LegalHold legalHold, int progress, int total) {
        legalHold.setTaskPercentProgress(total > 0 ? progress * 100 / total : 0);
        resetLegalHoldCache(legalHold);
    }

    /**
     * Writes the hold, including task state and percentage, through the DAO. It then drops the
     * cached hold list and this hold's cached hold and notice responses, so the next reads rebuild
     * them from stored data.
     */
    private void resetLegalHoldCache(LegalHold legalHold) {
        this.schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHold.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHold.getId());
    }
}
