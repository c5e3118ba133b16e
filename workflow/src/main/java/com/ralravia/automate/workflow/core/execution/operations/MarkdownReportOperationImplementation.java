package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.LoadOptions;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Implementation of {@link MarkdownReportOperation}.
 */
public class MarkdownReportOperationImplementation extends MarkdownReportOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MarkdownReportOperation.class);

	/**
	 * Loaded once per run to check the template; each report then loads its own copy of it, so
	 * reports never carry each other's content.
	 */
	private Document template;
	private transient long itemsInScope;
	private transient String stageName;
	private transient AtomicLong itemsProcessed;
	private transient Set<Item> failedItems;
	private transient Set<Item> processedItems;
	private transient Set<Item> scopeItems;
	private transient Set<Item> scopeTaggedItems;
	private transient BulkAnnotater bulkAnnotater;
	private transient String tempTag;
	private transient GenAiHelper genAiHelper;

	@Override
	public void startTriggered() {
		try {
			// Evaluate text fields for parameters
			content = executionContext.evalParameters(content, this);
			reportLocation = executionContext.evalParameters(reportLocation,this);
			metadataFieldName = executionContext.evalParameters(metadataFieldName, this);

			//Create output path if needed
			File reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			File reportFolder = reportFile.getAbsoluteFile().getParentFile();
			if (!reportFolder.exists()) {
				reportFolder.mkdirs();
			}

			// prepare word document template for processing
			AsposeUtils.applyAsposeWordsLicense();

			if (customReportTemplatePath != null) {
				customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath, this);
			}

			// Set up helper
			genAiHelper = new GenAiHelper();

			// failed items store - tagged once processing is done
			failedItems = ConcurrentHashMap.newKeySet();

			// processed items
			processedItems = ConcurrentHashMap.newKeySet();

			// total items processed
			itemsProcessed = new AtomicLong(0);

			// The random suffix makes the marker tag unique to this run, so it never matches items
			// from other runs.
			tempTag = "Automate|System|Run|GenAI|"+UUID.randomUUID();
			bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

			// A missing template only produces a warning, and the report is then written without a
			// template.
			if (customReportTemplatePath != null && customReportTemplatePath.length() > 0) {
				File templateFile = new File(customReportTemplatePath);
				if (!templateFile.exists()) {
					LOGGER.error("Cannot find report template file "+ templateFile.getAbsolutePath());
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath())); // NOI18N
				} else {
					template = new Document(customReportTemplatePath);
				}
			}

			if (contentLocation.equals(SourceTextLocation.CUSTOM_TEXT)) {
				// Create custom report
				generateReport(content, reportLocation);
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation", reportLocation)); // NOI18N

			} else {
				// Create one report per item in scope
				scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				itemsInScope = scopeItems.size();
				addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));

				// The items already tagged as analyzed are captured before processing, so the ones
				// not processed this time can be untagged afterwards.
				if(tagAnalyzedItems && untagUnanalyzedItems) {
					// Items in scope already tagged as analyzed; the ones not analyzed this time get untagged
					String scopeQuery = NuixUtils.addAndQuery(scope,"tag:\""+analyzedItemsTagName.replace("\"", "\\\"")+"\"");
					scopeTaggedItems = executionContext.nuixCase.searchUnsorted(scopeQuery);
				}

				// The marker tag is applied to all items in scope, so the failed-tag cleanup later
				// only touches this scope. A tagging failure is only logged.
				if(tagFailedItems && untagSuccessfulItems && scopeItems.size() > 0) {
					LOGGER.info("Tagging "+scopeItems.size() + " items with tag " + tempTag);
					// Tag items with tempTag, used later to untag previously failed items that succeeded this time
					try {
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);
					} catch (IOException e) {
						LOGGER.info("Cannot tag items", e);
					}
				}

				// Split items into chunks
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems, ItemsUtils.getPartitionerChunkSize(1000, this));

				// Execute operations in parallel
				Parallel.forEachPartitioned(partitioner,
						iterator -> {
							while(iterator.hasNext()) {
								// A stop ends only the current partition; other partitions stop at
								// their next check.
								if (stopRequested) {
									trackStopped();
									return;
								}

								Item item = iterator.next();
								// Clear previous errors and warnings
								GenAiHelper.clearItemGenAiMetadata(item,"System|Error");
								GenAiHelper.clearItemGenAiMetadata(item,"System|Warning");

								// This local variable hides the content field, which holds the
								// custom-text template.
								String content;
								switch (contentLocation) {
									case CUSTOM_METADATA:
										// A missing metadata value becomes the text "null" and is
										// rendered as such.
										content = String.valueOf(item.getCustomMetadata().get(metadataFieldName));
										break;
									case TEXT:
										if (item.getTextObject().isAvailable()) {
											content = item.getTextObject().toString();
										} else {
											content = "";
										}
										break;
									default:
										throw new IllegalStateException("Unexpected content location: "+contentLocation);
								}

								try {
									String effectiveLocation = reportLocation;
									// The location is resolved for each item; items that resolve
									// to the same path overwrite each other's report.
									effectiveLocation = GenAiHelper.evalItemParameters(item, effectiveLocation);
									generateReport(content, effectiveLocation);
									processedItems.add(item);
								} catch (Exception e) {
									// Record the error on the item and remember it as failed
									genAiHelper.setItemGenAiMetadata(item, "System|Error", ExceptionUtils.getExceptionPrintableMessage(e));
									// The set is already concurrent, so this lock adds no safety
									// but does no harm.
									synchronized (failedItems) {
										failedItems.add(item);
									}

									LOGGER.error("Cannot handle item "+item.getGuid(), e);
								}
								// Counted for both successes and failures, so progress reaches the
								// scope size even when items fail.
								itemsProcessed.incrementAndGet();
							}
						}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

				// Perform tagging after the operation
				tagItems();
			}
		} catch (Throwable e) {
			LOGGER.error("Operation unchecked exception", e);
			exception = e;
			executionState = ExecutionState.ERROR;
			return;
		}

		trackFinished();
	}

	/**
	 * Tags processed items following success or failure on doc generation
	 * @throws IOException if tags cannot be added
	 */
	private void tagItems() throws IOException {
		if (tagAnalyzedItems) {
			// Untagged items is only handled if tagAnalyzedItems is true.
			if (untagUnanalyzedItems) {
				stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
				Set<Item> itemsToUnTag = new HashSet<>();
				// Untagged = items tagged before in scope, minus items processed now; failed items
				// lose the tag.
				itemsToUnTag.addAll(scopeTaggedItems);
				itemsToUnTag.removeAll(processedItems);

				LOGGER.info("Untagging "+itemsToUnTag.size()+" with "+analyzedItemsTagName);

				if(itemsToUnTag.size() > 0) {
					addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUnTag.size(), analyzedItemsTagName));
					bulkAnnotater.removeTag(analyzedItemsTagName, itemsToUnTag);
				}
			}

			stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");
			LOGGER.info("Tagging "+processedItems.size()+" with "+analyzedItemsTagName);

			if(processedItems.size() > 0) {
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", processedItems.size(), analyzedItemsTagName));
				bulkAnnotater.addTag(analyzedItemsTagName, processedItems);
			}
		}

		if(tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging "+failedItems.size()+" items with tag "+failedItemTagName);

			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(failedItemTagName, failedItems);

			addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", failedItems.size(),failedItemTagName));
		}

		// Untag previously failed items in scope that did not fail this time
		if(tagFailedItems && untagSuccessfulItems) {
			// Unlike the scope query, this tag name is not escaped, so a double quote in
			// failedItemTagName breaks the query.
			String query = NuixUtils.addAndQuery("tag:\""+failedItemTagName+"\"","tag:\""+tempTag+"\"");
			LOGGER.info("Searching: "+query);
			Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);

			if(itemsToUntag.size() > 0) {
				LOGGER.info("Untagging "+itemsToUntag.size()+" items with tag "+failedItemTagName);
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
				addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), failedItemTagName));
			}
		}
	}

	@Override
	public void cleanUp() {
		// Removes this run's marker tag from the items and deletes it; custom-text mode tags nothing
		// and may run without a case.
		super.cleanUp();
		if (scopeItems == null) {
			return;
		}
		try {
			LOGGER.info("Searching for tag:" + tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
			if (taggedItems.size() > 0) {
				LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}

			LOGGER.info("Deleting tag" + tempTag);
			executionContext.nuixCase.deleteTag(tempTag);
		} catch (IOException e) {
			LOGGER.error("Cannot delete tag", e);
			addWarning("Cannot remove tag " + tempTag + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
		}
	}

	/**
	 * Uses the given string, which supposedly contains Markdown, to create and save a .docx document
	 * @param text The Markdown to use
	 * @param reportLocation Where the .docx file should be saved
	 * @throws Exception If something goes wrong with loading the document, inserting the contents into the template, updating the fields, or saving the report
	 */
	private void generateReport(String text, String reportLocation) throws Exception {
		InputStream inputStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		LoadOptions loadOptions = new LoadOptions();
		// Load the text as Markdown
		loadOptions.setLoadFormat(63);
		Document markdownDocument = new Document(inputStream, loadOptions);

		if (template != null) {
			DocumentBuilder builder = new DocumentBuilder(new Document(customReportTemplatePath));
			builder.moveToDocumentEnd();
			builder.insertDocument(markdownDocument, 0);
			markdownDocument = builder.getDocument();
			// Need to call "updateFields" if table of contents needs to be generated
			markdownDocument.updateFields();
		}

		markdownDocument.save(reportLocation);
	}

	@Override
	protected double getPercentageComplete() {
		if(itemsInScope != 0 && itemsProcessed != null) {
			double result = (double)itemsProcessed.get() / (double)itemsInScope;
			// The fraction is kept between 0.0001 and 0.9999; for example 500 of 1000 items gives
			// 0.5.
			return Math.max(0.0001, Math.min(result, 0.9999));
		} else {
			// In custom-text mode itemsInScope stays 0, so progress stays at 0.0001 until the run
			// finishes.
			return 0.0001;
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if(itemsProcessed != null && itemsProcessed.get() > 0) {
			if(result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("General.Count.Items", itemsProcessed.get());
		}

		if(stageName != null && stageName.length() > 0) {
			if(result.length() > 0) {
				result += " / ";
			}
			result += stageName+"...";
		}
		return result;
	}
}
