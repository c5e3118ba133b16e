package com.ralravia.automate.workflow.core.execution.operations;
import com.ralravia.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.report.ReportMeasure;
import com.ralravia.automate.workflow.core.execution.options.report.ReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Item;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);
	
	@Override
	public void stopTriggered() {
		stopRequested = true;
	}
	
	private transient int stageCount;
	private transient int stageId;
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;
	private transient String stageName;
	private transient Map<String, ReportStats> reportsStats;
	private transient double reportViewProgress;
	private transient String customDigestSizeMetadataFieldName;
	private transient boolean logCustomDigestSizeWarnings;
	
	/**
	 * Overall progress is (finished stages + fraction of the current stage) / stageCount. For
	 * example, stage 1 of 4 at half done gives (1 + 0.5) / 4 = 0.375. The value is held below 100%
	 * until FINISHED and above 0% once started, so a running operation never shows 0% or 100%.
	 */
	@Override
	protected double getPercentageComplete(){
		//Do a little math to come up with % complete
		double stagePercentageComplete = 0.0;
		if (stageTotalItems > 0) {
			// reportViewProgress is added as extra processed items for this stage.
			stagePercentageComplete = (stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		}
		
		double percentageComplete = 0.0;
		if(stageCount > 0){
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		}
		
		if(executionState != ExecutionState.FINISHED){
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		if(executionState != ExecutionState.NOT_STARTED){
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1.0;
		
		percentageComplete = getNormalizedPercentageComplete();
		
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		if(stageName != null && stageName.length() > 0){
			if(result.length() > 0){
				result += " / ";
			} 
			result += stageName;
		}
		
		// The item count appears only for stages other than the first and last.
		if(stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null && stageProcessedItems.get() > 0){
			// The processed item count is shown only for the intermediate stages
			result += iu.getNumeralString("ProcessingReportOperation.Progress.ItemsProcessed",stageProcessedItems.get());
		}
		
		return result;
	}
	
	private void processItems(final boolean computeAuditedSize, final boolean computeAttachmentSize, final boolean computeTextSize,
			  final boolean computeDigestSize, final AtomicLong itemsWithFailedCustomDigestSize, final boolean computeFileSize,
			  final Map processingStagesItems, final Map irregularItems, final Iterator iterator) {
		// Stop is checked before the loop and before each item, so a stop request takes effect
		// between items, never in the middle of one.
		if(stopRequested){throw new WorkflowExecutionStopRequested();}

		while(iterator.hasNext()) {
			if(stopRequested){throw new WorkflowExecutionStopRequested();}

			Item item = (Item) iterator.next();
			long itemAuditedSize = 0;
			long itemAttachedAuditedSize = 0;
			if (computeAuditedSize) {
				itemAuditedSize = getItemAuditedSize(item);

				if (computeAttachmentSize) {
					// The attachment size is the audited size when the helper returns 1 and zero
					// when it returns 0, so the helper is expected to return only 0 or 1.
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
				}
			}

			long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}

			long itemDigestSize = 0;
			if (computeDigestSize) {
				// Use a try/catch block in order to keep track of the success/failure rate
				try {
					itemDigestSize = NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName);
				} catch (InvalidCustomDigestSizeException e) {
					if (logCustomDigestSizeWarnings) {
						LOGGER.warn("Cannot compute digest for item " + item.getGuid() + ", "
                                + ExceptionUtils.getExceptionPrintableMessage(e));
						itemsWithFailedCustomDigestSize.incrementAndGet();
					}
				}
			}

			long itemFileSize = 0;
			if (computeFileSize) {
				itemFileSize = getItemFileSize(item);
			}

			//Apply this item to each view
			for (Object[] reportViewDetails : this.reportViews) {

				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];
				boolean itemInScope = true;
				
				// If the current report has a processing stage established as an
				// item regime, exclude the item unless it belongs to the processing
				// stage set defined for that processing stage
				if(reportView.processingStage != null && reportView.processingStage.length() > 0){
					// A stage missing from the map leaves the item in scope, so views naming an
					// unknown stage see every item.
					@SuppressWarnings("unchecked")
					Set<Item> processingStageItems = (Set<Item>)processingStagesItems.get(reportView.processingStage);
					if(processingStageItems != null && !processingStageItems.contains(item)){
						itemInScope = false;
					}
				}
				
				if(itemInScope){
                    // Views with no horizontal field keep one flat map of category to measure;
                    // otherwise stats is vertical category to horizontal category to measure, plus
                    // separate per-row and per-column totals.
                    if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                        List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalName, reportView.verticalFieldComputedProperties, processingStagesItems, irregularItems);

                        if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
                            List<String> categories1 = categories;
                            List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.vertical2Name, reportView.verticalFieldComputedProperties2, processingStagesItems, irregularItems);

                            categories = new ArrayList<>();
                            for (String category1 : categories1) {
                                for (String category2 : categories2) {
                                    categories.add(category1 + "\u001f" + category2);
                                }
                            }
                        }
                        SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

                        // Totals count an item once even when it falls in several categories, so
                        // they can be smaller than the sum of the per-category rows. An item with
                        // no category is left out of the totals too.
                        if (categories.size() > 0) {
                            reportStats.totals.count.incrementAndGet();
                            reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
                            reportStats.totals.fileSize.addAndGet(itemFileSize);
                            reportStats.totals.digestSize.addAndGet(itemDigestSize);
                            reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
                            reportStats.totals.textSize.addAndGet(itemTextSize);
                        }

                        for (String category : categories) {
                            // putIfAbsent followed by get lets several threads share one
                            // ReportMeasure per category without locking, and the atomic counters
                            // absorb concurrent additions. A plain get-then-put could let two
                            // threads each create a measure, and one measure's counts would be
                            // lost.
                            ReportMeasure previousMeasure = reportStats.stats.putIfAbsent(category, new ReportMeasure());

                            if (previousMeasure == null) {
                                previousMeasure = reportStats.stats.get(category);
                            }

                            previousMeasure.count.incrementAndGet();
                            previousMeasure.auditedSize.addAndGet(itemAuditedSize);
                            previousMeasure.fileSize.addAndGet(itemFileSize);
                            previousMeasure.digestSize.addAndGet(itemDigestSize);
                            previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
                            previousMeasure.textSize.addAndGet(itemTextSize);
                        }

                    } else {
						List<String> verticalCategories = getItemStatsCategories(item, reportView.verticalFieldType, reportView.verticalName, reportView.verticalFieldComputedProperties, processingStagesItems, irregularItems);

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = verticalCategories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2, reportView.vertical2Name, reportView.verticalFieldComputedProperties2, processingStagesItems, irregularItems);

							verticalCategories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									verticalCategories.add(category1 + "\u001f" + category2);
								}
							}
						}

						List<String> horizontalCategories = getItemStatsCategories(item, reportView.horizontalFieldType, reportView.horizontalName, reportView.horizontalFieldComputedProperties, processingStagesItems, irregularItems);
						TwoDimensionReportStats reportStats = (TwoDimensionReportStats)reportsStats.get(reportViewName);

						// An item counts toward the grand totals only when it lands in at least
						// one cell, which needs both axes to be non-empty.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();
							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						// Row totals are updated only when the item has some column, and column
						// totals only when it has some row. This keeps the margins consistent with
						// the cells actually filled.
						if (horizontalCategories.size() > 0) {
							for (String category : verticalCategories) {
								ReportMeasure previousMeasure = reportStats.verticalTotals.putIfAbsent(category, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = reportStats.verticalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						if (verticalCategories.size() > 0) {
							for (String category : horizontalCategories) {
								ReportMeasure previousMeasure = reportStats.horizontalTotals.putIfAbsent(category, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = reportStats.horizontalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						for (String verticalCategory : verticalCategories) {
							// The inner map is a ConcurrentHashMap, so the same putIfAbsent
							// pattern is safe one level down.
							Map<String, ReportMeasure> previousCategoryRecord = reportStats.stats.putIfAbsent(verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());

							if (previousCategoryRecord == null) {
								previousCategoryRecord = reportStats.stats.get(verticalCategory);
							}

							for (String horizontalCategory : horizontalCategories) {
								ReportMeasure previousMeasure = previousCategoryRecord.putIfAbsent(horizontalCategory, new ReportMeasure());

								if (previousMeasure == null) {
									previousMeasure = previousCategoryRecord.get(horizontalCategory);
								}

								previousMeasure.count.incrementAndGet();
								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}
					}
				}
			}

			for (Object[] processingStageDetails : this.processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				// Every configured stage must have an entry in processingStagesItems, or this cast
				// and call throw a NullPointerException.
				if (((Set<?>)processingStagesItems.get(processingStageName)).contains(item)) {
					itemProcessed(item, processingStageName);
				}
			}
			// Counted after all views are updated, so the percentage reflects fully applied items
			// only.
			stageProcessedItems.incrementAndGet();
		}
	}
}
