/*
 * Reopens, closes or deletes a Purview eDiscovery case, picking the branch from manageCaseAction
 * and the case status read from the {purview_case_status} parameter, all inside the work passed to
 * runStartTriggeredThread. Closing, which DELETE also goes through first, asks the REST client to
 * close the case, retrying a few times, and then polls until the case reaches CLOSED or
 * CLOSED_WITH_ERROR or the timeout runs out. Deleting removes the case's hold policies, waits for
 * them to disappear, and then deletes the case. Each branch records its result as a built-in
 * parameter: reopened, status, closed or deleted.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCase;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCaseStatus;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryHoldPolicy;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryHoldPolicyStatus;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.purview.ManageCaseAction;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Inherits the REST client, timing fields, progress fields and logging helpers it uses from
 * PurviewManageCaseOperation.
 */
public class PurviewManageCaseOperationImplementation extends PurviewManageCaseOperation {

    // PENDING_DELETE is not included here since that has its own handling
    private static final Set<EDiscoveryCaseStatus> closedCaseStatuses = new HashSet<>(Arrays.asList(
            EDiscoveryCaseStatus.CLOSING,
            EDiscoveryCaseStatus.CLOSED,
            EDiscoveryCaseStatus.CLOSED_WITH_ERROR
    ));

    /**
     * Each REST or sleep failure that is not caught below ends the work passed to
     * runStartTriggeredThread, and later steps are skipped.
     */
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();
            // pollingTimeout is later multiplied by 60 000 ms, so it counts minutes here; a
            // configured 10 becomes 30.
            pollingTimeout = Math.max(30, pollingTimeout);

            EDiscoveryCaseStatus purviewCaseStatus = EDiscoveryCaseStatus.forValue(
                    executionContext.evalParameters("{purview_case_status}", this)
            );

            // An unrecognised status becomes UNKNOWN, which is neither ACTIVE nor closed, so
            // REOPEN still calls reopenCase and CLOSE or DELETE still attempt the close.
            if (purviewCaseStatus == null) {
                purviewCaseStatus = EDiscoveryCaseStatus.UNKNOWN;
            }

            // Starts true so that REOPEN and already closed cases leave DELETE free to proceed;
            // only the close timeout sets it false.
            boolean caseClosed = true;
            addExecutionLog(iu.getFormattedString("PurviewManageCaseOperation.Log.ManageCaseAction", manageCaseAction.toLocalizedString()));

