/*
 * Runs the create-or-update review set query operation. It resolves parameter placeholders in the
 * form fields, fetches the target review set, then either updates a same-named query or creates a
 * new one. It finishes by publishing the query's id, name and a created flag as built-in
 * parameters. All of this runs inside the lambda passed to runStartTriggeredThread, after
 * initialize(). It uses the inherited purviewRestClient and purviewCaseId.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSetQuery;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;

public class PurviewCreateReviewSetQueryOperationImplementation extends PurviewCreateReviewSetQueryOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            // The fields are overwritten in place with their evaluated values, so everything after
            // this line sees resolved text. reviewSetIdentifierType is an enum and is not
            // evaluated.
            reviewSetIdentifier = executionContext.evalParameters(reviewSetIdentifier, this);
            reviewSetQueryName = executionContext.evalParameters(reviewSetQueryName, this);
            kqlContentQuery = executionContext.evalParameters(kqlContentQuery, this);

            stageName = iu.getString("PurviewCreateReviewSetQueryOperation.Stage.GettingReviewSet");
            percentageComplete = 0.1d;
            // Progress is reported by setting stageName and percentageComplete before each step:
            // 0.1 while fetching the review set and 0.4 while creating or updating.
            EDiscoveryReviewSet reviewSet = getReviewSet(reviewSetIdentifierType, reviewSetIdentifier);

            stageName = iu.getString("PurviewCreateReviewSetQueryOperation.Stage.CreatingQuery");
            percentageComplete = 0.4d;
            EDiscoveryReviewSetQuery reviewSetQuery = null;
            boolean reviewSetQueryCreated = false;

            addExecutionLog(iu.getFormattedString("PurviewCreateReviewSetQueryOperation.Log.KqlContentQuery", kqlContentQuery));

            if (updateIfExists) {
                try {
                    // If no query has this name, PurviewObjectDoesNotExistException is swallowed
                    // and reviewSetQuery stays null, so the block below creates one instead.
                    reviewSetQuery = purviewRestClient.getReviewSetQueryForName(purviewCaseId, reviewSet.getId(), reviewSetQueryName);
                    // Only the content query is replaced. The fetched display name and id are kept
                    // and sent back in the update.
                    reviewSetQuery.setContentQuery(kqlContentQuery);
                    purviewRestClient.updateReviewSetQuery(purviewCaseId, reviewSet.getId(), reviewSetQuery.getId(), reviewSetQuery);
                    addExecutionLog(iu.getFormattedString("PurviewCreateReviewSetQueryOperation.Log.UpdatedQuery", new Object[]{reviewSetQuery.getDisplayName(), reviewSetQuery.getId()}));
                } catch (PurviewObjectDoesNotExistException ignored) {
                }
            }

            // Create the query if no existing one was updated
            if (reviewSetQuery == null) {
                reviewSetQuery = new EDiscoveryReviewSetQuery();
                reviewSetQuery.setDisplayName(reviewSetQueryName);
                reviewSetQuery.setContentQuery(kqlContentQuery);
                // The object returned by the service replaces the local one, so the id published
                // below comes from the service's response.
                reviewSetQuery = purviewRestClient.createReviewSetQuery(purviewCaseId, reviewSet.getId(), reviewSetQuery);
                addExecutionLog(iu.getString("PurviewCreateReviewSetQueryOperation.Log.CreatedQuery"));
                addExecutionLog(iu.getFormattedString("PurviewCreateReviewSetQueryOperation.Log.ReviewSetQueryName", reviewSetQuery.getDisplayName()));
                addExecutionLog(iu.getFormattedString("PurviewCreateReviewSetQueryOperation.Log.ReviewSetQueryId", reviewSetQuery.getId()));
                reviewSetQueryCreated = true;
            }

            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_query_id}", reviewSetQuery.getId())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_query_name}", reviewSetQuery.getDisplayName())));
            // This is "true" only on the creation path and "false" after an update, for example
            // "false" when an existing query named "Q1" was overwritten.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_query_created}", String.valueOf(reviewSetQueryCreated))));
        });
    }
}
