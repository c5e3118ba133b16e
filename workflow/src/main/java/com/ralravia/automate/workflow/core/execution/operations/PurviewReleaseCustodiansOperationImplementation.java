/*
 * Releases a chosen set of custodians from a Purview case and publishes the ids it worked on. It
 * first builds a map of every case custodian's id to their email. It then narrows that map by the
 * chosen input: a JSON id list, emails read from a file, or no narrowing for the whole case. Each
 * remaining custodian is then released one at a time. A failed release becomes a warning and does
 * not stop the loop, and a stop request ends the run between releases.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PurviewReleaseCustodiansOperationImplementation extends PurviewReleaseCustodiansOperation {

    /**
     * Uses the declaring operation class's logger name, shared with that class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewReleaseCustodiansOperation.class);

    /**
     * This method initializes the operation and starts a new thread for processing
     * the logic defined in the lambda function.
     */
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            stageName = iu.getString("PurviewReleaseCustodiansOperation.Stage.PreparingCustodians");
            // Progress is set by hand: 0.1 while the selection is prepared and 0.3 once releasing
            // begins; nothing later in this run raises it.
            percentageComplete = 0.1;

            // Maps custodian id to trimmed email; custodians without an email are left out, so
            // they cannot be selected or released, even by id.
            Map<String, String> custodianIdToEmail = new HashMap<>();

            for (Custodian custodian : purviewRestClient.getCustodians(purviewCaseId)) {
                String email = custodian.getEmail();

                if (email != null) {
                    custodianIdToEmail.put(custodian.getId(), email.trim());
                }
            }

            int custodiansNotFoundCount = 0;

            // ALL_CASE matches none of these branches and keeps every custodian in the map, with
            // the not-found count left at 0.
            if (inputType == DataSourceInputType.IDS_JSON) {
                custodianIdsJson = executionContext.evalParameters(custodianIdsJson, this);

                // The evaluated text must deserialize to a collection or the cast fails; repeated
                // ids collapse into one entry in the set.
                Set<String> custodianIds = new HashSet<>((Collection) SerializationUtils.fromJson(custodianIdsJson));

                // For example, ids a, b and c where only a and b exist in the case leave two
                // entries, and 3 - 2 gives a not-found count of 1.
                custodianIdToEmail.keySet().retainAll(custodianIds);

                custodiansNotFoundCount = custodianIds.size() - custodianIdToEmail.size();
            } else if (inputType == DataSourceInputType.FILE) {
                custodiansFileLocation = executionContext.evalParameters(custodiansFileLocation, this);

                addExecutionLog(iu.getFormattedString("PurviewReleaseCustodiansOperation.Log.CustodiansFile",
                        custodiansFileLocation));

                // Emails from the file are lowercased but not trimmed, while case emails were
                // trimmed when the map was built; a missing email becomes a null entry in the set.
                Set<String> custodianEmails = readCustodialDataSourcesFile(custodiansFileLocation)
                        .stream()
                        .map(CustodialDataSourceSubmission::getCustodianEmail)
                        .map(email -> email == null ? null : email.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toSet());

                // Matching ignores letter case. Two custodians sharing one email both remain, so
                // this count can go negative and is then not logged.
                custodianIdToEmail.values().removeIf(email -> !custodianEmails.contains(email.toLowerCase(Locale.ROOT)));

                custodiansNotFoundCount = custodianEmails.size() - custodianIdToEmail.size();
            } else if (inputType == null) {
                throw new PurviewOperationException("DataSourceInputType cannot be null");
            }

            // With nothing to release, the run ends here, before the not-found message and without
            // publishing the output parameter.
            if (custodianIdToEmail.isEmpty()) {
                LOGGER.info("List of custodians is empty");

                return;
            }

            if (custodiansNotFoundCount > 0) {
                addExecutionLog(iu.getNumeralString("PurviewReleaseCustodiansOperation.Log.CouldNotFindCustodians",
                        custodiansNotFoundCount));
            }

            stageName = iu.getString("PurviewReleaseCustodiansOperation.Stage.ReleasingCustodians");
            percentageComplete = 0.3;

            int failedToReleaseCustodianCount = 0;

            // A new set is created on each run; each id is added before its release call, so it is
            // recorded even when that call fails.
            consumptionCustodianIds = new HashSet<>();

            // Iterates the HashMap's keys, so the release order does not follow the input order.
            for (String custodianId : custodianIdToEmail.keySet()) {
                // Checked before each release; a stop leaves the later custodians unreleased and
                // skips the summary logs and the output parameter.
                if (stopRequested) {
                    throw new WorkflowExecutionStopRequested();
                }

                try {
                    consumptionCustodianIds.add(custodianId);

                    purviewRestClient.releaseCustodian(purviewCaseId, custodianId);
                } catch (IOException e) {
                    // Only IOException is caught here; the warning names the custodian by email,
                    // and the loop moves on to the next custodian, while other exceptions end the
                    // run.
                    addWarning(iu.getFormattedString("PurviewReleaseCustodiansOperation.Warning.CannotProcessCustodian",
                            custodianIdToEmail.get(custodianId), ExceptionUtils.getExceptionPrintableMessage(e)));

                    failedToReleaseCustodianCount++;
                }
            }

            // The count is the size of the whole selection, so it includes releases that failed,
            // which are counted separately just below.
            addExecutionLog(iu.getNumeralString("PurviewReleaseCustodiansOperation.Log.ReleasedCustodians",
                    custodianIdToEmail.size()));

            if (failedToReleaseCustodianCount > 0) {
                addExecutionLog(iu.getNumeralString("PurviewReleaseCustodiansOperation.Log.FailedToReleaseCustodians",
                        failedToReleaseCustodianCount));
            }

            // The published ids are every selected custodian, including those whose release call
            // failed.
            executionContext.getExecutionBuiltInParameters()
                    .put(trackParameter(new StaticParameter("{purview_released_custodian_ids}",
                            SerializationUtils.toJson(custodianIdToEmail.keySet()))));
        });
    }

}
