/*
 * Evaluates the search identifier, resolves the search with getSearch and deletes it by its id. It
 * publishes {purview_search_deleted} as "false" first and as "true" only after deleteSearch
 * returns.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.workflow.StaticParameter;

public class PurviewDeleteSearchOperationImplementation extends PurviewDeleteSearchOperation {
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            searchIdentifier = executionContext.evalParameters(searchIdentifier, this);

            stageName = iu.getString("PurviewDeleteSearchOperation.Stage.DeletingSearch");
            percentageComplete = 0.1d;
            // The early "false" remains if getSearch or deleteSearch throws.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_search_deleted}", String.valueOf(false))));

            // The search is looked up according to searchIdentifierType.
            EDiscoverySearch search = getSearch(searchIdentifierType, searchIdentifier);
            purviewRestClient.deleteSearch(purviewCaseId, search.getId());

            addExecutionLog(iu.getFormattedString("PurviewDeleteSearchOperation.Log.DeletedSearch", new Object[0]));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_search_deleted}", String.valueOf(true))));
        });
    }
}
