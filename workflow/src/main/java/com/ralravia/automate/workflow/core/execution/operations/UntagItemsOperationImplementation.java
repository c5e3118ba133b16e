/*
 * Runs the untag operation on its own thread. It expands parameters in the scope and prefix,
 * snapshots every tag in the case, and counts the items in scope that carry a targeted tag. If
 * that count is positive, it removes each targeted tag from the matching items in scope through
 * the bulk annotater. In UNTAG_AND_DELETE mode it then deletes targeted tags that no items carry
 * any more. The worker thread writes the transient stage name and tag counters, and the progress
 * methods read them. A stop request is honoured before any work starts and before each tag in both
 * loops.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.untagitems.TagsToRemove;
import com.ralravia.automate.workflow.core.execution.options.untagitems.UntagItemsMethod;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.List;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class UntagItemsOperationImplementation extends UntagItemsOperation {
    /**
     * The logger is keyed to the parent class, so log lines appear under UntagItemsOperation.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils
            .getLogger(UntagItemsOperation.class);
    /**
     * Shown in the progress text. Until a stage is set it is null, and the progress text then
     * carries only the percentage.
     */
    private transient String stageName;
    private transient int stageCount;
    /**
     * Denominator for progress: the number of all tags in the case, including tags that are not
     * targeted. The processed count only rises for targeted tags, so in prefix mode the fraction
     * can stay below 1.
     */
    private transient long countTagsToProcess;
    private transient long countTagsProcessed;

    @Override
    public void startTriggered() throws Exception {
        executionContext.closeAllTabs();
        // Running on a separate thread lets startTriggered return at once. Any exception is caught
        // and stored in exception, and the state is set to ERROR, instead of being thrown to the
        // caller.
        startTriggerThread = new Thread(() -> {
            try {
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                // The expanded scope overwrites the field, so every later query in this run uses
                // the expanded text.
                scope = executionContext.evalParameters(scope, this);
                long scopeCount = executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.ScopeQuery", scope));
                addExecutionLog(iu.getNumeralString("UntagItemsOperation.Log.ScopeCount", Long.valueOf(scopeCount)));
                String effectiveTagPrefix = executionContext.evalParameters(tagPrefix, this);
                effectiveTagPrefix = effectiveTagPrefix.trim();

                // If you have a tag such as "mytag|", matches on prefix "mytag|" would find no tags, so
                // ensure we trim off any trailing | symbol off the prefix before proceeding
                if (effectiveTagPrefix.endsWith("|")) {
                    effectiveTagPrefix = effectiveTagPrefix.substring(0, effectiveTagPrefix.length() - 1);
                }

                // This snapshot is iterated by both the untag loop and the delete loop.
                Set<String> caseTags = executionContext.nuixCase.getAllTags();

                countTagsToProcess = caseTags.size();
                countTagsProcessed = 0L;

                boolean removeAllTags = tagsToRemove == TagsToRemove.ALL;
                boolean removeByPrefix = tagsToRemove == TagsToRemove.BY_PREFIX;

                // Nothing is changed when the case has no tags, or when the prefix is blank
                // outside ALL mode. For example, a prefix of "|" trims to "" and triggers the
                // blank-prefix warning. Either way the run still reaches trackFinished.
                if ((effectiveTagPrefix.length() <= 0 && !removeAllTags) || countTagsToProcess <= 0L) {
                    if (countTagsToProcess <= 0L) {
                        addWarning(iu.getString("UntagItemsOperation.Warning.NoTagsInCase"));
                    } else {
                        addWarning(iu.getString("UntagItemsOperation.Warning.TagNullOrBlank"));
                    }
                } else {
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    stageName = iu.getString("UntagItemsOperation.Stage.RemovingTags");
                    // A stage count of 1 divides the progress fraction, so one pass over the tags
                    // spans 0 to 100%.
                    stageCount = 1;
                    addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.TagsToRemove", tagsToRemove));

                    if (removeByPrefix) {
                        addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.TagsPrefix", effectiveTagPrefix));
                    }

                    addExecutionLog(iu.getFormattedString("UntagItemsOperation.Log.RemoveTagMethod", untagItemsMethod));
                    // The escaped prefix is used only in queries. The loop comparisons below test
                    // raw tag names against the raw prefix.
                    String escapedTagPrefix = escapeLucene(effectiveTagPrefix);
                    long countItemsUntagged = 0L;

                    // This item count decides whether the untag loop runs at all, and it is
                    // reported when the loop ends.
                    if (removeAllTags) {
                        String rightQuery = "has-tag:1";
                        String query = NuixUtils.addAndQuery(scope, rightQuery);
                        countItemsUntagged = executionContext.nuixCase.count(query);
                    } else if (removeByPrefix) {
                        // For the prefix Review, this matches the tag Review itself and nested
                        // tags such as Review|Hot, but not Reviewer.
                        String rightQuery = "tag:(\"" + escapedTagPrefix + "\" OR \"" + escapedTagPrefix + "|*\")";
                        String query = NuixUtils.addAndQuery(scope, rightQuery);
                        countItemsUntagged = executionContext.nuixCase.count(query);
                    }

                    if (countItemsUntagged > 0L) {
                        LOGGER.info("Removing previous tags");

                        addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsRemoved"));
                        Set<Item> taggedItems;

                        // A tag is targeted if it equals the prefix, starts with the prefix plus
                        // "|", or ALL mode is on. The same rule is used in the delete loop.
                        for (String caseTag : caseTags) {
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            if (removeByPrefix)
                                LOGGER.info("Checking tag " + caseTag + " vs prefix " + effectiveTagPrefix);

                            // Skip if this tag is not one we want to unassign (based on prefix or removeAllTags is true)
                            if (!caseTag.equals(effectiveTagPrefix)
                                    && !caseTag.startsWith(effectiveTagPrefix + "|")
                                    && !removeAllTags) {
                                continue;
                            }

                            LOGGER.info("Removing tag: " + caseTag);
                            stageName = iu.getFormattedString("UntagItemsOperation.Stage.UntaggingItems", caseTag);
                            // The scope restricts the search, so items outside the scope keep the
                            // tag.
                            String tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
                            String query = NuixUtils.addAndQuery(scope, tagQuery);
                            LOGGER.info("- Searching for " + tagQuery);
                            taggedItems = executionContext.nuixCase.searchUnsorted(query);

                            if (!taggedItems.isEmpty()) {
                                LOGGER.info("- Untagging " + taggedItems.size() + " items");
                                bulkAnnotater.removeTag(caseTag, taggedItems);
                                addExecutionLog("\t" + iu.getFormattedString("UntagItemsOperation.Log.CaseTag", caseTag));
                            }

                            // The tag is counted as processed even when it had no items in scope.
                            countTagsProcessed += 1L;
                        }

                        addExecutionLog(iu.getNumeralString("UntagItemsOperation.Log.TagsRemovedFrom", Long.valueOf(countItemsUntagged)));
                        // The counter is reset so that progress restarts from zero and counts
                        // deletions in the next phase.
                        countTagsProcessed = 0L;
                    } else {
                        addExecutionLog(iu.getString("UntagItemsOperation.Log.NoItemsToUntag"));
                    }

                    if (untagItemsMethod == UntagItemsMethod.UNTAG_AND_DELETE) {
                        stageName = iu.getString("UntagItemsOperation.Stage.DeletingTags");
                        addExecutionLog(iu.getString("UntagItemsOperation.Log.TagsDeleted"));

                        for (String caseTag : caseTags) {
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            String tagQuery = "tag:\"" + escapeLucene(caseTag) + "\"";
                            // This count covers the whole case, not just the scope. A tag still
                            // held by items outside the scope is therefore never deleted.
                            boolean isTagEmpty = executionContext.nuixCase.count(tagQuery) == 0L;

                            // Skip if this tag is not one we want to delete (based on prefix or removeAllTags is true AND this tag no longer has any assigned items)
                            if (!caseTag.equals(effectiveTagPrefix)
                                    && !caseTag.startsWith(effectiveTagPrefix + "|")
                                    && !removeAllTags
                                    || !isTagEmpty) {
                                continue;
                            }

                            LOGGER.info("Delete tag " + caseTag);
                            stageName = iu.getFormattedString("UntagItemsOperation.Stage.DeletingTag", caseTag);

                            // deleteTag receives the escaped tag name. A tag counts as processed
                            // only when the call returns true.
                            if (executionContext.nuixCase.deleteTag(escapeLucene(caseTag))) {
                                countTagsProcessed += 1L;
                                addExecutionLog("\t" + iu.getFormattedString("UntagItemsOperation.Log.CaseTag", caseTag));
                            }
                        }
                    }

                }

                // Reached on both the warning path and the normal path. A stop request returns
                // earlier and goes through trackStopped instead.
                trackFinished();
            } catch (Exception ex) {
                LOGGER.error("Operation unchecked exception", ex);
                exception = ex;
                executionState = ExecutionState.ERROR;
            }

        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Puts a backslash before every backslash, double quote, asterisk and question mark, and
     * copies all other characters unchanged. For example, a"b? becomes a\"b\?.
     */
    private String escapeLucene(String query) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < query.length(); ++i) {
            char ch = query.charAt(i);
            if (ch == '\\' || ch == '"' || ch == '*' || ch == '?') {
                sb.append('\\');
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0D;
        double percentProcessed = 0.0D;
        if (countTagsToProcess > 0L) {
            percentProcessed = (double) countTagsProcessed / (double) countTagsToProcess;
        }

        if (stageCount > 0) {
            percentageComplete = percentProcessed / (double) stageCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999D);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 1.0E-4D);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0D);
        }

        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
            result = result + " / ";
            result = result + iu.getNumeralString("UntagItemsOperation.Progress.TagsProcessed", Long.valueOf(countTagsProcessed));
        }

        return result;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // A trimmed prefix that is empty is rejected, but only in BY_PREFIX mode.
        if (tagPrefix.trim().length() == 0 && tagsToRemove == TagsToRemove.BY_PREFIX) {
            prerequisites.add(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank"));
        }

        return prerequisites;
    }
}
