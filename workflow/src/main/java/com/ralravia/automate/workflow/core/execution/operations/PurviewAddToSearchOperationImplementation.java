/*
 * Runs the add-to-search operation: it finds an eDiscovery search, or creates one by name, and
 * scopes it to data sources. It first evaluates the parameters and builds a comma-separated scope
 * string from the flags. When no tenant-wide scope is chosen, it also parses the explicit
 * custodial and non-custodial OData id lists. If the search exists, its scopes are updated and
 * each listed source that is not already attached is added one at a time, with added, skipped and
 * failed counts logged. If the search is missing and creation is allowed, a new search is created
 * with the scopes and sources in a single request. The search id, name and created flag are then
 * published as built-in parameters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
import com.ralravia.automate.utils.models.internal.purview.DataSourceScope;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PurviewAddToSearchOperationImplementation extends PurviewAddToSearchOperation{
    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            // The text fields are evaluated in place. The id lists are evaluated later, and only
            // in the branch that uses them.
            searchIdentifier = executionContext.evalParameters(searchIdentifier, this);
            searchDescription = executionContext.evalParameters(searchDescription, this);
            kqlContentQuery = executionContext.evalParameters(kqlContentQuery, this);

            // Stage 1 Preparing custodial and non-custodial data sources
            stageName = iu.getString("PurviewAddToSearchOperation.Stage.PreparingDataSources");
            percentageComplete = 0.1;

            // The scope string is computed once and used by both the update path and the create
            // path.
            String dataSourceScopes = getDataSourceScopes();
            // HashSets collapse duplicate ids from the evaluated lists, so each source is sent at
            // most once.
            Set<String> custodialDataSourceODataIds = new HashSet<>();
            Set<String> nonCustodialDataSourceODataIds = new HashSet<>();
            if(allTenantMailboxes || allTenantSites){
                // If at least one of the All tenant mailboxes or All tenant sites is selected, we will ignore custodial and non-custodial data source selections.
            } else {
                //#region Custodial Data Sources
                if(!allCaseCustodians && useCustodialDataSourceIds){
                    // The raw value is kept so the code can tell whether evaluation changed it. If
                    // the text comes back unchanged, for example when the parameter reference is
                    // unresolved, the set stays empty and no sources are added.
                    String custodialDataSourceIdsParam = custodialDataSourceIds;
                    custodialDataSourceIds = executionContext.evalParameters(custodialDataSourceIds, this);
                    if(!custodialDataSourceIds.equals(custodialDataSourceIdsParam)){
                        // The evaluated text is read as a JSON collection of strings, for example
                        // ["id1","id2"]. An empty JSON list produces the warning below instead of
                        // failing.
                        custodialDataSourceODataIds.addAll((Collection<String>) SerializationUtils.fromJson(custodialDataSourceIds));
                        if(custodialDataSourceODataIds.isEmpty()){
                            addWarning(iu.getString("PurviewAddToSearchOperation.Log.NoCustodialDataSources"));
                        }
                    }
                }
                //#endregion
                //#region Non-Custodial Data Sources
                if(!allCaseNoncustodialDataSources && useNonCustodialDataSourceIds){
                    String nonCustodialDataSourceIdsParam = nonCustodialDataSourceIds;
                    nonCustodialDataSourceIds = executionContext.evalParameters(nonCustodialDataSourceIds, this);
                    if(!nonCustodialDataSourceIds.equals(nonCustodialDataSourceIdsParam)){
                        nonCustodialDataSourceODataIds.addAll((Collection<String>) SerializationUtils.fromJson(nonCustodialDataSourceIds));
                        if(nonCustodialDataSourceODataIds.isEmpty()){
                            addWarning(iu.getString("PurviewAddToSearchOperation.Log.NoNonCustodialDataSources"));
                        }
                    }
                }
                //#endregion
            }

            // Stage 2 Get search
            stageName = iu.getString("PurviewAddToSearchOperation.Stage.GettingSearch");
            percentageComplete = 0.3;
            EDiscoverySearch search = null;
            boolean searchCreated = false;
            try {
                // Stages 3 and the source additions are inside this try, so they run only when the
                // lookup succeeds. A missing search jumps straight to the create branch in the
                // catch.
                search = getSearch(searchIdentifierType, searchIdentifier, true);

                // Stage 3 Updating search with custodial and non-custodial data sources
                stageName = iu.getString("PurviewAddToSearchOperation.Stage.AddingDataSources");
                percentageComplete = 0.7;
                // The update object carries only the id and the scopes, so no other property of
                // the existing search is sent.
                EDiscoverySearch searchUpdate = new EDiscoverySearch();
                searchUpdate.setId(search.getId());
                searchUpdate.setDataSourceScopes(dataSourceScopes);
                purviewRestClient.updateSearch(purviewCaseId, searchUpdate);
                // The local copy is updated after the request, so the log below shows the new
                // scopes without fetching the search again.
                search.setDataSourceScopes(dataSourceScopes);
                logTranslatedDataSourceScopes(search.getDataSourceScopes());

                if(!custodialDataSourceODataIds.isEmpty()){
                    int addedCustodialDataSources = 0;
                    int skippedExistingCustodialDataSources = 0;
                    int failedToAddCustodialDataSources = 0;
                    // The ids already attached to the search are fetched once, so each listed
                    // source can be checked against them without another request.
                    Set<String> existCustodialDataSourceIds = purviewRestClient.getSearchCustodialDataSources(purviewCaseId, search.getId()).stream()
                            .map(MicrosoftGraphObject::getId).collect(Collectors.toSet());
                    for(String oDataId : custodialDataSourceODataIds){
                        try {
                            // Existing sources are compared by bare id, while new ones are added
                            // by their full OData id.
                            String id = getIdFromODataId(oDataId);
                            if(existCustodialDataSourceIds.contains(id)){
                                skippedExistingCustodialDataSources++;
                                continue;
                            }
                            purviewRestClient.addCustodialDataSourceToSearch(purviewCaseId, search.getId(), oDataId);
                            addedCustodialDataSources++;
                        } catch (Exception e){
                            addWarning(iu.getFormattedString("PurviewAddToSearchOperation.Warning.CannotProcessCustodialDataSource", oDataId, ExceptionUtils.getExceptionPrintableMessage(e)));
                            failedToAddCustodialDataSources++;
                        }
                    }
                    // The added count is logged even when it is zero. The skipped and failed
                    // counts are logged only when they are positive.
                    addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.AddedCustodialDataSources", addedCustodialDataSources));
                    if(skippedExistingCustodialDataSources > 0){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.SkippedExistingCustodialDataSources", skippedExistingCustodialDataSources));
                    }
                    if(failedToAddCustodialDataSources > 0){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.FailedToAddCustodialDataSources", failedToAddCustodialDataSources));
                    }
                }
                if(!nonCustodialDataSourceODataIds.isEmpty()){
                    int addedNonCustodialDataSources = 0;
                    int skippedExistingNonCustodialDataSources = 0;
                    int failedToAddNonCustodialDataSources = 0;
                    // This is the same pass as the custodial one, but against the search's
                    // non-custodial sources, and it reuses the local variable name
                    // existCustodialDataSourceIds.
                    Set<String> existCustodialDataSourceIds = purviewRestClient.getSearchNonCustodialDataSources(purviewCaseId, search.getId()).stream()
                            .map(MicrosoftGraphObject::getId).collect(Collectors.toSet());
                    for(String oDataId : nonCustodialDataSourceODataIds){
                        try {
                            String id = getIdFromODataId(oDataId);
                            if(existCustodialDataSourceIds.contains(id)){
                                skippedExistingNonCustodialDataSources++;
                                continue;
                            }
                            purviewRestClient.addNonCustodialDataSourceToSearch(purviewCaseId, search.getId(), oDataId);
                            addedNonCustodialDataSources++;
                        } catch (Exception e){
                            addWarning(iu.getFormattedString("PurviewAddToSearchOperation.Warning.CannotProcessNonCustodialDataSource", oDataId, ExceptionUtils.getExceptionPrintableMessage(e)));
                            failedToAddNonCustodialDataSources++;
                        }
                    }
                    addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.AddedNonCustodialDataSources", addedNonCustodialDataSources));
                    if(skippedExistingNonCustodialDataSources > 0){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.SkippedExistingNonCustodialDataSources", skippedExistingNonCustodialDataSources));
                    }
                    if(failedToAddNonCustodialDataSources > 0){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.FailedToAddNonCustodialDataSources", failedToAddNonCustodialDataSources));
                    }
                }

            } catch (PurviewObjectDoesNotExistException e) {
                // A search is created only for a NAME lookup with creation enabled. In any other
                // case search stays null and the check below throws.
                if(searchIdentifierType == PurviewIdentifierType.NAME && createSearchIfNotExists){
                    stageName = iu.getString("PurviewAddToSearchOperation.Stage.CreatingSearch");
                    percentageComplete = 0.7;
                    addExecutionLog(iu.getString("PurviewAddToSearchOperation.Log.CouldNotFindSearchCreating"));
                    search = new EDiscoverySearch();
                    search.setDisplayName(searchIdentifier);
                    search.setDescription(searchDescription);
                    search.setContentQuery(kqlContentQuery);
                    search.setDataSourceScopes(dataSourceScopes);
                    // In this path the sources are sent inside the create request, so the counts
                    // logged below are the set sizes and not per-source results.
                    search.setCustodianSources(new ArrayList<>(custodialDataSourceODataIds));
                    search.setNoncustodialSources(new ArrayList<>(nonCustodialDataSourceODataIds));
                    // The returned object replaces the local one, so the logged id and query are
                    // the values the service holds.
                    search = purviewRestClient.createSearch(purviewCaseId, search);
                    searchCreated = true;
                    addExecutionLog(iu.getString("PurviewAddToSearchOperation.Log.CreatedSearch"));
                    addExecutionLog(iu.getFormattedString("PurviewAddToSearchOperation.Log.SearchName", search.getDisplayName()));
                    addExecutionLog(iu.getFormattedString("PurviewAddToSearchOperation.Log.SearchId", search.getId()));
                    addExecutionLog(iu.getFormattedString("PurviewAddToSearchOperation.Log.KqlContentQuery", search.getContentQuery()));
                    logTranslatedDataSourceScopes(search.getDataSourceScopes());
                    if(!custodialDataSourceODataIds.isEmpty()){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.AddedCustodialDataSources", custodialDataSourceODataIds.size()));
                    }
                    if(!nonCustodialDataSourceODataIds.isEmpty()){
                        addExecutionLog(iu.getNumeralString("PurviewAddToSearchOperation.Log.AddedNonCustodialDataSources", nonCustodialDataSourceODataIds.size()));
                    }
                }
            }

            if(search == null){
                // The message key ends with the enum constant name, for example
                // "PurviewOperation.Error.CannotFindSearchWithNAME".
                String errorMessage = iu.getFormattedString("PurviewOperation.Error.CannotFindSearchWith" + searchIdentifierType.name(), searchIdentifier);
                throw new PurviewOperationException(errorMessage);
            }

            // These parameters are published only after a search has been found or created.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_search_id}", search.getId())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_search_name}", search.getDisplayName())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_search_created}", String.valueOf(searchCreated))));
        });
    }

    /**
     * The method reduces an OData id to the bare id the service returns for attached sources. For
     * example, ".../custodians('abc')" has the last segment "custodians('abc')". That becomes
     * "('abc')" from the parenthesis onward, and then "abc" once the parentheses and quotes are
     * removed.
     */
    private String getIdFromODataId(String oDataId){
        // Split the ODataId from / and get the last part, then get the id from the last part.
        String[] idSplit = oDataId.split("/");
        // With no "/" in the input, split returns the whole string as its only element.
        String id = idSplit[idSplit.length - 1];
        // If the id contains an open parenthesis, drop everything before it and strip parentheses and quotes.
        int parenthesisIndex = id.indexOf("(");
        if(parenthesisIndex >= 0){
            // A last segment without "(" is returned unchanged.
            id = id.substring(parenthesisIndex).replaceAll("[(')]", "");
        }
        return id;
    }

    /**
     * Empty or blank scope strings are not logged.
     */
    private void logTranslatedDataSourceScopes(String dataSourceScopes){
        if(dataSourceScopes != null && !dataSourceScopes.trim().isEmpty()){
            // Each comma-separated scope token is mapped through DataSourceScope.forValue to its
            // localized label, and the labels are joined with ", " for the log.
            String translatedDataSourceScopes = Arrays.stream(dataSourceScopes.split(",")).map(sourceScope ->
                    LocalizableEnumUtils.getLocalizedString(DataSourceScope.forValue(sourceScope))).collect(Collectors.joining(", "));
            addExecutionLog(iu.getFormattedString("PurviewAddToSearchOperation.Log.DataSourceScopes", translatedDataSourceScopes));
        }
    }

    @NotNull
    private String getDataSourceScopes() {
        List<String> dataSourceScopes = new ArrayList<>();
        // The tenant-wide flags take precedence over the case-wide ones. For example,
        // allTenantSites with allCaseCustodians gives "allTenantSites". With no tenant-wide flag,
        // both case flags give "allCaseCustodians,allCaseNoncustodialDataSources".
        if(allTenantMailboxes || allTenantSites){
            if(allTenantMailboxes){
                dataSourceScopes.add("allTenantMailboxes");
            }
            if(allTenantSites){
                dataSourceScopes.add("allTenantSites");
            }
        } else {
            if(allCaseCustodians){
                dataSourceScopes.add("allCaseCustodians");
            }
            if(allCaseNoncustodialDataSources){
                dataSourceScopes.add("allCaseNoncustodialDataSources");
            }
        }
        // The scopes are joined with commas and no spaces, the same form that
        // logTranslatedDataSourceScopes splits.
        return String.join(",", dataSourceScopes);
    }
}
