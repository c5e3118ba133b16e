/*
 * Resolves the Purview case for the workflow. It looks the case up by the chosen identifier type
 * and, for a name lookup reported missing, creates it when allowed. If no case results, it fails
 * with PurviewOperationException. Otherwise it logs the case details and publishes the id, name,
 * status and a created flag as built-in parameters for later operations.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCase;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

public class PurviewUseCaseOperationImplementation extends PurviewUseCaseOperation {

    @Override
    public void startTriggered() {
        runStartTriggeredThread(()->{
            // The REST client is prepared first because every lookup and creation below goes
            // through it.
            initializePurviewRestClient();

            // Evaluation overwrites the fields themselves, so the lookup, the created case and the
            // error message all see the evaluated values.
            caseIdentifier = executionContext.evalParameters(caseIdentifier, this);
            caseExternalId = executionContext.evalParameters(caseExternalId, this);
            caseDescription = executionContext.evalParameters(caseDescription, this);

            stageName = iu.getString("PurviewUseCaseOperation.Stage.GettingCase");
            // Progress reads 0.3 while looking up and moves to 0.6 only if the creation branch
            // runs.
            percentageComplete = 0.3;

            EDiscoveryCase purviewCase = null;
            boolean caseCreated = false;

            try {
                // A missing case arrives as PurviewObjectDoesNotExistException, which skips the
                // found-case log below and leads to the creation branch.
                switch (caseIdentifierType) {
                    case ID:
                        purviewCase = purviewRestClient.getCaseForId(caseIdentifier);
                        break;
                    case NAME:
                        purviewCase = purviewRestClient.getCaseForName(caseIdentifier);
                        break;
                    case NAME_REGEX:
                        purviewCase = purviewRestClient.getCaseForNameRegex(caseIdentifier);
                }
                addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.FoundExistingCase", new Object[]{purviewCase.getDisplayName(), purviewCase.getId()}));
            }
            catch (PurviewObjectDoesNotExistException e) {
                //Only create a new case if caseIdentifierType is NAME
                if (caseIdentifierType == PurviewIdentifierType.NAME && createCaseIfNotExists) {
                    stageName = iu.getString("PurviewUseCaseOperation.Stage.CreatingCase");
                    percentageComplete = 0.6;
                    addExecutionLog(iu.getString("PurviewUseCaseOperation.Log.CouldNotFindCaseCreating"));
                    purviewCase = new EDiscoveryCase();
                    purviewCase.setDisplayName(caseIdentifier);
                    purviewCase.setExternalId(caseExternalId);
                    purviewCase.setDescription(caseDescription);
                    // The case returned by the client replaces the local one, so the logged id and
                    // the published parameters come from the service.
                    purviewCase = purviewRestClient.createCase(purviewCase);
                    caseCreated = true;
                    addExecutionLog(iu.getString("PurviewUseCaseOperation.Log.CreatedCase"));
                    addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.CaseName", purviewCase.getDisplayName()));
                    addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.CaseId", purviewCase.getId()));
                }
            }

            if (purviewCase == null) {
                // The message key is built from the enum name; for example, NAME gives
                // PurviewUseCaseOperation.Error.CannotFindCaseWithNAME, with the identifier as its
                // argument.
                String errorMessage = iu.getFormattedString("PurviewUseCaseOperation.Error.CannotFindCaseWith"+caseIdentifierType.name(),caseIdentifier);
                throw new PurviewOperationException(errorMessage);
            }

            addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.CaseStatus", purviewCase.getStatus().getValue()));

            // The case number line is logged only when the external ID is non-null and not blank.
            if (purviewCase.getExternalId() != null && !purviewCase.getExternalId().trim().isEmpty())
                addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.CaseNumber", purviewCase.getExternalId()));

            // Builds a link to the case page in the compliance portal from the case id and display
            // name.
            String caseOverviewUrl = "https://compliance.microsoft.com/advancedediscovery/cases/v2/"+purviewCase.getId()+"?casename="+purviewCase.getDisplayName();
            addExecutionLog(iu.getFormattedString("PurviewUseCaseOperation.Log.CaseOverviewUrl", caseOverviewUrl));

            //Put case details as parameters
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_case_id}", purviewCase.getId())));
            // Name and status are published alongside the id so later operations can use them
            // without another lookup.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_case_name}", purviewCase.getDisplayName())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_case_status}", purviewCase.getStatus().getValue())));
            // caseCreated is true only when the case came from the creation branch, and it is
            // published as the string "true" or "false".
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_case_created}", String.valueOf(caseCreated))));
        });
    }
}
