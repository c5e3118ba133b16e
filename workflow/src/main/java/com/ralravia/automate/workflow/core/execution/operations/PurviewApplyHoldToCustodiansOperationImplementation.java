/*
 * Runs the custodian hold on a background thread. It turns the chosen input into custodian ids
 * that exist in the Purview case, submits one hold request, publishes the returned job id as a
 * built-in parameter and can wait for it to finish. ALL_CASE passes null ids to the client. FILE
 * matches submitted emails to case custodians without regard to case, and IDS_JSON keeps only
 * parsed ids that the case contains. For FILE and IDS_JSON the matched ids are also recorded in
 * consumptionCustodianIds. Progress is shown through stageName and percentageComplete.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.purview.operations.HoldOperation;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class PurviewApplyHoldToCustodiansOperationImplementation extends PurviewApplyHoldToCustodiansOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            // initialize() is called before anything below uses purviewRestClient or
            // purviewCaseId.
            initialize();

            stageName = iu.getString("PurviewApplyHoldToCustodiansOperation.Stage.PreparingCustodians");
            percentageComplete = 0;

            HoldOperation applyHoldOperation;

            if (inputType == DataSourceInputType.ALL_CASE) {
                // A null id set stands for every custodian in the case. This path fetches no
                // custodians, counts nothing as not found and leaves consumptionCustodianIds
                // untouched.
                applyHoldOperation = purviewRestClient.applyHoldToCustodians(purviewCaseId, null);
                addExecutionLog(iu.getString("PurviewApplyHoldToCustodiansOperation.Log.AppliedHoldToAllCustodians"));
            } else {
                // The case custodians are fetched once and serve as the lookup source for both
                // FILE and IDS_JSON.
                List<Custodian> caseCustodians = purviewRestClient.getCustodians(purviewCaseId);
                Set<String> custodianIds = new HashSet<>();
                int custodiansNotFoundCount;

                switch (inputType) {
                    case FILE:
                        Set<String> custodianEmails = this.readCustodialDataSourcesFile(custodiansFileLocation)
                                .stream()
                                .map(CustodialDataSourceSubmission::getCustodianEmail)
                                .map(email -> email == null ? null : email.trim().toLowerCase(Locale.ROOT))
                                .collect(Collectors.toSet());

                        for (var caseCustodian : caseCustodians) {
                            String custodianEmail = caseCustodian.getEmail();

                            if (custodianEmail != null) {
                                // Both sides are trimmed and lower-cased before they are
                                // compared.
                                custodianEmail = custodianEmail.trim().toLowerCase(Locale.ROOT);

                                // The code uses remove instead of contains, so each file email is
                                // used up by its first matching custodian and only unmatched
                                // emails stay in the set. For example, file {a, b, c} with case
                                // custodians a and b gives two ids, leaves {c}, and sets the
                                // not-found count to 1. A second custodian with the same email is
                                // not added.
                                if (custodianEmails.remove(custodianEmail)) {
                                    custodianIds.add(caseCustodian.getId());
                                }
                            }
                        }

                        custodiansNotFoundCount = custodianEmails.size();
                        break;
                    case IDS_JSON:
                        // The resolved text overwrites the field, so the placeholder is gone for
                        // the rest of this run.
                        custodianIdsJson = executionContext.evalParameters(custodianIdsJson, this);

                        // The cast treats the parsed JSON as a collection of strings. Adding them
                        // to the set removes duplicate ids.
                        custodianIds.addAll((Collection<String>) SerializationUtils.fromJson(custodianIdsJson));

                        // The size is taken after duplicates are removed but before filtering, so
                        // the count below covers only distinct ids missing from the case. For
                        // example, ["x","y","y","z"] with a case holding x and z gives size 3,
                        // then 2 after retainAll, so 1 is not found.
                        int custodianIdsSize = custodianIds.size();

                        Set<String> caseCustodianIds = caseCustodians.stream()
                                .map(Custodian::getId)
                                .collect(Collectors.toSet());

                        custodianIds.retainAll(caseCustodianIds);

                        custodiansNotFoundCount = custodianIdsSize - custodianIds.size();
                        break;
                    default:
                        // This is reached only for an input type other than FILE or IDS_JSON,
                        // because ALL_CASE is handled before the switch.
                        throw new IllegalArgumentException("Data source input type not supported");
                }

                if (custodiansNotFoundCount > 0) {
                    addExecutionLog(iu.getNumeralString("PurviewApplyHoldToCustodiansOperation.Log.CustodiansNotFound", custodiansNotFoundCount));
                }

                // A new set is assigned before the empty check, so a run that matches nothing
                // still leaves an empty set here.
                consumptionCustodianIds = new HashSet<>();
                consumptionCustodianIds.addAll(custodianIds);

                // With nothing to hold, the run warns and returns without calling the hold API, so
                // no job id parameter is published.
                if (custodianIds.isEmpty()) {
                    addWarning(iu.getString("PurviewApplyHoldToCustodiansOperation.Log.NoCustodians"));
                    return;
                }

                applyHoldOperation = purviewRestClient.applyHoldToCustodians(purviewCaseId, custodianIds);
                addExecutionLog(iu.getNumeralString("PurviewApplyHoldToCustodiansOperation.Log.AppliedHoldToCustodians", custodianIds.size()));
            }

            stageName = iu.getString("PurviewApplyHoldToCustodiansOperation.Stage.ApplyingHold");
            percentageComplete = 0.2;

            if (applyHoldOperation != null) {
                addExecutionLog(iu.getFormattedString("PurviewApplyHoldToCustodiansOperation.Log.HoldOperationId", applyHoldOperation.getId()));
                // The job id is stored under a fixed parameter name that later workflow steps can
                // reference.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter(
                        "{purview_apply_hold_to_custodians_job_id}", applyHoldOperation.getId())));

                // The stop check comes after the job id is published and before the optional wait,
                // so a stop still leaves the submitted hold and its recorded id.
                if (stopRequested) {
                    throw new  WorkflowExecutionStopRequested();
                }

                if (waitForCompletion) {
                    waitForOperationToComplete(applyHoldOperation);
                }
            } else {
                // A null result from the client is logged but not treated as an error.
                addExecutionLog(iu.getString("PurviewApplyHoldToCustodiansOperation.Log.HoldOperationNotCreated"));
            }
        });
    }
}
