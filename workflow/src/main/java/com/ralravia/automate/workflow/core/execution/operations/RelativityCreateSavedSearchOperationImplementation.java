/*
 * Creates saved searches in a workspace on a background thread. It can first replace the
 * configured saved searches with rows loaded from a delimited file, then expands parameters in
 * each search to build a request. For each request it finds or creates the search container, skips
 * the search if an item with the same name is already there, and drops sort and display fields the
 * workspace lacks. It then creates the search and, when a container was resolved, moves the search
 * into it. The worker thread writes progress and the stage label to transient fields, which the
 * two progress getters read. Failures for a single search become counted warnings, and any other
 * throwable leaves the operation in ERROR state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BooleanConditionOperator;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DocumentField;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearch;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchScope;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchSortField;
import com.ralravia.automate.workflow.core.utils.antlr.RelativitySearchCriteriaUtils;
import com.ralravia.automate.workflow.core.utils.antlr.criteria.CriteriaCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelativityCreateSavedSearchOperationImplementation extends RelativityCreateSavedSearchOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateSavedSearchOperation.class);

    /**
     * Fraction from 0 to 1, written only by the worker thread: 0.05 while preparing, 0.1 when
     * creation starts, 0.1 plus the processed share times 0.9 during creation, and 0.99 at the
     * end.
     */
    private transient double percentageComplete;
    private transient String stageName;
    /**
     * Counts processed searches, including skipped and failed ones, so progress still advances
     * when a search is not created.
     */
    private transient int savedSearchesAdded;
    private transient int totalSavedSearches;

    @Override
    protected void startTriggered() throws Exception {
        // The work runs on this thread, so startTriggered returns as soon as the thread starts and
        // results are reported only through the shared fields.
        startTriggerThread = new Thread(() -> {
            try {
                initializeRelativityClient(false);

                assertRelativityInstanceLicensed();

                // A workspace id that does not parse as a number throws NumberFormatException,
                // which the outer catch turns into ERROR state.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
                // Resets the counters so a rerun of the same instance starts its progress from
                // zero.
                savedSearchesAdded = 0;
                totalSavedSearches = 0;
                stageName = iu.getString("RelativityCreateSavedSearchOperation.Stage.PreparingSavedSearches");
                percentageComplete = 0.05;

                if (useSavedSearchesFile) {
                    if (savedSearchesFileName == null) {
                        savedSearchesFileName = "";
                    }

                    savedSearchesFileName = executionContext.evalParameters(savedSearchesFileName, this);

                    List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(new File(savedSearchesFileName));
                    // The first row is treated as a header and dropped; if the file has no rows at
                    // all, this throws and the operation ends in ERROR.
                    lines.remove(0);

                    List<SavedSearch> savedSearchObjects = new ArrayList<>();

                    // Each row needs at least seven columns in the fixed order container, name,
                    // query, scope, scope folders, fields, sorts; a shorter row throws and fails
                    // the whole operation, not just that row.
                    for (Object[] savedSearch : lines) {
                        String searchContainer = (String) savedSearch[0];
                        String name = (String) savedSearch[1];
                        String query = (String) savedSearch[2];
                        String scope = (String) savedSearch[3];
                        String scopeFolders = (String) savedSearch[4];
                        String fields = (String) savedSearch[5];
                        String sorts = (String) savedSearch[6];

                        searchContainer = executionContext.evalParameters(searchContainer, this);
                        name = executionContext.evalParameters(name, this);
                        query = executionContext.evalParameters(query, this);
                        scope = executionContext.evalParameters(scope, this);
                        scopeFolders = executionContext.evalParameters(scopeFolders, this);
                        fields = executionContext.evalParameters(fields, this);
                        sorts = executionContext.evalParameters(sorts, this);

                        SavedSearch savedSearchObject = new SavedSearch();
                        savedSearchObject.setSearchContainer(searchContainer);
                        savedSearchObject.setName(name);
                        savedSearchObject.setQuery(query);
                        // The scope text must match a SavedSearchScope constant name exactly, or
                        // valueOf throws and the whole operation fails.
                        savedSearchObject.setScope(SavedSearchScope.valueOf(scope));
                        savedSearchObject.setScopeFolder(scopeFolders);
                        savedSearchObject.setFields(fields);
                        savedSearchObject.setSorts(sorts);

                        savedSearchObjects.add(savedSearchObject);
                    }

                    // Rows from the file replace the configured list entirely rather than being
                    // added to it.
                    savedSearches = savedSearchObjects;

                    addExecutionLog(iu.getFormattedString(
                            "RelativityCreateSavedSearchOperation.Info.SavedSearchesFileName", savedSearchesFileName));
                }

                List<SavedSearchRequest> savedSearchQueries = new ArrayList<>();

                // Parameters are expanded again here, so searches from the file are expanded twice
                // and configured ones once; scope is not expanded here because it is already an
                // enum.
                for (SavedSearch savedSearch : savedSearches) {
                    String searchContainer = executionContext.evalParameters(savedSearch.getSearchContainer(), this);
                    String name = executionContext.evalParameters(savedSearch.getName(), this);
                    String query = executionContext.evalParameters(savedSearch.getQuery(), this);
                    String scopeFolders = executionContext.evalParameters(savedSearch.getScopeFolder(), this);
                    String fields = executionContext.evalParameters(savedSearch.getFields(), this);
                    String sorts = executionContext.evalParameters(savedSearch.getSorts(), this);

                    // This check sits outside the per-search try block, so one "[INVALID]" query
                    // aborts the whole operation before anything is created.
                    if (query.equals("[INVALID]")) {
                        throw new Exception(iu.getFormattedString(
                                "RelativityCreateSavedSearchOperation.Exception.InvalidSavedSearchQuery", name));
                    }

                    SavedSearchRequest search = new SavedSearchRequest();
                    search.setSearchContainer(searchContainer);
                    search.setName(name);
                    search.setQuery(query);
                    search.setScope(savedSearch.getScope());

                    // Blank entries are dropped but others are kept untrimmed, e.g. "A\B, C" gives
                    // "A\B" and " C"; the path segments are trimmed later when folders are
                    // resolved.
                    String[] scopeFolderSplit = scopeFolders.split(",");
                    for (String f : scopeFolderSplit) {
                        if (!f.trim().equals("")) {
                            search.getScopeFolders().add(f);
                        }
                    }

                    // Every piece is trimmed and kept, so an empty fields string yields one empty
                    // name, which the workspace field check later treats like any other name.
                    String[] fieldSplit = fields.split(",");
                    for (String f : fieldSplit) {
                        search.getFields().add(f.trim());
                    }

                    String[] sortSplit = sorts.split(",");
                    // An empty sorts string splits to a single blank entry, so this test means no
                    // sort fields are added.
                    if (!sortSplit[0].trim().equals("")) {
                        for (String s : sortSplit) {
                            // Entries take the form "Name [Direction]", e.g. "Control Number
                            // [Ascending]" splits into "Control Number " and "Ascending]", giving
                            // name "Control Number" and direction "Ascending"; an entry with no
                            // "[" or more than one produces a warning and is skipped.
                            String[] split = s.split("\\[");
                            if (split.length == 2) {
                                search.getSortingFields()
                                        .add(new SavedSearchSortField(split[0].trim(), split[1].replace("]", "").trim()));
                            } else {
                                addWarning(iu.getFormattedString(
                                        "RelativityCreateSavedSearchOperation.Warning.InvalidSortingField", name, s));
                            }
                        }
                    }

                    savedSearchQueries.add(search);
                }

                // Fixed before creation starts and used as the denominator for progress.
                totalSavedSearches = savedSearchQueries.size();
                stageName = iu.getString("RelativityCreateSavedSearchOperation.Stage.AddingSavedSearches");
                percentageComplete = 0.1;

                // Field map keyed by name; it is used to verify the query and to filter sort and
                // display fields.
                Map<String, DocumentField> workspaceFields = relativityRestClient
                        .getDocumentSavedSearchFields(workspaceArtifactId);

                RelativitySearchCriteriaUtils utils = RelativitySearchCriteriaUtils.getInstance();
                Long rootSearchContainer = relativityRestClient.getSearchContainerRoot(workspaceArtifactId);

                addExecutionLog(iu.getFormattedString(
                        "RelativityCreateSavedSearchOperation.Info.SavedSearchesCount", savedSearchQueries.size()));

                int totalSavedSearchesAdded = 0;
                int totalSavedSearchesErrored = 0;
                int totalSavedSearchesSkipped = 0;
                // These names are accepted as sort and display fields even when the workspace
                // field map does not contain them.
                Set<String> specialFields = new HashSet<>();
                specialFields.add("File Icon");
                specialFields.add("Edit");

                for (SavedSearchRequest savedSearch : savedSearchQueries) {
                    stageName = iu.getFormattedString(
                            "RelativityCreateSavedSearchOperation.Stage.AddingSavedSearchesDetail",
                            String.valueOf(savedSearchesAdded), String.valueOf(totalSavedSearches));
                    // E.g. with 3 of 10 searches processed, progress is 0.1 + 0.3 * 0.9 = 0.37;
                    // the loop runs only when the list is non-empty, so the divisor is never zero
                    // here.
                    percentageComplete = 0.1 + (double) savedSearchesAdded / (double) totalSavedSearches * 0.9;

                    // Any exception inside this block affects only the current search, which is
                    // counted as errored before the loop moves on.
                    try {
                        CriteriaCollection result = null;

                        // An empty query becomes an empty criteria collection with operator NONE;
                        // otherwise the query is parsed and checked against the workspace fields,
                        // and a bad query throws into the catch below.
                        if (savedSearch.getQuery().equals("")) {
                            result = new CriteriaCollection();
                            result.setBooleanOperator(BooleanConditionOperator.NONE);
                        } else {
                            result = utils.verifyAndGetSavedSearch(savedSearch.getQuery(), workspaceFields);
                        }

                        // -1 marks "no container", meaning the search stays in the root search
                        // container.
                        long searchContainerArtifactId = -1;

                        if (savedSearch.getSearchContainer() != null
                                && !savedSearch.getSearchContainer().trim().equals("")) {
                            // The path is split on backslashes and blank segments are dropped,
                            // e.g. "\Reports\\Q1 " becomes ["Reports", "Q1"]; a path that is only
                            // separators leaves the id at -1.
                            String[] searchContainers = savedSearch.getSearchContainer().split("\\\\");
                            List<String> searchContainerPath = new ArrayList<>();
                            for (String searchContainer : searchContainers) {
                                if (searchContainer.trim().length() > 0) {
                                    searchContainerPath.add(searchContainer.trim());
                                }
                            }

                            if (searchContainerPath.size() > 0) {
                                searchContainerArtifactId = relativityRestClient.getOrCreateSearchContainer(
                                        workspaceArtifactId, rootSearchContainer, searchContainerPath);
                            }

                        }

                        // Duplicates are matched by exact name, and only within the target
                        // container; a skipped search counts toward progress but not toward the
                        // added total.
                        if (searchContainerArtifactId != -1) {
                            Set<String> existingSavedSearches = relativityRestClient.getSearchContainerItemNames(
                                    workspaceArtifactId, searchContainerArtifactId);

                            if (existingSavedSearches.contains(savedSearch.getName())) {
                                addWarning(iu.getFormattedString(
                                        "RelativityCreateSavedSearchOperation.Warning.SavedSearchExistsDetailed",
                                        savedSearch.getName(), savedSearch.getSearchContainer()));
                                totalSavedSearchesSkipped++;
                                savedSearchesAdded++;
                                continue;
                            }

                        } else {
                            Set<String> existingSavedSearches = relativityRestClient
                                    .getSearchContainerItemNames(workspaceArtifactId, rootSearchContainer);
                            if (existingSavedSearches.contains(savedSearch.getName())) {
                                addWarning(iu.getFormattedString(
                                        "RelativityCreateSavedSearchOperation.Warning.SavedSearchExists",
                                        savedSearch.getName()));
                                totalSavedSearchesSkipped++;
                                savedSearchesAdded++;
                                continue;
                            }
                        }

                        // Unlike container paths, blank segments here are trimmed but kept, and
                        // each folder path is resolved to an artifact id in the workspace.
                        List<Long> scopeFolderArtifactIds = new ArrayList<>();
                        if (savedSearch.getScopeFolders() != null && savedSearch.getScopeFolders().size() > 0) {
                            for (String scopeFolder : savedSearch.getScopeFolders()) {
                                String[] scopeFolders = scopeFolder.split("\\\\");
                                List<String> scopeFolderPath = new ArrayList<>();
                                for (String folder : scopeFolders) {
                                    scopeFolderPath.add(folder.trim());
                                }
                                if (scopeFolderPath.size() > 0) {
                                    long scopeFolderArtifactId = relativityRestClient.getFolderArtifactIdId(
                                            workspaceArtifactId.longValue(), scopeFolderPath, true);
                                    scopeFolderArtifactIds.add(scopeFolderArtifactId);
                                }
                            }

                            // Ids are set only when scope folders were given; otherwise the
                            // request keeps whatever ids it already had.
                            savedSearch.setScopeFolderArtifactIds(scopeFolderArtifactIds);
                        }

                        List<SavedSearchSortField> sortingFields = new ArrayList<>();
                        if (savedSearch.getSortingFields() != null && savedSearch.getSortingFields().size() > 0) {
                            for (SavedSearchSortField sortField : savedSearch.getSortingFields()) {
                                if (workspaceFields.containsKey(sortField.getName())
                                        || specialFields.contains(sortField.getName())) {
                                    sortingFields.add(sortField);
                                } else {
                                    addWarning(iu.getFormattedString(
                                            "RelativityCreateSavedSearchOperation.Warning.MissingSortingField",
                                            savedSearch.getName(), sortField.getName()));
                                }
                            }
                        }

                        // The request's sort list is replaced even when every sort field was
                        // rejected, leaving it empty.
                        savedSearch.setSortingFields(sortingFields);

                        List<String> validFields = new ArrayList<>();
                        if (savedSearch.getFields() != null && savedSearch.getFields().size() > 0) {
                            for (String field : savedSearch.getFields()) {
                                if (workspaceFields.containsKey(field) || specialFields.contains(field)) {
                                    validFields.add(field);
                                } else {
                                    addWarning(iu.getFormattedString(
                                            "RelativityCreateSavedSearchOperation.Warning.MissingField",
                                            savedSearch.getName(), field));
                                }
                            }
                        }

                        savedSearch.setFields(validFields);

                        // The search is created first and moved afterwards, so it already exists
                        // in the workspace before any move is attempted.
                        Long savedSearchArtifactId = relativityRestClient.createSavedSearch(workspaceArtifactId,
                                result, savedSearch);

                        if (searchContainerArtifactId != -1) {
                            try {
                                relativityRestClient.moveSavedSearch(workspaceArtifactId, searchContainerArtifactId,
                                        savedSearchArtifactId);
                                addExecutionLog(iu.getFormattedString(
                                        "RelativityCreateSavedSearchOperation.Info.CreateSavedSearchInFolder",
                                        savedSearch.getName(), String.valueOf(savedSearchArtifactId),
                                        savedSearch.getSearchContainer()));
                            } catch (Exception e) {
                                // A failed move counts the search as errored, not added, although
                                // it was already created and stays where it was created.
                                LOGGER.error("Cannot move saved search", e);
                                totalSavedSearchesErrored++;

                                addWarning(iu.getFormattedString(
                                        "RelativityCreateSavedSearchOperation.Warning.UnableToMoveSavedSearch",
                                        savedSearch.getName(), savedSearch.getSearchContainer(), e.getMessage()));
                                continue;
                            }

                        } else {
                            addExecutionLog(iu.getFormattedString(
                                    "RelativityCreateSavedSearchOperation.Info.CreateSavedSearch", savedSearch.getName(),
                                    String.valueOf(savedSearchArtifactId)));
                        }

                        totalSavedSearchesAdded++;
                        savedSearchesAdded++;
                    } catch (Exception e) {
                        LOGGER.error("Cannot add saved search", e);
                        addWarning(iu.getFormattedString(
                                "RelativityCreateSavedSearchOperation.Warning.UnableToAddSavedSearch",
                                savedSearch.getName(), e.getMessage()));
                        totalSavedSearchesErrored++;
                        savedSearchesAdded++;
                    }
                }

                // Summary lines are written only for non-zero counts; the errored count is raised
                // as a warning rather than a log entry.
                if (totalSavedSearchesAdded > 0) {
                    addExecutionLog(iu.getFormattedString(
                            "RelativityCreateSavedSearchOperation.Info.SavedSearchesAddedCount",
                            totalSavedSearchesAdded));
                }

                if (totalSavedSearchesSkipped > 0) {
                    addExecutionLog(iu.getFormattedString(
                            "RelativityCreateSavedSearchOperation.Info.SavedSearchesSkippedCount",
                            totalSavedSearchesSkipped));
                }

                if (totalSavedSearchesErrored > 0) {
                    addWarning(iu.getFormattedString(
                            "RelativityCreateSavedSearchOperation.Info.SavedSearchesErroredCount", totalSavedSearchesErrored));
                }

                // Set just below 1 before trackFinished is called at the end of the run.
                percentageComplete = 0.99;

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Produces text such as "37.00% / <stage>" from 0.37; a NaN percentage leaves only the
        // stage part, and an empty stage leaves only the percentage.
        String result = "";
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }

}
