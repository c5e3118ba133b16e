/*
 * Makes sure a Purview review set exists and then adds a Purview search to it. The review set is
 * looked up by the configured identifier, and it is created only when it is looked up by name and
 * creation is enabled. The review set id, name and a created flag are published as built-in
 * parameters before the search is resolved. The add request then starts a job whose id is logged
 * and published, and the operation waits for that job only when waitForCompletion is set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.models.internal.purview.operations.AddToReviewSetOperation;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

import java.util.ArrayList;
import java.util.List;

public class PurviewAddToReviewSetOperationImplementation extends PurviewAddToReviewSetOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();
            // Parameter references in both identifiers are resolved in place before any lookup, so
            // later stages and the error message see the evaluated text.
            reviewSetIdentifier = executionContext.evalParameters(reviewSetIdentifier, this);
            searchIdentifier = executionContext.evalParameters(searchIdentifier, this);

            // Stage 1 Get review set
            stageName = iu.getString("PurviewAddToReviewSetOperation.Stage.GettingReviewSet");
            percentageComplete = 0.05;
            // reviewSet stays null when the lookup misses and creation is not allowed, which is
            // caught by the null check below; reviewSetCreated feeds the published created flag.
            EDiscoveryReviewSet reviewSet = null;
            boolean reviewSetCreated = false;
            try {
                reviewSet = getReviewSet(reviewSetIdentifierType, reviewSetIdentifier, true);
            } catch (PurviewObjectDoesNotExistException e){
                // Creation is allowed only for NAME lookups, because the identifier becomes the
                // new display name; a missed lookup by any other type falls through to the error
                // below.
                if(reviewSetIdentifierType == PurviewIdentifierType.NAME && createReviewSetIfNotExists){
                    stageName = iu.getString("PurviewAddToReviewSetOperation.Stage.CreatingReviewSet");
                    percentageComplete = 0.1;
                    addExecutionLog(iu.getString("PurviewAddToReviewSetOperation.Log.CouldNotFindReviewSetCreating"));
                    reviewSet = new EDiscoveryReviewSet();
                    reviewSet.setDisplayName(reviewSetIdentifier);
                    reviewSet.setDescription(reviewSetDescription);
                    // The object returned by the client replaces the local one, so the logged and
                    // published id is the one assigned by the service.
                    reviewSet = purviewRestClient.createReviewSet(purviewCaseId, reviewSet);
                    reviewSetCreated = true;
                    addExecutionLog(iu.getString("PurviewAddToReviewSetOperation.Log.CreatedReviewSet"));
                    addExecutionLog(iu.getFormattedString("PurviewAddToReviewSetOperation.Log.ReviewSetName", reviewSet.getDisplayName()));
                    addExecutionLog(iu.getFormattedString("PurviewAddToReviewSetOperation.Log.ReviewSetId", reviewSet.getId()));
                }
            }

            if(reviewSet == null){
                // The message key is built from the enum constant's name, for example NAME gives
                // "PurviewOperation.Error.CannotFindReviewSetWithNAME", so each identifier type
                // needs its own resource key.
                String errorMessage = iu.getFormattedString("PurviewOperation.Error.CannotFindReviewSetWith" + reviewSetIdentifierType.name(), reviewSetIdentifier);
                throw new PurviewOperationException(errorMessage);
            }

            // These parameters are published before the search lookup, so they are already set
            // even if a later stage throws.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_id}", reviewSet.getId())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_name}", reviewSet.getDisplayName())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_created}", String.valueOf(reviewSetCreated))));

            // Stage 2 Get search
            stageName = iu.getString("PurviewAddToReviewSetOperation.Stage.GettingSearch");
            percentageComplete = 0.15;
            EDiscoverySearch search = getSearch(searchIdentifierType, searchIdentifier);

            // Stage 3 Add search to review set
            stageName = iu.getString("PurviewAddToReviewSetOperation.Stage.AddingToReviewSet");
            percentageComplete = 0.2;
            // The flags are joined with commas: both set gives "allVersions,linkedFiles", one set
            // gives just that name, and neither set gives an empty option string.
            List<String> additionalOptions = new ArrayList<>();
            if(allVersions){
                additionalOptions.add("allVersions");
            }
            if(linkedFiles){
                additionalOptions.add("linkedFiles");
            }
            AddToReviewSetOperation addToReviewSetOperation = purviewRestClient.addSearchToReviewSet(purviewCaseId, reviewSet.getId(),
                    search.getId(),
                    String.join(",", additionalOptions));
            addExecutionLog(iu.getFormattedString("PurviewAddToReviewSetOperation.Log.AddToReviewSetOperationId", addToReviewSetOperation.getId()));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_add_to_review_set_job_id}", addToReviewSetOperation.getId())));

            // Without waiting, the operation ends once the job has been submitted, and only the
            // published job id is left to follow it.
            if(waitForCompletion){
                waitForOperationToComplete(addToReviewSetOperation);
            }
        });
    }
}
