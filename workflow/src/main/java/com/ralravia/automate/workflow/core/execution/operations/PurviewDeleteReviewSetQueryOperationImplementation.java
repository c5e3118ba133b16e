/*
 * Runs the delete review set query operation. It evaluates both identifiers, resolves the review
 * set, finds the query by the chosen identifier type and deletes it. The deleted flag is published
 * as "false" before the lookup and changed to "true" only after deleteReviewSetQuery returns, so a
 * failure at any step leaves "false". A missing query becomes a PurviewOperationException.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSetQuery;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

public class PurviewDeleteReviewSetQueryOperationImplementation extends PurviewDeleteReviewSetQueryOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            reviewSetIdentifier = executionContext.evalParameters(reviewSetIdentifier, this);
            reviewSetQueryIdentifier = executionContext.evalParameters(reviewSetQueryIdentifier, this);

            stageName = iu.getString("PurviewDeleteReviewSetQueryOperation.Stage.GettingReviewSet");
            percentageComplete = 0.1d;
            EDiscoveryReviewSet reviewSet = getReviewSet(reviewSetIdentifierType, reviewSetIdentifier);

            stageName = iu.getString("PurviewDeleteReviewSetQueryOperation.Stage.DeletingQuery");
            percentageComplete = 0.4d;
            // The flag is set early so it exists with value "false" even if the lookup or the
            // delete throws.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_query_deleted}", String.valueOf(false))));

            EDiscoveryReviewSetQuery reviewSetQuery = null;
            try {
                // Each identifier type maps to its own REST lookup. NAME_REGEX passes
                // reviewSetQueryIdentifier to the client as a pattern.
                switch (reviewSetQueryIdentifierType) {
                    case ID -> {
                        reviewSetQuery = purviewRestClient.getReviewSetQueryForId(purviewCaseId, reviewSet.getId(), reviewSetQueryIdentifier);
                    }
                    case NAME -> {
                        reviewSetQuery = purviewRestClient.getReviewSetQueryForName(purviewCaseId, reviewSet.getId(), reviewSetQueryIdentifier);
                    }
                    case NAME_REGEX -> {
                        reviewSetQuery = purviewRestClient.getReviewSetQueryForNameRegex(purviewCaseId, reviewSet.getId(), reviewSetQueryIdentifier);
                    }
                    default -> {
                    }
                }
                // Logged only after a lookup returns a query, showing its display name and id.
                addExecutionLog(iu.getFormattedString("PurviewOperation.Log.FoundExistingReviewSetQuery", new Object[]{reviewSetQuery.getDisplayName(), reviewSetQuery.getId()}));
            } catch (PurviewObjectDoesNotExistException e) {
                // The message key is built from the type's enum name. For example, NAME gives
                // "PurviewOperation.Error.CannotFindReviewSetQueryWithNAME", formatted with the
                // identifier.
                String errorMessage = iu.getFormattedString("PurviewOperation.Error.CannotFindReviewSetQueryWith" + reviewSetQueryIdentifierType.name(), reviewSetQueryIdentifier);
                throw new PurviewOperationException(errorMessage);
            }

            // The delete uses the id of the query that was found, not the raw identifier, so name
            // and regex lookups still delete by id.
            purviewRestClient.deleteReviewSetQuery(purviewCaseId, reviewSet.getId(), reviewSetQuery.getId());
            addExecutionLog(iu.getFormattedString("PurviewDeleteReviewSetQueryOperation.Log.DeletedQuery", new Object[0]));

            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_review_set_query_deleted}", String.valueOf(true))));
        });
    }
}