            if (manageCaseAction == ManageCaseAction.REOPEN) {
                if (purviewCaseStatus == EDiscoveryCaseStatus.ACTIVE) {
                    addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.CaseAlreadyOpen"));
                } else {
                    stageName = iu.getString("PurviewManageCaseOperation.Stage.ReopeningCase");
                    purviewRestClient.reopenCase(purviewCaseId);
                    addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.Reopened"));
                }
                // Set to true even when the case was already active and no reopen call was made.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter("{purview_case_reopened}", String.valueOf(true))
                ));

            } else if (manageCaseAction == ManageCaseAction.CLOSE || manageCaseAction == ManageCaseAction.DELETE) {
                // When deleting a case, it is handled whether it is open or closed (or already pending delete).

                if (purviewCaseStatus != EDiscoveryCaseStatus.PENDING_DELETE && !closedCaseStatuses.contains(purviewCaseStatus)) {
                    stageName = iu.getString("PurviewManageCaseOperation.Stage.ClosingCase");

                    // Gives at most four closeCase calls: attempts 1 to 3 retry on a message
                    // containing "failed", and the fourth such failure falls through to the other
                    // checks.
                    int closeAttempts = 0;
                    while (true) {
                        try {
                            closeAttempts++;
                            purviewRestClient.closeCase(purviewCaseId);
                            break;
                        } catch (IOException e) {
                            if (closeAttempts <= 3 && e.getMessage() != null && e.getMessage().contains("failed")) {
                                // Retry a few times on a generic failure
                                Thread.sleep(operationPollingDelay * 1000L);
                                continue;
                            } else if (e.getMessage() != null && e.getMessage().contains("already closed or getting deleted")) {
                                // The case is already closed or being deleted; carry on
                            } else {
                                // Otherwise we don't know how to handle this; raise the issue
                                throw e;
                            }
                        }
                        // Reached only by the "already closed or getting deleted" case, which is
                        // treated as a successful close request.
                        break;
                    }

                    // The fixed one-minute wait comes before the timeout clock starts, so the real
                    // wait can be a minute longer than pollingTimeout.
                    Thread.sleep(60 * 1000L); // Wait a minute before checking the status

                    // Example: pollingTimeout 30 gives a deadline 1 800 000 ms after the first
                    // wait.
                    long caseCloseTimeoutEpochMillis = System.currentTimeMillis() + (pollingTimeout * 60 * 1000L);
                    do {
                        // The deadline is checked before each sleep, so every pass sleeps and
                        // polls at least once.
                        if (System.currentTimeMillis() > caseCloseTimeoutEpochMillis) {
                            addWarning(iu.getFormattedString("PurviewManageCaseOperation.Warning.TimedOutClosingCase", pollingTimeout));
                            caseClosed = false;
                            break;
                        }

                        Thread.sleep(operationPollingDelay * 1000L);

                        EDiscoveryCase purviewCase = purviewRestClient.getCaseForId(purviewCaseId);
                        // The polled status replaces the original one, so the
                        // {purview_case_status} published below reflects the last poll.
                        purviewCaseStatus = purviewCase.getStatus();

                        // Keep waiting while the case is actively being closed or while it doesn't meet the terminal state for being closed
                    } while (purviewCaseStatus == EDiscoveryCaseStatus.CLOSING || !closedCaseStatuses.contains(purviewCaseStatus));

                    // Stays silent on timeout because the warning above already reported it.
                    if (caseClosed) {
                        addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.ClosedCase"));
                    }

                } else if (manageCaseAction == ManageCaseAction.CLOSE) {
                    addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.CaseAlreadyClosed"));
                }

                // Published for CLOSE and DELETE in every sub-branch, including when the case was
                // already closed and no calls were made.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter("{purview_case_status}", purviewCaseStatus.getValue())
                ));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter("{purview_case_closed}", String.valueOf(caseClosed))
                ));
            }

            // DELETE first passes through the close branch above, and only goes on when the case
            // has either been closed or was already closed or pending delete.
            if (manageCaseAction == ManageCaseAction.DELETE && caseClosed) {
                // A case already pending delete is not deleted again, but {purview_case_deleted}
                // is still set to true below.
                if (purviewCaseStatus == EDiscoveryCaseStatus.PENDING_DELETE) {
                    addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.CasePendingDelete"));
                } else {
                    // Before deleting the case, delete all of the hold policies attached to the case and wait for
                    // them to finish deleting.
                    percentageComplete = 0.4;
                    // Runs only when the close branch finished with caseClosed still true; a close
                    // timeout skips deletion entirely and leaves {purview_case_deleted} unset.
                    List<EDiscoveryHoldPolicy> holdPolicies = purviewRestClient.getHoldPolicies(purviewCaseId);
                    addExecutionLog(iu.getNumeralString("PurviewManageCaseOperation.Log.FoundHoldPolicies", holdPolicies.size()));
                    if (!holdPolicies.isEmpty()) {
                        stageName = iu.getString("PurviewManageCaseOperation.Stage.DeletingHoldPolicies");
                        // Only IDs whose delete request succeeded are tracked for completion; a
                        // request that throws is counted as failed straight away.
                        Set<String> holdPolicyIdsPendingDelete = new HashSet<>();
                        int holdPoliciesDeletedCount = 0;
                        int holdPoliciesFailedToDeleteCount = 0;

                        for (EDiscoveryHoldPolicy holdPolicy : holdPolicies) {
                            try {
                                purviewRestClient.deleteHoldPolicy(purviewCaseId, holdPolicy.getId());
                                // Counts accepted delete requests, not confirmed removals.
                                holdPoliciesDeletedCount++;
                                holdPolicyIdsPendingDelete.add(holdPolicy.getId());
                            } catch (Exception e) {
                                addWarning(iu.getFormattedString("PurviewManageCaseOperation.Warning.CouldNotDeleteHoldPolicy", ExceptionUtils.getExceptionPrintableMessage(e)));
                                holdPoliciesFailedToDeleteCount++;
                            }
                        }

                        stageName = iu.getString("PurviewManageCaseOperation.Stage.WaitingForHoldPoliciesDelete");
                        percentageComplete = 0.6;

                        // Wait up to the polling timeout, moving on sooner once no deleted hold policies remain pending
                        long holdPolicyDeleteTimeoutEpochMillis = System.currentTimeMillis() + (pollingTimeout * 60 * 1000L);
                        // Ends when every tracked policy has either vanished from the listing or
                        // reported ERROR, or when the deadline passes.
                        while (!holdPolicyIdsPendingDelete.isEmpty()) {
                            if (System.currentTimeMillis() > holdPolicyDeleteTimeoutEpochMillis) {
                                addWarning(iu.getFormattedString("PurviewManageCaseOperation.Warning.TimedOutDeletingHoldPolicies", pollingTimeout));
                                // Policies still pending at the deadline are added to the failed
                                // count, though they were already counted as deleted when
                                // requested.
                                holdPoliciesFailedToDeleteCount += holdPolicyIdsPendingDelete.size();
                                break;
                            }

                            Thread.sleep(operationPollingDelay * 1000L);

                            // Rebuilt on every poll from the policies that are still listed and
                            // not in ERROR.
                            Set<String> holdPolicyIds = new HashSet<>();
                            for (EDiscoveryHoldPolicy holdPolicy : purviewRestClient.getHoldPolicies(purviewCaseId)) {
                                if (holdPolicy.getStatus() == EDiscoveryHoldPolicyStatus.ERROR) {
                                    // remove returns true only for a tracked ID, so each errored
                                    // policy from this run is warned about once; untracked errored
                                    // policies are ignored.
                                    if (holdPolicyIdsPendingDelete.remove(holdPolicy.getId())) {
                                        String errors = String.join("\n", holdPolicy.getErrors());
                                        addWarning(iu.getFormattedString("PurviewManageCaseOperation.Warning.ErrorDeletingHoldPolicy", holdPolicy.getDisplayName(), holdPolicy.getId(), errors));
                                    }
                                } else {
                                    holdPolicyIds.add(holdPolicy.getId());
                                }
                            }
                            // Any tracked ID missing from the fresh listing counts as deleted;
                            // e.g. pending {a,b,c} with a in ERROR and b still listed leaves {b}.
                            holdPolicyIdsPendingDelete.retainAll(holdPolicyIds);
                        }

                        if (holdPoliciesDeletedCount > 0) {
                            addExecutionLog(iu.getNumeralString("PurviewManageCaseOperation.Log.DeletedHoldPolicies", holdPoliciesDeletedCount));
                        }

                        if (holdPoliciesFailedToDeleteCount > 0) {
                            addExecutionLog(iu.getNumeralString("PurviewManageCaseOperation.Log.FailedToDeleteHoldPolicies", holdPoliciesFailedToDeleteCount));
                        }
                    }

                    stageName = iu.getString("PurviewManageCaseOperation.Stage.DeletingCase");
                    percentageComplete = 0.8;
                    // The case delete is sent even if some hold policies failed or timed out.
                    purviewRestClient.deleteCase(purviewCaseId);
                    addExecutionLog(iu.getString("PurviewManageCaseOperation.Log.DeletedCase"));
                }

                // Set after either the delete call or the pending-delete shortcut.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(
                        new StaticParameter("{purview_case_deleted}", String.valueOf(true))
                ));
            }
        });
    }
}
