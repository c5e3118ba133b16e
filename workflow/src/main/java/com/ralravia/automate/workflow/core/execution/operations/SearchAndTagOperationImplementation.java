/*
 * Runs a list of keyword searches against a Nuix case on a background thread and, depending on
 * flags, tags the hits and their descendants, families and top-level items under a prefix. It can
 * split each search by custodian, count items and audited sizes, and work out which items matched
 * only one custodian and keyword pair. It can also write a spreadsheet or PDF report from a
 * template. startTriggered evaluates the scope and starts the worker, which fills the sorted
 * results map, the exclusive-hit trackers and the totals before writeReport reads them. The worker
 * updates stageId, stageCount and stageName, and the progress methods read them from other
 * threads. The stop flag is checked before each search and custodian pair.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.execution.options.searchandtag.RemoveTagsMethod;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * The implementation class for the {@link SearchAndTagOperation} operation.
 */
public class SearchAndTagOperationImplementation extends SearchAndTagOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndTagOperationImplementation.class);

	// Marker for items hit by more than one keyword
	private final transient String MULTIPLE_KEYWORDS = "__AUTOMATE_MULT__";

	/**
	 * Total number of progress steps, fixed before searching starts; getPercentageComplete divides
	 * stageId by it.
	 */
	private transient int stageCount;
	/**
	 * Number of progress steps finished so far; reset to zero before the scope search.
	 */
	private transient int stageId;
	/**
	 * Label of the step in progress, appended to the printable percentage.
	 */
	private transient String stageName;
	/**
	 * Set by stopTriggered and checked by the worker before each search and custodian pair.
	 */
	private transient boolean stopTriggered = false;
	/**
	 * Tag prefix after parameter evaluation, trimming and removal of one trailing pipe; when
	 * empty, tags start directly with "Hits|", "Families|" and so on.
	 */
	private transient String effectiveTagPrefix;
	/**
	 * One entry per search row and custodian that ran, keyed custodian + "-" + 9-digit search
	 * number + "-" + keyword. The padding makes the TreeMap keep input order within a custodian:
	 * "North-000000002-a" sorts before "North-000000012-b", which unpadded "2" and "12" would not.
	 */
	private transient SortedMap<String, SearchAndTagReportItemStats> results;
	/**
	 * Distinct-item counts and sizes across all rows; built only when computeTotals is set and
	 * read by writeReport.
	 */
	private transient SearchAndTagReportItemStats totals;
	/**
	 * Number of items in the evaluated scope; when zero, every keyword search is skipped and
	 * returns no items.
	 */
	private transient long countItemsToProcess;

	// Per-item keyword trackers used to identify exclusive hits
	private transient ConcurrentHashMap<Item, String> uniqueHitsTracker;
	/**
	 * Each tracker maps an item to the "custodian-keyword" of the first row that reached it, or to
	 * MULTIPLE_KEYWORDS once a different pair reached it; this one covers top-level items.
	 */
	private transient ConcurrentHashMap<Item, String> uniqueTopLevelTracker;
	/**
	 * Same scheme as the top-level tracker, applied to family items.
	 */
	private transient ConcurrentHashMap<Item, String> uniqueFamilyTracker;
	/**
	 * Case custodians sorted case-insensitively, followed by "" for items without a custodian;
	 * when breakdownByCustodian is off, the list holds only "".
	 */
	private transient List<String> custodians;

	/**
	 * Evaluates the scope and report template path on the calling thread, then starts the worker
	 * thread and returns at once. The worker reports failure through exception and executionState
	 * and reports a stop through executionState.
	 */
	@Override
	public void startTriggered() throws Exception {

		// Evaluate parameters before starting the worker thread
		scope = executionContext.evalParameters(scope, this);
		// Evaluated here because writeReport reads the path later, on the worker thread.
		customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath, this);

		// Every keyword query is ANDed with the scope, so adding "has-exclusion:0" here leaves
		// excluded items out of all searches and counts.
		if (!searchExcludedItems) {
			scope = NuixUtils.addAndQuery(scope, "has-exclusion:0");
			LOGGER.info("Excluded items were not selected, built search scope to:\t" + scope);
		}
		else {
			addExecutionLog(iu.getString("SearchAndTagOperation.Log.SearchExcludedItems"));
		}

		// Runs the whole search, tag and report sequence; any Throwable ends it and is stored as
		// the operation's exception with ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
				// New trackers each run, so exclusive-hit state from an earlier run cannot leak
				// into this one.
				uniqueHitsTracker = new ConcurrentHashMap<>();
				uniqueTopLevelTracker = new ConcurrentHashMap<>();
				uniqueFamilyTracker = new ConcurrentHashMap<>();
				// Unions across all rows, used only for totals, so an item hit by several keywords
				// is counted once.
				Set<Item> allItemsWithHits = new HashSet<>();
				Set<Item> allFamiliesWithHits = new HashSet<>();
				Set<Item> allTopLevelHits = new HashSet<>();
				Set<Item> allDescendantsWithHits = new HashSet<>();
				Set<Item> allExclusiveItemsWithHits = new HashSet<>();
				Set<Item> allExclusiveFamiliesWithHits = new HashSet<>();
				Set<Item> allExclusiveTopLevelHits = new HashSet<>();
				results = new TreeMap<String, SearchAndTagReportItemStats>();

				executionContext.closeAllTabs();

				// Evaluated on the worker thread; the result is trimmed next.
				effectiveTagPrefix = executionContext.evalParameters(tagPrefix, this);
				// Strip a trailing | character, which would interfere with the tag manipulation below
				effectiveTagPrefix = effectiveTagPrefix.trim();
				// For example, "Proj|" becomes "Proj", giving "Proj|Hits|fraud" instead of
				// "Proj||Hits|fraud".
				if(effectiveTagPrefix.endsWith("|")) {
					effectiveTagPrefix = effectiveTagPrefix.substring(0, effectiveTagPrefix.length()-1);
				}
				
				// Bulk annotater used for all tagging below
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

				if(effectiveTagPrefix.length() > 0) {
					addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TagPrefix", effectiveTagPrefix));
				}

				// Previous tags are only removed when this run will tag again.
				if (assignTags && removePreviousTags) {
					stageName = iu.getString("SearchAndTagOperation.Stage.RemovingPreviousTags");
					
					// An unset method falls back to renaming, which keeps the old tags under
					// another name instead of removing them.
					if (removePreviousMethod == null) {
						removePreviousMethod = RemoveTagsMethod.RENAME;
					}
					addExecutionLog(removePreviousMethod.toString());
				
				// Removal needs a prefix to choose which tags to touch; with an empty prefix
				// nothing is removed and a warning is added instead.
				if(effectiveTagPrefix.length() > 0) {
				
					// Both untag methods remove the tag from every item carrying it; only
					// UNTAG_AND_DELETE also deletes the tag afterwards.
					if (removePreviousMethod == RemoveTagsMethod.UNTAG_AND_DELETE || removePreviousMethod == RemoveTagsMethod.UNTAG) {
						Set<String> caseTags = executionContext.nuixCase.getAllTags();
						Set<String> tagsToDelete = new HashSet<>();
						LOGGER.info("Removing previous tags");
						for (String caseTag : caseTags) {
							LOGGER.info("Checking tag " + caseTag + " vs prefix " + effectiveTagPrefix);
							// Matches the prefix itself or anything below it. Prefix "Proj"
							// matches "Proj" and "Proj|Hits|x" but not "Project|Hits|x".
							if (caseTag.equals(effectiveTagPrefix) || caseTag.startsWith(effectiveTagPrefix + "|")) {
								LOGGER.info("Removing tag: " + caseTag);
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.UntaggingItems", caseTag);
								// Double quotes in the tag name are escaped so the name stays
								// inside the quoted tag query.
								String tagQuery = "tag:\"" + caseTag.replace("\"", "\\\"") + "\"";
								LOGGER.info("- Searching for " + tagQuery);
								Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted(tagQuery);
								LOGGER.info("- Untagging " + taggedItems.size() + " items");
								bulkAnnotater.removeTag(caseTag, taggedItems);
								// Collected so deletion can run after every matching tag has been
								// untagged.
								tagsToDelete.add(caseTag);
							}
						}
						if (removePreviousMethod == RemoveTagsMethod.UNTAG_AND_DELETE) {
							for (String caseTag : tagsToDelete) {
								LOGGER.info("Delete tag " + caseTag);
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.DeletingTag", caseTag);
								executionContext.nuixCase.deleteTag(caseTag);
							}
						}
					}
					else if (removePreviousMethod == RemoveTagsMethod.RENAME) {
						// Moves the prefix tag under "Automate|SearchAndTagOld|" with the prefix
						// and the evaluated {date_time} appended, so old tags stay in the case but
						// out of the new prefix.
						String renameTag = "Automate|SearchAndTagOld|" + effectiveTagPrefix + "_" + executionContext.evalParameters("{date_time}", this);
						LOGGER.info("Removing previous tags " + effectiveTagPrefix + " to " + renameTag);
						// A failed rename becomes a warning and the run continues, so new tags may
						// then sit beside old ones.
						try {
							executionContext.nuixCase.renameTag(effectiveTagPrefix, renameTag);
						}
						catch (Exception e) {
							LOGGER.error("Cannot remove previous tags.", e);
							// Prefers the cause's message when one exists, since it is reported
							// instead of the outer exception's.
							if (e.getCause() != null) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotRemovePreviousTags", e.getCause().getLocalizedMessage()));
							}
							else {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotRemovePreviousTags", e.getLocalizedMessage()));
							}
						}
					}
				}
				else {
					addWarning(iu.getString("SearchAndTagOperation.Warning.RemoveTagsNoPrefixProvided"));
				}

				}

				// Runs before the stage count below, which is computed from searches.size(); a
				// null file name is treated as "" before evaluation.
				if (useKeywordsFile) {
					if (keywordsFileName == null) {
						keywordsFileName = "";
					}
					keywordsFileName = executionContext.evalParameters(keywordsFileName, this);
					loadListFromFile(new File(keywordsFileName));
					addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.KeywordsFile", keywordsFileName));
				}

				// One slot for the "" custodian plus one per case custodian, matching the
				// custodians list built below. With 10 searches and 3 custodians, custodiansCount
				// is 4, giving a base of 41 stages (the extra 1 is the scope search), 81 with
				// tagging, 121 with exclusive hits and 122 with a report.
				int custodiansCount = 1;
				if (breakdownByCustodian) {
					custodiansCount += executionContext.nuixCase.getAllCustodians().size();
				}
				stageCount = searches.size() * custodiansCount + 1;
				if (assignTags) {
					stageCount += searches.size() * custodiansCount;
				}
				if (identifyExclusiveHits) {
					stageCount += searches.size() * custodiansCount;
				}
				if (writeReport) {
					stageCount++;
				}
				// Progress restarts here; each completed step below increments it.
				stageId = 0;


				// Search failures are gathered and reported in one warning after all searches.
				boolean detectedSearchErrors = false;
				// One tab-separated line per failed row: tag name, raw query, effective query.
				String keywordErrorMessages = "";

				addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ScopeQuery", scope));
				stageName = iu.getString("SearchAndTagOperation.Stage.SearchingOfItemsInScope");
				// Evaluated and trimmed again before use; the resulting item set later restricts
				// descendants, families and top-level items to the scope.
				scope = executionContext.evalParameters(scope, this);
				scope = scope.trim();
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				countItemsToProcess = scopeItems.size();
				addExecutionLog(iu.getNumeralString("SearchAndTagOperation.Log.ScopeCount", countItemsToProcess));
				// Counts the scope search, the extra stage added to stageCount.
				stageId++;
				// Builds the field list for the execution log only; the fields actually searched
				// are set per query below.
				List<String> searchOptions = new ArrayList<>();
				if (searchContent) searchOptions.add("content");
				if (searchProperties) searchOptions.add("properties");
				if (searchCommunications) searchOptions.add("communications");
				if (searchNames) searchOptions.add("names");
				if (searchPathNames) searchOptions.add("path names");
				if (searchEvidenceMetadata) searchOptions.add("evidence metadata");
				addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.SearchFields", defaultNuixSearchLocations ? iu.getString("SearchAndTagOperation.Log.SearchFieldsAll") : String.join(", ", searchOptions)));

			
				// Build list of custodians
				custodians = new ArrayList<>();
				// Only with breakdown on; otherwise the list ends up holding just "".
				if (breakdownByCustodian) {
					custodians.addAll(executionContext.nuixCase.getAllCustodians());
					custodians.sort(String::compareToIgnoreCase);
				}
				// Added last so no-custodian rows run after named custodians; with breakdown off
				// this single entry means "every custodian".
				custodians.add("");
				
				// One-based row number used in the results key; it advances even for rows that are
				// then skipped.
				int searchCount = 0;
				// Each row holds the tag name at index 0, the query at index 1 and, optionally,
				// extra text at index 2.
				for (Object[] search : searches) {
					searchCount++;
					for (String custodian : custodians) {
						String printableCustodian = custodian;
						if (custodian.length() == 0) {
							printableCustodian = iu.getString("SearchAndTagOperation.Log.NoCustodian");
						}
						SearchAndTagReportItemStats resultStats = new SearchAndTagReportItemStats();
						resultStats.custodian = custodian;

						// A stop returns without reporting or calling trackFinished, leaving the
						// state STOPPED.
						if (stopTriggered) {
							executionState = ExecutionState.STOPPED;
							return;
						}

						// If evaluation fails, only a warning is added and the unevaluated text is
						// used.
						String tagName = search[0].toString().trim();

						try {
							tagName = executionContext.evalParameters(tagName, this);
						} catch (ParameterException e) {
							addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ExceptionMessageWarning", e.getLocalizedMessage()));
						}
						String query = search[1].toString().trim();
						String originalQuery = query;

						try {
							query = executionContext.evalParameters(query, this);
						} catch (ParameterException e) {
							addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ExceptionMessageWarning", e.getLocalizedMessage()));
						}

						// A row with a blank tag is skipped and gets no results entry; the warning
						// is only added when the query is not also blank, so fully empty rows are
						// dropped silently.
						if (tagName.length() == 0) {
							if (query.length() > 0) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.SkippedQueryBlankTag", query));
							}
							continue;
						}
						// A tag without a query is skipped with a warning and no results entry.
						if (query.length() == 0) {
							addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.SkippedTagBlankQuery", tagName));
							continue;
						}

						resultStats.keyword = tagName;
						resultStats.searchQuery = query;

						stageName = iu.getFormattedString("SearchAndTagOperation.Stage.SearchingForItems", tagName);
						// With the map left empty, Nuix searches its default fields.
						Map<String, Object> nuixSearchOptions = new HashMap<>();
						// Custom search locations: the query is parenthesised and the chosen
						// fields go into the "defaultFields" option, which is filled through the
						// list reference after it is put in the map.
						if (!defaultNuixSearchLocations) {
							List<String> defaultFields = new ArrayList<String>();
							nuixSearchOptions.put("defaultFields", defaultFields);
							String fullScope = "(" + query + ")";
							
							if (searchContent) defaultFields.add("content");
							if (searchProperties) defaultFields.add("properties");
							// Communications expands into five address fields.
							if (searchCommunications) {
								defaultFields.add("to");
								defaultFields.add("from");
								defaultFields.add("cc");
								defaultFields.add("bcc");
								defaultFields.add("sender");
							}
							if (searchNames) defaultFields.add("name");
							if (searchPathNames) defaultFields.add("path-name");
							if (searchEvidenceMetadata) defaultFields.add("evidence-metadata");
							// Custom metadata is searched as an OR clause; for query "fraud" the
							// result is "(fraud) OR custom-metadata:*:(fraud)".
							if (searchCustomMetadata) {
								if (fullScope.length() > 0) {
									fullScope = fullScope + " OR ";
								}
								fullScope = fullScope + "custom-metadata:*:(" + query + ")";
							}
							
							query = fullScope;

							if (fullScope.trim().length() == 0) {
								// Fall back to a query on a non-existent flag, which matches nothing
								query = "flag:AUTOMATE_INEXISTANT";
							}
						}
						// Restricts the keyword to the scope; with breakdown on, it is then
						// restricted to the custodian or, for "", to items with no custodian.
						query = NuixUtils.addAndQuery(scope, query);
						if (breakdownByCustodian) {
							if (custodian.length() > 0) {
								query = NuixUtils.addAndQuery(query, "custodian:\"" + custodian + "\"");
							}
							else {
								query = NuixUtils.addAndQuery(query, "has-custodian:0");
							}
						}
						// For prefix "Proj" and keyword "fraud" this gives "Proj|Hits|fraud"; with
						// an empty prefix it gives "Hits|fraud".
						String hitsTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "Hits|" + tagName;
						// Starts empty so that, if the search throws, the steps below see no hits.
						Set<Item> items = new HashSet<Item>();
						
						try {
							// A non-empty third column only flags the row and warns; the query
							// still runs.
							if (search.length > 2 && search[2] != null && search[2].toString().length() > 0) {
								resultStats.additionalTextAfterQuery = true;
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.KeywordContainsAdditionalText", tagName));
							}
							stageName = iu.getFormattedString("SearchAndTagOperation.Stage.Searching", tagName);
							// Skips the case search entirely when the scope holds nothing.
							if (countItemsToProcess > 0) {
								LOGGER.info("Searching for: " + query);
								items = executionContext.nuixCase.searchUnsorted(query, nuixSearchOptions);
							}
							else {
								LOGGER.info("Skipping query because there are 0 items in scope: " + query);
								items = new HashSet<Item>();
							}
							
							if (logResults) {
								if (breakdownByCustodian) {
									addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.HitsTagName", hitsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", items.size()));
									 
								}
								else {
									addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.HitsTagName", hitsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", items.size()));
								}
							}
							// Counts raw hits; descendants, families and top-level items are
							// counted separately below.
							resultStats.hitsCount = items.size();

							if (computeSize) {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingHitsSize", tagName);
								// Audited size summed over the hit items; it stays at its default
								// unless computeSize is set.
								resultStats.hitsSize = ItemsUtils.getInstance().getItemsAuditedSize(items);
							}
							if (computeTotals) {
								allItemsWithHits.addAll(items);
							}

						} catch (Exception e) {
							// The row is marked invalid and its tag, raw and effective queries are
							// recorded; processing continues with whatever items holds at that
							// point.
							detectedSearchErrors = true;
							keywordErrorMessages += tagName + "\t" + originalQuery + "\t" + query + "\n";
							LOGGER.error("Error running query " + query, e);
							resultStats.invalidQuery = true;
						}
						
						// Marks hit items for exclusivity. An item first hit by "fraud" for
						// custodian "North" maps to "North-fraud"; a later hit by "bribe" replaces
						// that with the marker, and the marker is never replaced again. A repeat
						// hit by the same pair, for example a duplicate row, leaves the value
						// unchanged.
						if (identifyExclusiveHits) {
							stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingExclusiveHits", tagName);
							for(Item hitItem : items) {
								// If could not insert as new item (aka it was already being tracked)
								// now we check to see if that item was previously tagged with same keyword
								// Different spellings will be reported as multiples, the user will need to untangle that themselves.
								String previousTagName = uniqueHitsTracker.putIfAbsent(hitItem, custodian + "-" + tagName);
								if (previousTagName != null) {
									if(!previousTagName.equals(custodian + "-" + tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
										uniqueHitsTracker.replace(hitItem, MULTIPLE_KEYWORDS);
									}
								}
							}
						}

						// Stays empty unless descendants are requested and there were hits.
						Set<Item> descendantItems = new HashSet<Item>();
						String descendantsTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "Descendants|" + tagName;
						if (identifyDescendants) {
							try {
								// Descendant lookup is skipped for empty hit sets.
								if (items != null && items.size() > 0) {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingDescendantsCount", tagName);

									LOGGER.info("Getting descendant items");
									descendantItems = executionContext.nuixUtilities.getItemUtility().findDescendants(items);

									// Keeps only descendants that are also in scope, so items
									// outside it, such as excluded ones when they are not
									// searched, are not counted or tagged.
									if (scope.length() > 0) {
										LOGGER.info("Intersecting with scopeItems");
										descendantItems = executionContext.nuixUtilities.getItemUtility().intersection(descendantItems, scopeItems);
									}
									else {
										LOGGER.info("Scope is empty, skipping intersection with scope items");
									}
								}
								
								if (logResults) {
									if (breakdownByCustodian) {
										addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.DescendantsTagName", descendantsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", descendantItems.size()));
									}
									else {
										addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.DescendantsTagName", descendantsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", descendantItems.size()));
									}
								}

								// Counts the descendants only, without the hits themselves.
								resultStats.descendantsCount = descendantItems.size();

								if (computeSize) {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingDescendantsSize", tagName);
									resultStats.descendantsSize = ItemsUtils.getInstance().getItemsAuditedSize(descendantItems);
								}

								if(computeTotals) {
									allDescendantsWithHits.addAll(descendantItems);
								}
							} catch (Exception e) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetDescendantsItemsForTag", tagName, e.getLocalizedMessage()));
								LOGGER.warn("Cannot get descendants for " + tagName, e);
							}
						}

						// Families are the hit items' family members, limited to the scope as for
						// descendants.
						Set<Item> familyItems = new HashSet<Item>();
						String familyTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "Families|" + tagName;
						if (identifyFamilies) {
							try {
								if (items != null && items.size() > 0) {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingFamiliesCount", tagName);

									LOGGER.info("Getting family items");
									familyItems = executionContext.nuixUtilities.getItemUtility().findFamilies(items);

									if (scope.length() > 0) {
										LOGGER.info("Intersecting with scopeItems");
										familyItems = executionContext.nuixUtilities.getItemUtility().intersection(familyItems, scopeItems);
									}
									else {
										LOGGER.info("Scope is empty, skipping intersection with scope items");
									}
								}
								if (logResults) {
									if (breakdownByCustodian) {
										addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.FamiliesTagName", familyTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", familyItems.size()));
									}
									else {
										addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.FamiliesTagName", familyTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", familyItems.size()));
									}
								}
								resultStats.familyCount = familyItems.size();

								if (computeSize) {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingFamiliesSize", tagName);
									resultStats.familySize = ItemsUtils.getInstance().getItemsAuditedSize(familyItems);
								}
								if(computeTotals) {
									allFamiliesWithHits.addAll(familyItems);
								}
							} catch (Exception e) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetFamilyItemsForTag", tagName, e.getLocalizedMessage()));
								LOGGER.warn("Cannot get family items for " + tagName, e);
							}

							// Runs even when the family lookup threw, in which case familyItems
							// holds whatever was assigned before the failure.
							if (identifyExclusiveHits) {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingFamiliesExclusiveHits", tagName);
								for(Item familyItem : familyItems) {
									String previousTagName = uniqueFamilyTracker.putIfAbsent(familyItem, custodian + "-" + tagName);
									if (previousTagName != null) {
										if(!previousTagName.equals(custodian + "-" + tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
											uniqueFamilyTracker.replace(familyItem, MULTIPLE_KEYWORDS);								
										}
									}
								}
							}
						}

						// Top-level items are also controlled by identifyFamilies; there is no
						// separate flag for them.
						Set<Item> topLevelItems = new HashSet<Item>();
						String topLevelTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "TopLevel|" + tagName;
						if (identifyFamilies) {
							try {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingTopLevelCount", tagName);

								if (items != null && items.size() > 0) {
									LOGGER.info("Getting top-level items");
									topLevelItems = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);

									if (scope.length() > 0) {
										LOGGER.info("Intersecting with scopeItems");
										topLevelItems = executionContext.nuixUtilities.getItemUtility().intersection(topLevelItems, scopeItems);
									}
									else {
										LOGGER.info("Scope is empty, skipping intersection with scope items");
									}
								}
								if (logResults) {
									if (breakdownByCustodian) {
										addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.TopLevelTagName", topLevelTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", topLevelItems.size()));
									}
									else {
										addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TopLevelTagName", topLevelTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", topLevelItems.size()));
									}
								}
								// Only a count is kept; no audited size is computed for top-level
								// items.
								resultStats.topLevelCount = topLevelItems.size();
								if(computeTotals) {
									allTopLevelHits.addAll(topLevelItems);
								}
							} catch (Exception e) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetTopLevelItemsForTag", tagName, e.getLocalizedMessage()));
								LOGGER.warn("Cannot get top-level items for " + tagName, e);
							}

							if (identifyExclusiveHits) {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingTopLevelExclusiveHits", tagName);
								for(Item topLevelItem : topLevelItems) {
									String previousTagName = uniqueTopLevelTracker.putIfAbsent(topLevelItem, custodian + "-" + tagName);
									if (previousTagName != null) {
										if(!previousTagName.equals(custodian + "-" + tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
											uniqueTopLevelTracker.replace(topLevelItem, MULTIPLE_KEYWORDS);								
										}
									}
								}	
							}
						}

						// Ends the search stage for this row and custodian.
						stageId++;

						// Tags are created before items are added; with alwaysCreateTags, empty
						// tags are still created so every keyword has its tag in the case.
						if (assignTags) {
							try {								
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingHits", tagName);
								LOGGER.info("Tagging " + items.size() + " items with " + hitsTagName);
								if(alwaysCreateTags || items.size() > 0) {
									executionContext.nuixCase.createTag(hitsTagName);
									bulkAnnotater.addTag(hitsTagName, items);
								}
							}
							catch (Exception e) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", hitsTagName, e.getLocalizedMessage()));
								LOGGER.error("Error applying tag " + hitsTagName, e);
								// Only failures on the hits tag and on exclusive tags set
								// invalidTag; failures on descendant, family or top-level tags
								// only add a warning.
								resultStats.invalidTag = true;
							}
							if (identifyDescendants) {
								try {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingDescendants", tagName);
									LOGGER.info("Tagging " + descendantItems.size() + " items with " + descendantsTagName);
									if(alwaysCreateTags || descendantItems.size() > 0) {
										executionContext.nuixCase.createTag(descendantsTagName);
										bulkAnnotater.addTag(descendantsTagName, descendantItems);
									}
								} catch (Exception e) {
									addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", descendantsTagName, e.getLocalizedMessage()));
									LOGGER.error("Error applying tag " + descendantsTagName, e);
								}
							}
							// Family and top-level tagging share one try, so a family tagging
							// failure also skips top-level tagging and the warning names only the
							// family tag.
							if (identifyFamilies) {
								try {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingFamilies", tagName);
									LOGGER.info("Tagging " + familyItems.size() + " items with " + familyTagName);
									if(alwaysCreateTags || familyItems.size() > 0) {
										executionContext.nuixCase.createTag(familyTagName);
										bulkAnnotater.addTag(familyTagName, familyItems);
									}

									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingTopLevel", tagName);
									LOGGER.info("Tagging " + topLevelItems.size() + " items with " + topLevelTagName);
									if(alwaysCreateTags || topLevelItems.size() > 0) {
										executionContext.nuixCase.createTag(topLevelTagName);
										bulkAnnotater.addTag(topLevelTagName, topLevelItems);
									}
								}
								catch (Exception e) {
									addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", familyTagName, e.getLocalizedMessage()));
									LOGGER.error("Error applying tag " + familyTagName, e);
								}
								
							}
							// Ends the tagging stage for this row and custodian.
							stageId++;
						}


						// Rows with the same custodian and keyword on different lines get separate
						// entries, but they share one exclusive-hit set below, keyed without the
						// row number.
						results.put(custodian + "-" + String.format("%09d", searchCount) + "-" + tagName, resultStats);
					}
				}

				// Reports the number of rows in the list, including skipped ones.
				addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.SearchedKeywords", searches.size()));

				// Turns the trackers into per-pair sets: every item whose tracker value is not the
				// marker belongs exclusively to that custodian and keyword.
				if (identifyExclusiveHits) {
					Map<String, Set<Item>> uniqueHitsPerKeyword = new HashMap<>();
					Map<String, Set<Item>> exclusiveTopLevelPerKeyword = new HashMap<>();
					Map<String, Set<Item>> exclusiveFamilyPerKeyword = new HashMap<>();

					stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveHits");
								
					LOGGER.info("Computing exclusive hits");
					for(String sortableKeyword : results.keySet()) {
						SearchAndTagReportItemStats result = results.get(sortableKeyword);
						// Creates an empty set for every pair in results. Each tracker value comes
						// from a row that also reaches results.put, so the lookups below find a
						// set.
						uniqueHitsPerKeyword.put(result.custodian + "-" + result.keyword, new HashSet<Item>());
						exclusiveTopLevelPerKeyword.put(result.custodian + "-" + result.keyword, new HashSet<Item>());
						exclusiveFamilyPerKeyword.put(result.custodian + "-" + result.keyword, new HashSet<Item>());
					}
					
					// Items reached by more than one pair are left out of every set.
					for(Map.Entry<Item, String> entry : uniqueHitsTracker.entrySet()) {
						String uniqueHitsKeyword = entry.getValue();
						if (!uniqueHitsKeyword.equals(MULTIPLE_KEYWORDS)) {
							uniqueHitsPerKeyword.get(uniqueHitsKeyword).add(entry.getKey());
						}
					}
					// Family and top-level trackers are only filled when identifyFamilies is set.
					if (identifyFamilies) {
						stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveFamilies");
						LOGGER.info("Computing exclusive families");
						for(Map.Entry<Item, String> entry : uniqueFamilyTracker.entrySet()) {
							String uniqueFamilyKeyword = entry.getValue();
							if (!uniqueFamilyKeyword.equals(MULTIPLE_KEYWORDS)) {
								exclusiveFamilyPerKeyword.get(uniqueFamilyKeyword).add(entry.getKey());
							}
						}

						stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveTopLevel");
						LOGGER.info("Computing exclusive top-level");
						for(Map.Entry<Item, String> entry : uniqueTopLevelTracker.entrySet()) {
							String uniqueTopLevelKeyword = entry.getValue();
							if (!uniqueTopLevelKeyword.equals(MULTIPLE_KEYWORDS)) {
								exclusiveTopLevelPerKeyword.get(uniqueTopLevelKeyword).add(entry.getKey());
							}
						}
					}

					// One exclusive stage per results entry; each adds its counts, sizes and tags
					// to that row.
					for(String sortableKeyword : results.keySet()) {
						SearchAndTagReportItemStats resultStats = results.get(sortableKeyword);
						// Rows sharing custodian and keyword get the same set and therefore the
						// same exclusive count.
						Set<Item> exclusiveHits = uniqueHitsPerKeyword.get(resultStats.custodian + "-" + resultStats.keyword);
						LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveHits.size() + " exclusive hits.");
						resultStats.exclusiveHitsCount = exclusiveHits.size();
						String tagName = resultStats.keyword;
						String exclusiveHitsTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "ExclusiveHits|" + resultStats.keyword;
						
						String printableCustodian = resultStats.custodian;
						
						if (printableCustodian.length() == 0) {
							printableCustodian = iu.getString("SearchAndTagOperation.Log.NoCustodian");
						}

						if (logResults) {
							if (breakdownByCustodian) {
								addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.HitsExclusiveTagName", exclusiveHitsTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveHits.size()));
							}
							else {
								addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.HitsExclusiveTagName", exclusiveHitsTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveHits.size()));
							}
						}

						if(computeSize) {
							stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingExclusiveHitsSize", tagName);
							resultStats.exclusiveHitsSize = ItemsUtils.getInstance().getItemsAuditedSize(exclusiveHits);
						}

						if (computeTotals) {
							allExclusiveItemsWithHits.addAll(exclusiveHits);
						}

						// These stay null when identifyFamilies is off; every use of them below is
						// inside an identifyFamilies check.
						Set<Item> exclusiveFamily = null;
						Set<Item> exclusiveTopLevel = null;
						String exclusiveFamilyTagName = null;
						String exclusiveTopLevelTagName = null;
						if (identifyFamilies) {
							exclusiveFamily = exclusiveFamilyPerKeyword.get(resultStats.custodian + "-" + resultStats.keyword);
							LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveFamily.size() + " exclusive families.");
							resultStats.exclusiveFamilyCount = exclusiveFamily.size();
							exclusiveFamilyTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "ExclusiveFamilies|" + resultStats.keyword;
							
							if (logResults) {
								if (breakdownByCustodian) {
									addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.FamiliesExclusiveTagName", exclusiveFamilyTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveFamily.size()));
								}
								else {
									addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.FamiliesExclusiveTagName", exclusiveFamilyTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveFamily.size()));
								}
							}

							if (computeSize) {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingExclusiveFamiliesSize", tagName);
								resultStats.exclusiveFamilySize = ItemsUtils.getInstance().getItemsAuditedSize(exclusiveFamily);
							}

							if (computeTotals) {
								allExclusiveFamiliesWithHits.addAll(exclusiveFamily);
							}

							exclusiveTopLevel = exclusiveTopLevelPerKeyword.get(resultStats.custodian + "-" + resultStats.keyword);
							LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveTopLevel.size() + " exclusive top-level hits.");
							resultStats.exclusiveTopLevelCount = exclusiveTopLevel.size();
							exclusiveTopLevelTagName = effectiveTagPrefix + (effectiveTagPrefix.length() > 0 ? "|": "") + "ExclusiveTopLevel|" + resultStats.keyword;

							if (logResults) {
								if (breakdownByCustodian) {
									addExecutionLog(printableCustodian + "\t" + iu.getFormattedString("SearchAndTagOperation.Log.TopLevelExclusiveTagName", exclusiveTopLevelTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveTopLevel.size()));
								}
								else {
									addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TopLevelExclusiveTagName", exclusiveTopLevelTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveTopLevel.size()));
								}
							}

							// No audited size is computed for exclusive top-level items.
							if (computeTotals) {
								allExclusiveTopLevelHits.addAll(exclusiveTopLevel);
							}
						}

						if (assignTags) {
							try {
								stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveHits", tagName);
								LOGGER.info("Tagging " + exclusiveHits.size() + " items with " + exclusiveHitsTagName);
								if(alwaysCreateTags || exclusiveHits.size() > 0) {
									executionContext.nuixCase.createTag(exclusiveHitsTagName);
									bulkAnnotater.addTag(exclusiveHitsTagName, exclusiveHits);
								}
							}
							catch (Exception e) {
								addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", exclusiveHitsTagName, e.getLocalizedMessage()));
								LOGGER.error("Error applying tag " + exclusiveHitsTagName, e);
								resultStats.invalidTag = true;
							}

							if (identifyFamilies) {
								try {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveFamilies", tagName);
									LOGGER.info("Tagging " + exclusiveFamily.size() + " items with " + exclusiveFamilyTagName);
									if(alwaysCreateTags || exclusiveFamily.size() > 0) {
										executionContext.nuixCase.createTag(exclusiveFamilyTagName);
										bulkAnnotater.addTag(exclusiveFamilyTagName, exclusiveFamily);
									}
								}
								catch (Exception e) {
									addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", exclusiveFamilyTagName, e.getLocalizedMessage()));
									LOGGER.error("Error applying tag " + exclusiveFamilyTagName, e);
									resultStats.invalidTag = true;
								}

								try {
									stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveTopLevel", tagName);
									LOGGER.info("Tagging " + exclusiveTopLevel.size() + " items with " + exclusiveTopLevelTagName);
									if(alwaysCreateTags || exclusiveTopLevel.size() > 0) {
										executionContext.nuixCase.createTag(exclusiveTopLevelTagName);
										bulkAnnotater.addTag(exclusiveTopLevelTagName, exclusiveTopLevel);
									}
								}
								catch (Exception e) {
									addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", exclusiveTopLevelTagName, e.getLocalizedMessage()));
									LOGGER.error("Error applying tag " + exclusiveTopLevelTagName, e);
									resultStats.invalidTag = true;
								}
							}
						}
						// Ends the exclusive stage for this results entry.
						stageId++;
					}
				}

				// One warning lists all failed rows using the tab-separated lines gathered above.
				if (detectedSearchErrors) {
					addWarning(iu.getString("SearchAndTagOperation.Warning.KeywordSearchesError") + "\t" + iu.getString("SearchAndTagOperation.Warning.Query") + "\t" + iu.getFormattedString("SearchAndTagOperation.Warning.EffectiveQuery", keywordErrorMessages));
				}

				// Compute totals if requested
				if (computeTotals) {
					// Counts distinct items across rows. If keyword A hits {1,2} and B hits {2,3},
					// totals.hitsCount is 3 while the rows add up to 4.
					totals = new SearchAndTagReportItemStats();
					totals.hitsCount = allItemsWithHits.size();
					totals.familyCount = allFamiliesWithHits.size();
					totals.topLevelCount = allTopLevelHits.size();
					totals.exclusiveHitsCount = allExclusiveItemsWithHits.size();
					totals.exclusiveFamilyCount = allExclusiveFamiliesWithHits.size();
					totals.exclusiveTopLevelCount = allExclusiveTopLevelHits.size();

					if (computeSize) {
						stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingHitsSize");
						totals.hitsSize = ItemsUtils.getInstance().getItemsAuditedSize(allItemsWithHits);
						stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingFamiliesSize");
						totals.familySize = ItemsUtils.getInstance().getItemsAuditedSize(allFamiliesWithHits);
						stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingExclusiveHitsSize");
						totals.exclusiveHitsSize = ItemsUtils.getInstance().getItemsAuditedSize(allExclusiveItemsWithHits);
						stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingExclusiveFamiliesSize");
						totals.exclusiveFamilySize = ItemsUtils.getInstance().getItemsAuditedSize(allExclusiveFamiliesWithHits);
					}
				}
				
				// The report is written after totals so it can fill the totals row.
				if (writeReport) {
					stageName = iu.getString("SearchAndTagOperation.Stage.WritingReport");
					if(customReportTemplatePath.length() > 0) {
						addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ReportTemplate", customReportTemplatePath));
					}
					// writeReport may return early when the template has no search sheet or a stop
					// is requested; the location is still logged here.
					writeReport();
					addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ReportLocation", reportLocation));
					stageId++;
				}
								
				// Reached only when every step completed without throwing.
				trackFinished();
			}
			catch(Throwable e) {
				// Catches Throwable so that errors as well as exceptions leave the operation in
				// ERROR state instead of ending the thread silently.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread name carries the operation name, which identifies the worker in thread dumps
		// and logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		// Returns immediately; callers follow progress through executionState and the percentage
		// methods.
		startTriggerThread.start();
	}
	
	/**
	 * Builds the report from a template workbook: it fills parameter placeholders on every sheet,
	 * then copies the search-and-tag template sheet and writes one row per results entry plus an
	 * optional totals row. It then removes the template rows, unused columns and template sheets,
	 * saves as PDF or as a workbook with an optional password, and publishes the saved path as
	 * {last_report_file}.
	 */
	private void writeReport() throws Exception {
		AsposeUtils.applyAsposeCellsLicense();

		LoadOptions loadOptions = new LoadOptions(6);
		File templateFile = null;
		// Are we using a user provided custom report template?
		if(customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if(!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString(
						"SearchAndTagOperation.Warning.CouldNotFindReportTemplate",
						templateFile.getAbsoluteFile()));
			}
		}

		// Uses the context's default template path and writes the bundled resource there;
		// Files.newOutputStream truncates, so any existing file at that path is replaced each
		// time.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();
			if(!templateFolder.exists()) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				// Parent folders are created so the template file can be opened for writing.
				templateFolder.mkdirs();
			}
			try (InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx");
					OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
				// Copies the resource in 1 KB chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = templateStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				templateStream.close();
				outputStream.flush();
			}
		}

		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);
		for (int w = 0; w < workbook.getWorksheets().getCount(); w++) {
			Worksheet worksheet = workbook.getWorksheets().get(w);
			LOGGER.info("Pre-processing worksheet " + worksheet.getName());
			// Every parameter name is searched repeatedly in each sheet, passing the previous hit
			// so the search continues after it, until find returns null. Each hit cell is
			// overwritten, and a failure on one name is logged before moving to the next.
			for (String key : executionContext.getParameterNames()) {
				try {
					FindOptions fo = new FindOptions();
					fo.setLookAtType(3);
					fo.setLookInType(1);
					Cell cell = null;
					while (true) {
						cell = worksheet.getCells().find(key, cell, fo);
						if (cell == null) {
							break;
						}
						String value = executionContext.evalParameters(key, this);
						// The spreadsheet date keys receive Calendar or Date values so the cell
						// holds a real date rather than text.
						if (key.equals("{date_spreadsheet}") || key.equals("{date_time_spreadsheet}")) {
							cell.setValue(Calendar.getInstance());
						}
						else if (key.equals("{time_spreadsheet}")) {
							cell.setValue(new Date());
						}
						else {
							cell.setValue(value);
						}
						LOGGER.info("Searching for " + key + ", got " + cell);
					}
				} catch (Exception exc) {
					LOGGER.info("Cannot unpack placeholder " + key, exc);
				}
			}
		}

		// Data goes into a copy of the template sheet; the original template sheets are removed
		// before saving.
		String searchTemplateSheetName = TemplateWorksheetName.TEMPLATE_SEARCH_AND_TAG.toString();

		int templateWorksheetIndex;
		try {
			// Without the template sheet a warning is added and the method returns without saving,
			// so no file is written and {last_report_file} is not set.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(searchTemplateSheetName);
		} catch (CellsException e) {
			addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed", searchTemplateSheetName));
			return;
		}
		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		worksheet.setName(iu.getString("SearchAndTagOperation.Report.SearchReport"));

		// Header origin; it stays at the first cell when no "__START__" marker is found.
		int sr = 0;
		int sc = 0;
		FindOptions fo = new FindOptions();
		fo.setLookAtType(0);
		fo.setLookInType(1);
		Cell cell = null;
		// The marker cell is the header's top-left and becomes the Custodian heading.
		cell = worksheet.getCells().find("__START__", cell, fo);
		if (cell != null) {
			sr = cell.getRow();
			sc = cell.getColumn();
			cell.setValue(iu.getString("SearchAndTagOperation.Report.Custodian"));
		}

		// Handles templates whose second header is "Query": a column is inserted at the start,
		// filled with a copy of the shifted header column, and the following header becomes
		// Keyword, giving Custodian, Keyword, Query.
		Cell nextCell = worksheet.getCells().get(sr, sc+1);
		if (nextCell.getValue().toString().equals("Query")) {
			LOGGER.warn("Excel template not up to date, duplicating header column");
			worksheet.getCells().insertColumn(sc);
			worksheet.getCells().copyColumn(worksheet.getCells(), sc+1, sc);
			worksheet.getCells().get(sr, sc+1).setValue(iu.getString("SearchAndTagOperation.Report.Keyword"));
		}
		

		cell = null;
		cell = worksheet.getCells().find("{view_name}", cell, fo);

		if (cell != null) {
			cell.setValue(iu.getString("SearchAndTagOperation.Report.SearchReport"));
		}

		
		// Pre-incremented before each insert, so the first data row lands at sr+4, below the
		// header at sr and the three template rows at sr+1 to sr+3.
		int rowId = 3;

		long stageProcessedItems = 0;
		for(String keyword : results.keySet()) {
			// A stop here returns before saving, so no report file is written.
			if (stopRequested) {
				trackStopped();
				return;
			}
			SearchAndTagReportItemStats itemStats = results.get(keyword);
			rowId++;
			worksheet.getCells().insertRow(sr + rowId);
			// Use different template rows for the first, middle and last items
			Boolean isLastRow = (stageProcessedItems == ((results.keySet().size()) - 1));
			Boolean isFirstRow = (stageProcessedItems == 0);
			
			if(isFirstRow) {
			// The first item copies the first template row
				worksheet.getCells().copyRow(worksheet.getCells(), sr+1, sr + rowId);
			} else {
			// Middle items copy the second template row
				if(!isLastRow) {
					worksheet.getCells().copyRow(worksheet.getCells(), sr+2, sr + rowId);
				} else {
			// The last item copies the third template row
					worksheet.getCells().copyRow(worksheet.getCells(), sr+3, sr + rowId);
				}
			}

			// Column layout from sc: custodian, keyword, query, three counts, three exclusive
			// counts, four sizes, then notes at offset 13.
			int column = 0;
			String effectiveCustodian = itemStats.custodian;
			if (effectiveCustodian.length() == 0) {
				effectiveCustodian = iu.getString("SearchAndTagOperation.Log.NoCustodian");
			}
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(effectiveCustodian);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.keyword);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.searchQuery);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.hitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.familyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.topLevelCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveHitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveFamilyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveTopLevelCount);
			// Sizes are written in GiB: 5368709120 bytes / 1024 / 1024 / 1024 = 5.0.
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.hitsSize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.familySize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveHitsSize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveFamilySize  / 1024.0 / 1024.0 / 1024.0);

			// Notes combine the row's problems, separated by ", ", and are written only when there
			// is at least one.
			String noteMessage = "";
			if (itemStats.invalidQuery) {
				noteMessage = iu.getString("SearchAndTagOperation.Report.InvalidQuery");
			}
			if (itemStats.invalidTag) {
				if (noteMessage.length() > 0) {
					noteMessage += ", ";
				}
				noteMessage += iu.getString("SearchAndTagOperation.Report.InvalidTag");
			}
			if (itemStats.additionalTextAfterQuery) {
				if (noteMessage.length() > 0) {
					noteMessage += ", ";
				}
				noteMessage += iu.getString("SearchAndTagOperation.Report.AdditionalTextAfterQuery");
			}
			if (noteMessage.length() > 0) {
				worksheet.getCells().get(sr + rowId, sc + column).setValue(noteMessage);
			}

			stageProcessedItems++;
		}
		
		// Skips one blank row and reaches template row sr+5, shifted down by the inserted rows,
		// where totals start at the hits column (offset 3).
		rowId++;
		rowId++;
		int column = 3;
		if (computeTotals) {
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.hitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.familyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.topLevelCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveHitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveFamilyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveTopLevelCount);

			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.hitsSize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.familySize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveHitsSize  / 1024.0 / 1024.0 / 1024.0);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveFamilySize  / 1024.0 / 1024.0 / 1024.0);
		}
		else {
			worksheet.getCells().deleteRow(sr + rowId);
		}

		// Delete the three template rows
		worksheet.getCells().deleteRow(sr + 1);
		// Each delete shifts the rows below it up, so deleting sr+1 three times removes all three
		// template rows.
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);

		// Delete the columns that are not needed
		column = 4;
		// Columns are removed left to right from offset 4, the family count. A deletion shifts
		// later columns left, so column only advances past kept columns. With families off,
		// exclusive hits on and sizes off, the rows end with custodian, keyword, query, hits,
		// exclusive hits and notes.
		if (!identifyFamilies) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;	
		}
		
		if (!identifyFamilies) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}

		if (!identifyExclusiveHits) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!(identifyFamilies && identifyExclusiveHits)) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!(identifyFamilies && identifyExclusiveHits)) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!computeSize) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!(computeSize && identifyFamilies)) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!(computeSize && identifyExclusiveHits)) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		if (!(computeSize && identifyFamilies && identifyExclusiveHits)) {
			worksheet.getCells().deleteColumn(sc + column);
		}
		else {
			column++;
		}
		
		// The custodian column is removed last so the offsets used above stay correct.
		if (!breakdownByCustodian) {
			worksheet.getCells().deleteColumn(sc);
		}


		// Removes every known template sheet by name; a sheet that is absent only produces a log
		// entry.
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

		// The location is evaluated and stored as an absolute path, which is what the caller logs
		// afterwards.
		reportLocation = executionContext.evalParameters(reportLocation,  this);
		File reportFile = new File(reportLocation);
		reportLocation = reportFile.getAbsolutePath();
		File reportFolder = reportFile.getParentFile();
		if (!reportFolder.exists()) {
			reportFolder.mkdirs();
		}
		
		LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
		// The extension is compared in lower case, so ".PDF" also yields a PDF with all columns on
		// one page per sheet.
		if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
			PdfSaveOptions saveOptions = new PdfSaveOptions();
			saveOptions.setAllColumnsInOnePagePerSheet(true);
			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			// An unevaluated placeholder means no password parameter is defined; a defined but
			// blank password adds a warning and is still applied.
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			workbook.save(reportFile.getAbsolutePath());
		}
		// Publishes the saved path so later operations can read it as {last_report_file}.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
	}

	/**
	 * Only sets the flag; the worker sees it before its next search and custodian pair, after any
	 * case call in progress returns, and the report loop checks stopRequested instead.
	 */
	@Override
	public void stopTriggered() {
		stopTriggered = true;
	}
	
	/**
	 * Ratio of finished to planned stages, capped below 0.9999 until FINISHED and raised to at
	 * least 0.0001 once started. For example, 61 of 122 stages gives 0.5, and a zero stageCount
	 * gives 0 before the clamps.
	 */
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (stageCount > 0) {
			percentageComplete = (double)stageId / (double)stageCount;
		}

		if(executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if(executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
	/**
	 * Formats the normalized percentage with two decimals and appends the stage label after " / ",
	 * as in "50.00% / Searching"; a NaN percentage leaves only the label.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		
		return result;
	}
}
