package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.ConditionalFormattingCollection;
import com.aspose.cells.FindOptions;
import com.aspose.cells.FormatConditionCollection;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.report.ReportMeasure;
import com.ralravia.automate.workflow.core.execution.options.report.ReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.ReportView;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewFieldType;
import com.ralravia.automate.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.ralravia.automate.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.report.SizeMethod;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportLinePersistence;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportPersistence;
import com.ralravia.automate.workflow.core.persistance.ProcessingReportViewPersistence;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds the processing report workbook from a template sheet per report view, fills it from the
 * collected statistics, saves it as XLSX or PDF, and writes a JSON copy of the same figures under
 * the case folder.
 */
public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);
	private transient AtomicLong stageProcessedItems;
	private transient Map<String, ReportStats> reportsStats;
	private transient String caseNames;
	private transient String caseFolders;
	private transient double reportViewProgress;
	private transient ProcessingReportPersistence reportPersistence;
	private transient Set<String> rubyFieldNames;

	/**
	 * Works in three stages: replace parameter placeholders in every template sheet, build one
	 * output sheet per view (more than one for large metadata views), then remove the template
	 * sheets and save. The cell size warning flag is shared by all views, so only the first
	 * oversized cell in the whole run raises a warning.
	 */
	private void writeReport() throws Exception {
		boolean cellMaxSizeExceeded = false;
		AsposeUtils.applyAsposeCellsLicense();
		LoadOptions loadOptions = new LoadOptions(6);
		File templateFile = null;
		// A custom template path that does not exist only raises a warning. The bundled default
		// template is used instead.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
			}
		}

		// Reached when no custom template is set or it is missing. The bundled resource is copied
		// to the context's template location, and Files.newOutputStream truncates anything already
		// there.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();
			if (!templateFolder.exists()) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
			try (InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx"); OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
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
		// These two parameters are registered so that placeholders in the template and in the
		// report location can resolve them. They are removed again once all views are written.
		executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_name}", caseNames)));
		executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{case_folder}", caseFolders)));

		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			// Every parameter name is searched on every sheet. A failure for one placeholder is
			// only logged, so the remaining placeholders are still replaced.
			for (String placeholder : executionContext.getParameterNames()) {
				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					// Each find starts after the previous match, so every cell that contains the
					// placeholder is replaced, not only the first one.
					while ((matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions)) != null) {
						String unpackedPlaceholder = executionContext.evalParameters(matchingCell.getStringValue(), this);
						// Date placeholders are written as real date values rather than text, so
						// the cell's number format in the template decides how they are shown.
						if ((placeholder.equals("{date_spreadsheet}")) || (placeholder.equals("{date_time_spreadsheet}"))) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}
				} catch (Exception exc) {
					LOGGER.info("Cannot evaluate parameter " + placeholder, exc);
				}
			}
		}

		reportPersistence = new ProcessingReportPersistence();
		reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
		reportPersistence.setCaseName(executionContext.nuixCase.getName());
		reportPersistence.setGlobalFilter(scope);
		reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
		reportPersistence.setViews(new HashMap<>());
		new HashSet<>();
		// The inner loop runs once per view. It repeats only when a metadata view has more items
		// than fit on one sheet, and each pass writes one extra sheet.
		for (Object[] reportViewDetails : reportViews) {
			int sheetCopy = 0;
			int itemsOffset = 0;
			boolean moreItemsOffset = true;
			List<Item> sortedItems = null;

			// The flag is cleared at the top of each pass, so any "continue" below ends the
			// repetition for this view.
			while (moreItemsOffset && !stopRequested) {
				moreItemsOffset = false;
				sheetCopy++;

				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView)reportViewDetails[1];

				ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
				viewPersistence.setLines(new ArrayList<>());
				reportPersistence.getViews().put(reportViewName, viewPersistence);

				LOGGER.info("Writing view " + reportViewName);

				// A view with no processing stage is always valid. Otherwise the stage must match
				// a configured stage by its raw name or by its name after parameter evaluation.
				boolean processingStageNameValid = false;
				if (reportView.processingStage == null) {
					processingStageNameValid = true;
				} else {
					for (Object[] processingStageDetails : processingStages) {
						String processingStageName = processingStageDetails[0].toString();
						String evaluatedProcessingStageName = executionContext.evalParameters(processingStageName, this);
						if (processingStageName.equals(reportView.processingStage) || evaluatedProcessingStageName.equals(reportView.processingStage)) {
							processingStageNameValid = true;
						}
					}
				}
				if (!processingStageNameValid) {
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ProcessingStage", reportView.processingStage, reportViewName));
					continue;
				}

				// A view with no horizontal field is a one-dimensional listing or summary. Any
				// other view becomes a cross table whose horizontal categories are laid out as
				// columns.
				if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
					String templateWorksheetName = reportView.templateWorksheetName;

					int templateWorksheetIndex;
					try {
						// The output sheet is a copy of the named template sheet. The templates
						// themselves are removed after all views are written.
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);
					Cell matchingCell = null;

					// The "__START__" cell anchors the table. Every row and column offset below is
					// relative to sr/sc. Without the marker the table starts at the top-left cell.
					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();
						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}

					String sheetName = reportViewName;
					// Extra sheets for the same view get a numeric suffix. For example, the second
					// chunk of "Files" is named "Files 2".
					if (sheetCopy > 1) {
						sheetName = sheetName + " " + sheetCopy;
					}
					try {
						worksheet.setName(sheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, exc.getMessage()));
					}

					// Chart heights are recorded before rows are inserted, because inserting rows
					// stretches the charts. The heights are restored after the rows are written.
					List<Integer> chartHeights = new ArrayList<>();
					ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						Chart chart = worksheetCharts.get(i);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						chartHeights.add(chart.getChartObject().getHeight());
					}

					if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
						String processingStageQuery = "";
						for (Object[] processingStageDetails : processingStages) {
							String processingStageName = processingStageDetails[0].toString();
							// The stage query is the second element of a stage entry. When no
							// stage matches, the query stays empty and only the scope is searched.
							if (processingStageName.equals(reportView.processingStage)) {
								processingStageQuery = processingStageDetails[1].toString();
							}
						}
						try {
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
						} catch (ParameterException exc) {
							LOGGER.error("Error evaluating processing stage query", exc);
							exception = exc;
							executionState = ExecutionState.ERROR;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateProcessingStageQuery", processingStageQuery));
							// A stage query that cannot be evaluated stops the whole report: no
							// workbook and no JSON are saved.
							return;
						}

						LOGGER.info("Processing stage query: " + processingStageQuery);

						String metadataProfileName = reportView.verticalMetadataProfile;
						MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfileName);
						if (metadataProfile == null) {
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotFindMetadataProfile", metadataProfileName));
							continue;
						}

						// Names of scripted fields are collected and passed to every evaluation
						// call. When any are present, one warning lists them all.
						rubyFieldNames = new TreeSet<String>();
						for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
							if (MetadataItemUtils.isRubyScript(metadataItem)) {
								rubyFieldNames.add(metadataItem.getName());
								LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
							}
						}
						
						if(rubyFieldNames.size() > 0){
							addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",String.join(", ", rubyFieldNames)));
						}
						
						List<MetadataItem> metadata = metadataProfile.getMetadata();
						int columnId = 0;
						int rowId = 0;

						int columnsCount = 0;
						for (MetadataItem metadataItem : metadata) {
							columnsCount++;
						}
						// The template provides three data columns from sc. Extra columns are
						// inserted after the second one, copying its formatting. With fewer
						// fields, surplus columns are deleted. For example, 5 fields means 2
						// inserted columns and 1 field means 2 deleted columns.
						if (columnsCount > 3) {
							for (int i = 0; i < columnsCount - 3; i++) {
								worksheet.getCells().insertColumn(sc + 2);
								worksheet.getCells().copyColumn(worksheet.getCells(), sc + 1, sc + 2);
							}
						} else if (columnsCount == 2) {
							worksheet.getCells().deleteColumn(sc + 1);
						} else if (columnsCount == 1) {
							worksheet.getCells().deleteColumn(sc + 1);
							worksheet.getCells().deleteColumn(sc + 1);
						}

						for (MetadataItem metadataItem : metadata) {
							String metadataItemRepresentation = null;
							// The header row sr shows the localised field names, one per column
							// from sc.
							worksheet.getCells().get(sr, sc + columnId).setValue(metadataItem.getLocalisedName());
							columnId++;
						}

						SortOrder sortOrder = reportView.verticalSortOrder;

						List<Item> items = null;

						String effectiveScopeQuery = NuixUtils.addAndQuery(scope, processingStageQuery);

						reportViewProgress = 0.0D;
						try {
							executionContext.closeAllTabs();
							Map<String, String> searchOptions = new HashMap<>();
							LOGGER.info("Searching for " + effectiveScopeQuery);
							// The search and sort run only on the first pass. Later chunks reuse
							// the same list, so the item order stays consistent across sheets.
							if (sortedItems == null) {
								if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
									searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
									searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else {
									items = executionContext.nuixCase.search(effectiveScopeQuery);
								}
								if (sortOrder == SortOrder.POSITION) {
									LOGGER.info("Sorting items");
									// The sorting utility is obtained differently from version
									// 8.0.0 onwards.
									if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
										items = executionContext.nuixUtilities.getItemUtility().sortItems(items, new ItemSortablePathNameExpression());
									} else {
										items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
									}
								}
							} else {
								items = sortedItems;
							}
						} catch (IOException exc) {
							LOGGER.error("Error searching scope items: " + effectiveScopeQuery, exc);
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ErrorSearchingScopeItems", effectiveScopeQuery, exc));
							continue;
						}

						// One sheet holds at most 1,000,000 items. For example, 2,500,000 items
						// produce three sheets with 1,000,000, 1,000,000 and 500,000 rows.
						int maxReportSize = 1000000;

						// The size limit is logged only on the first pass, not once per chunk.
						if ((items.size() > maxReportSize) && (sheetCopy == 1)) {
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
						}

						int reportCount = Math.min(maxReportSize, items.size() - itemsOffset);

						// The template holds three sample data rows, at sr+1 to sr+3. Rows that
						// will not be used are deleted from the bottom up, so the remaining rows
						// keep their indexes.
						if (reportCount == 2) {
							worksheet.getCells().deleteRow(sr + 3);
						} else if (reportCount == 1) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
						} else if (reportCount == 0) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
							worksheet.getCells().deleteRow(sr + 1);
						}

						for (int i = itemsOffset; i < itemsOffset + reportCount; i++) {
							Item item = items.get(i);
							rowId++;
							// The first two rows and the last row reuse the template's sample
							// rows. Rows are inserted only between them. For example, with 5
							// items, rows 3 and 4 are inserted and row 5 lands on the third sample
							// row.
							if ((rowId > 2) && (rowId != reportCount)) {
								worksheet.getCells().insertRow(sr + rowId);
							}
							columnId = 0;
							// On stop, the current row is filled with "[...]" markers to show the
							// listing is truncated, and the loop ends.
							if (stopRequested) {
								for (MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									metadataItemRepresentation = "[...]";
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);
									columnId++;
								}
								break;
							}
							try {
								if (stopRequested) {
									continue;
								}
								for (MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									try {
										metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
									} catch (Exception e) {
										metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
									}
									// A cell holds at most 32767 characters. Longer values are cut
									// to 32766 characters, and only the first such cell in the run
									// raises a warning.
									if (metadataItemRepresentation.length() > 32767) {
										LOGGER.error("CellsException: Row " + FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId) + " cell size is " + metadataItemRepresentation.length() + ", stripping to 32767");
										if (!cellMaxSizeExceeded) {
											cellMaxSizeExceeded = true;
											addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", new Object[] { reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId) }));
										}
										metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
									}
									try {
										worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);
									} catch (CellsException exc) {
										LOGGER.error("Row " + (sr + rowId) + ", column " + (sc + columnId) + " cell size " + metadataItemRepresentation.length(), exc);
									}
									columnId++;
								}
							} catch (Exception exc) {
								LOGGER.warn("Generator thread interrupted", exc);
								addWarning(ExceptionUtils.getExceptionPrintableMessage(exc));
								return;
							}

							// Progress is measured against all items, so on a chunked view it
							// grows across the sheets of that view.
							reportViewProgress = ((double) rowId / items.size());
						}

						// Items remain beyond this chunk, so another sheet is written, starting at
						// the next offset with the same sorted list.
						if (itemsOffset + reportCount < items.size()) {
							moreItemsOffset = true;
							sortedItems = items;
							itemsOffset += reportCount;
						}
					} else {
						// The statistics for a view are looked up by view name. A one-dimensional
						// view must have been collected as SingleDimensionReportStats.
						SingleDimensionReportStats reportStats = ((SingleDimensionReportStats)reportsStats.get(reportViewName));
						int rowId = 0;
						// When there is a second vertical field, the header shows both names.
						// Otherwise the first column shows "N/A" and is deleted at the end.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
								viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType2.toString());
								viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
						}
						// Header labels for the value columns: the count goes in sc+2, and the
						// size goes in sc+2, or in sc+3 when both are shown.
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
							worksheet.getCells().get(sr + rowId, sc + 3).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						}
						// Rows start at index 4 relative to sr, which is also where the first
						// group of merged main-category cells starts.
						String previousMainCategory = null;
						int previousMainCategoryStart = 4;

						List<String> categories = new ArrayList<>(reportStats.stats.keySet());
						categories.sort(String.CASE_INSENSITIVE_ORDER);

						Set<String> verticalCategories1 = new HashSet<>();
						for (String category : categories) {
							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								verticalCategories1.add(categorySplits[0]);
							} else {
								verticalCategories1.add(category);
							}
						}

						// The normalized list, not the case-insensitive sort above, sets the final
						// row order. The second level is normalized separately for each
						// first-level value.
						List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldComputedProperties, verticalCategories1);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> normalizedVerticalCategories12 = new ArrayList<String>();
							for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
								Set<String> verticalCategories2 = new HashSet<String>();
								for (String category : categories) {
									String[] categorySplits = StringUtils.split(category, "\u001f");
									if (normalizedVerticalCategory1.equals(categorySplits[0])) {
										verticalCategories2.add(categorySplits[1]);
									}
								}
								List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldComputedProperties2, verticalCategories2, reportView.verticalFieldType, normalizedVerticalCategory1);
								for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
									normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
								}
								// A first-level value with no second-level entries still gets one
								// row, labelled "[n/a]".
								if (normalizedVerticalCategories2.size() == 0) {
									normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f[n/a]");
								}
							}
							categories = normalizedVerticalCategories12;
						} else {
							categories = normalizedVerticalCategories1;
						}
						rowId = 3;
						for (String category : categories) {
							// Every category kept after normalization gets a measure, so the get()
							// calls below never return null for it.
							reportStats.stats.putIfAbsent(category, new ReportMeasure());

							if ((!reportStats.stats.containsKey(category)) && (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE)) {
								reportStats.stats.put(category, new ReportMeasure());
							}

							ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
							viewPersistence.getLines().add(linePersistence);

							rowId++;
							// rowId is always greater than 1 here, so a fresh row is inserted for
							// every category.
							if (rowId > 1) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								if (categorySplits.length < 2) {
									LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
								}
								// When the main category changes, the new row takes the
								// group-start styling from row sr+1, and the previous group's
								// first-column cells are merged. For example, a group starting at
								// 4 and a change at row 7 merges 3 rows.
								if ((previousMainCategory != null) && (!categorySplits[0].equals(previousMainCategory))) {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);
									previousMainCategoryStart = rowId;
								} else {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								}
								previousMainCategory = categorySplits[0];

								worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

								linePersistence.setCat1(categorySplits[0]);
								linePersistence.setCat2(categorySplits[1]);
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(category);

								linePersistence.setCat1(category);
							}
							double size = 0.0D;
							if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
								SizeMethod sizeMethod = null;
								// The size method comes from the view's own stage. When the view
								// has none, the category name itself is matched against the stage
								// names. If neither matches, sizeMethod stays null.
								if (reportView.processingStage != null) {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								} else {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (category.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								}

								ReportMeasure reportMeasure = reportStats.stats.get(category);
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
							// Persistence always stores every raw measure, whatever the view
							// summarises by.
							linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
							linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
							linePersistence.setCount(reportStats.stats.get(category).count.get());
							linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
							linePersistence.setDigestSize(reportStats.stats.get(category).digestSize.get());
						}
						// This removes the leftover template row that follows the last data row.
						worksheet.getCells().deleteRow(sr + rowId + 1);
						worksheet.autoFitColumns(sc, sc + 3);
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							Chart chart = worksheetCharts.get(i);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
							}
							chart.getChartObject().setHeight(chartHeights.get(i));
						}
						// The last group of main categories is merged here, because the loop
						// merges a group only when the next one begins.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							int mergeCount = rowId - previousMainCategoryStart + 1;
							if (mergeCount > 1) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							}
						}
						rowId++;

						// Without a single stage, categories may use different size methods, so
						// the size total is meaningless. The totals row is then deleted.
						boolean includeTotals = true;
						double size = 0.0D;
						if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
							SizeMethod sizeMethod = null;
							if (reportView.processingStage != null) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							} else {
								LOGGER.info("View " + reportViewName + " has different size methods. Skipping totals.");
								includeTotals = false;
							}

							if (sizeMethod != null) {
								ReportMeasure reportMeasure = reportStats.totals;
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						if (includeTotals) {
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						} else {
							worksheet.getCells().deleteRow(sr + rowId);
						}

						// With a single vertical field, the first column holds only "N/A" and is
						// removed.
						if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
							worksheet.getCells().deleteColumn(sc);
						}
						// Three rows from sr+1 are deleted: the template's style and sample rows,
						// which sit above the data.
						worksheet.getCells().deleteRow(sr + 1);

						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
					}
				} else {
					String templateWorksheetName = reportView.templateWorksheetName;

					int templateWorksheetIndex;
					try {
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);
					Cell matchingCell = null;

					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();
						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					try {
						worksheet.setName(reportViewName);
					} catch (CellsException exc) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, exc.getMessage()));
					}

					List<Integer> chartHeights = new ArrayList<>();
					ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						Chart chart = worksheetCharts.get(i);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						chartHeights.add(chart.getChartObject().getHeight());
					}

					// A cross-table view is cast to TwoDimensionReportStats. Its keys are vertical
					// categories and each value maps horizontal categories to measures.
					TwoDimensionReportStats reportStats = (TwoDimensionReportStats)reportsStats.get(reportViewName);

					String previousMainCategory = null;
					// In the cross table, header rows sit at sr and sr+1, so main-category groups
					// are counted from row 2.
					int previousMainCategoryStart = 2;

					List<String> verticalCategories = new ArrayList<>(reportStats.stats.keySet());

					Set<String> verticalCategories1 = new HashSet<>();
					for (String category : verticalCategories) {
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String[] categorySplits = StringUtils.split(category, "\u001f");
							verticalCategories1.add(categorySplits[0]);
						} else {
							verticalCategories1.add(category);
						}
					}

					List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldComputedProperties, verticalCategories1);
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						List<String> normalizedVerticalCategories12 = new ArrayList<String>();
						for (String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
							Set<String> verticalCategories2 = new HashSet<String>();
							for (String category : verticalCategories) {
								String[] categorySplits = StringUtils.split(category, "\u001f");
								if (normalizedVerticalCategory1.equals(categorySplits[0])) {
									verticalCategories2.add(categorySplits[1]);
								}
							}
							List<String> normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldComputedProperties2, verticalCategories2);
							for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f" + normalizedVerticalCategory2);
							}
							if (normalizedVerticalCategories2.size() == 0) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + "\u001f[n/a]");
							}
						}
						verticalCategories = normalizedVerticalCategories12;
					} else {
						verticalCategories = normalizedVerticalCategories1;
					}
					Set<String> horizontalCategoriesSet = new HashSet<>();
					for (String verticalCategory : verticalCategories) {
						Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						if (reportLine != null) {
							horizontalCategoriesSet.addAll(reportLine.keySet());
						}
					}
					// Horizontal columns are the union of categories seen in any vertical row,
					// normalized once for the whole sheet.
					List<String> horizontalCategories = normalizeCategories(reportView.horizontalFieldType, reportView.horizontalFieldComputedProperties, horizontalCategoriesSet);
					for (String verticalCategory : verticalCategories) {
						// Missing cells are filled with empty measures, so every row/column pair
						// exists and the lookup at reportLine.get() never returns null.
						reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
						Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						for (String horizontalCategory : horizontalCategories) {
							reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
						}
					}
					String verticalFieldSuffix = "";

					if ((reportView.summarizeBy == ReportViewSummarizeBy.COUNT) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.COUNT");
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
					}
					// Horizontal columns start after sc+3. Each one is inserted copying the
					// formatting of the column to its left.
					int columnId = 3;

					viewPersistence.setCat3Name(reportView.horizontalFieldType.toString());
					String evaluatedHorizontalFieldPropertiesName = executionContext.evalParameters(reportView.horizontalName, this);
					if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
						viewPersistence.setCat3Name(evaluatedHorizontalFieldPropertiesName);
					}
					for (String horizontalCategory : horizontalCategories) {
						columnId++;
						worksheet.getCells().insertColumn(sc + columnId);
						worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
						worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
						if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
						}
					}
					if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							Chart chart = worksheetCharts.get(i);
							Title title = chart.getTitle();
							// Chart titles may carry a " (GB)" text or a "__UNIT__" marker, which
							// is replaced by the view's size unit.
							String text = title.getText().replace(" (GB)", " (" + reportView.sizeUnit + ")").replace("__UNIT__", reportView.sizeUnit.toString());
							title.setText(text);
						}
					}
					// With both count and size, a second block mirrors the count block at an
					// offset of (horizontal count + 3 + 4) columns. For example, with 3 horizontal
					// categories the count for the first one is at sc+4 and its size is at sc+14.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
						// The seven skips move past the count block's totals and spacer columns.
						// After them, the loop inserts the first size column at sc + horizontal
						// count + 11.
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						columnId++;
						for (String horizontalCategory : horizontalCategories) {
							columnId++;
							worksheet.getCells().insertColumn(sc + columnId);
							worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
							worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace("\u001f", " - "));
							worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
							if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
							}
						}
					}
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
						String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
						if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
							viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType2.toString());
							viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
						}
					} else {
						worksheet.getCells().get(sr + 1, sc).setValue("N/A");
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
					}
					// The mirrored size block repeats the vertical category labels in its own
					// first two columns.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalName, this);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.vertical2Name, this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
						}
					}
					// Data rows in the cross table start at sr+5.
					int rowId = 4;

					for (String verticalCategory : verticalCategories) {
						String persistanceCategory1 = null;
						String persistanceCategory2 = null;
						if ((!reportStats.stats.containsKey(verticalCategory)) && (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE)) {
							reportStats.stats.put(verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());
						}
						// With two vertical fields, a bare "[n/a]" key on exclusion or irregular
						// views gets no row.
						if ((reportView.verticalFieldType2 != ReportViewFieldType.NONE) && (
								(reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE) || (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) || (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION) || (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR)) && (verticalCategory.equals("[n/a]"))) {
							continue;
						}
						rowId++;
						if (rowId > 1) {
							worksheet.getCells().insertRow(sr + rowId);
						}
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String[] categorySplits = StringUtils.split(verticalCategory, "\u001f");
							if (categorySplits.length < 2) {
								LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
							}
							// A change of main category copies the group-start styling from sr+2
							// and merges the previous group in both blocks. Continuation rows copy
							// the styling from sr+3.
							if (!categorySplits[0].equals(previousMainCategory)) {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);
								if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, rowId - previousMainCategoryStart, 1);
								}
								previousMainCategoryStart = rowId;
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							}
							previousMainCategory = categorySplits[0];
							worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

							persistanceCategory1 = categorySplits[0];
							persistanceCategory2 = categorySplits[1];
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(categorySplits[1]);
							}
						} else {
							worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(verticalCategory);

							persistanceCategory1 = verticalCategory;
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(verticalCategory);
							}
						}
						// sizeMethod is not reset between horizontal columns. The value found last
						// in this row is also used for the row total below.
						SizeMethod sizeMethod = null;
						columnId = 3;
						for (String horizontalCategory : horizontalCategories) {
							ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
							linePersistance.setCat1(persistanceCategory1);
							linePersistance.setCat2(persistanceCategory2);
							linePersistance.setCat3(horizontalCategory);

							viewPersistence.getLines().add(linePersistance);
							columnId++;

							if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
								if (reportView.processingStage != null) {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod)processingStageDetails[2];
											break;
										}
									}
								} else {
									for (Object[] processingStageDetails : processingStages) {
										String processingStageName = processingStageDetails[0].toString();
										// Without a view stage, the size method comes from
										// whichever axis is the processing stage, matched by
										// category name.
										if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (verticalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod)processingStageDetails[2];
												break;
											}
										} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (horizontalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod)processingStageDetails[2];
												break;
											}
										}
									}
								}
							}
							long count = 0L;
							double size = 0.0D;
							Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
							if (reportLine.containsKey(horizontalCategory)) {
								ReportMeasure reportMeasure = reportLine.get(horizontalCategory);
								linePersistance.setFileSize(reportMeasure.fileSize.get());
								linePersistance.setAuditedSize(reportMeasure.auditedSize.get());
								linePersistance.setCount(reportMeasure.count.get());
								linePersistance.setTextSize(reportMeasure.textSize.get());
								linePersistance.setDigestSize(reportMeasure.digestSize.get());

								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else {
								if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
								} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
									worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
								}
							}
						}
						// The row total sits two columns right of the last horizontal column. It
						// is skipped when the columns are stages, because different stages may use
						// different size methods.
						if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
							long count = 0L;
							double size = 0.0D;
							columnId++;
							columnId++;
							ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
							if (reportMeasure != null) {
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else {
								if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
								} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
									worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
								}
							}
						}
					}
					worksheet.getCells().deleteRow(sr + rowId + 1);

					// The final group of main categories is merged here, in both blocks when both
					// count and size are shown.
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						int mergeCount = rowId - previousMainCategoryStart + 1;
						if (mergeCount > 1) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
							}
							worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count " + mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, mergeCount, 1);
							}
						}
					}
					rowId++;

					// For the totals row, the size method found for the last horizontal column is
					// also used for the grand total.
					SizeMethod sizeMethod = null;
					columnId = 3;
					for (String horizontalCategory : horizontalCategories) {
						columnId++;

						if ((reportView.summarizeBy == ReportViewSummarizeBy.SIZE) || (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)) {
							if (reportView.processingStage != null) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
								for (Object[] processingStageDetails : processingStages) {
									String processingStageName = processingStageDetails[0].toString();
									if (horizontalCategory.equals(processingStageName)) {
										sizeMethod = (SizeMethod)processingStageDetails[2];
										break;
									}
								}
							}
						}
						long count = 0L;
						double size = 0.0D;
						ReportMeasure reportMeasure = reportStats.horizontalTotals.get(horizontalCategory);
						if (reportMeasure != null) {
							count = reportMeasure.count.get();
							if (sizeMethod != null) {
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						} else {
							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}
					}
					columnId++;
					columnId++;

					ReportMeasure reportMeasure = reportStats.totals;
					long count = reportMeasure.count.get();
					double size = 0.0D;
					if (sizeMethod != null) {
						size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
					}
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
					}

					ConditionalFormattingCollection conditionalFormattings = worksheet.getConditionalFormattings();
					for (int formattingId = 0; formattingId < conditionalFormattings.getCount(); formattingId++) {
						FormatConditionCollection formatConditions = conditionalFormattings.get(formattingId);
						for (int formatRangeId = 0; formatRangeId < formatConditions.getRangeCount(); formatRangeId++) {
							CellArea cellArea = formatConditions.getCellArea(formatRangeId);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
							}
							// A conditional format that covers the template's first data cell (row
							// 3, column 2) is widened to the whole grid. For example, with 3
							// columns and 4 rows it ends at column 8, row 9.
							if ((cellArea.StartColumn <= 2) && (cellArea.StartRow <= 3) && (cellArea.EndColumn >= 2) && (cellArea.EndRow >= 3)) {
								cellArea.EndColumn = 5 + horizontalCategories.size();
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
							// The same widening applies to a format that covers the mirrored size
							// block. For example, with 3 columns it starts at column 12 and ends
							// at column 18.
							if ((cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4) && (cellArea.StartRow <= 3) && (cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4) && (cellArea.EndRow >= 3)) {
								cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() + 3 + 4;
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
						}
					}
					// The two vertical label headers span both header rows.
					worksheet.getCells().merge(sr, sc, 2, 1);
					worksheet.getCells().merge(sr, sc + 1, 2, 1);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + horizontalCategories.size() + 3 + 4, 2, 1);
						worksheet.getCells().merge(sr, sc + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
					}
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// The mirrored block's spacer columns are deleted first, because deleting
						// columns shifts everything to their right. The count block's spacers are
						// deleted after that.
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4);
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4);
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size());
					}
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
					// The horizontal field name is merged across all category columns plus the
					// totals column.
					worksheet.getCells().merge(sr, sc + 2, 1, horizontalCategories.size() + 1);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
					}
					AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
					autoFitterOptions.setAutoFitMergedCells(true);
					autoFitterOptions.setOnlyAuto(true);

					worksheet.autoFitColumns(sc, sc + 3 + horizontalCategories.size(), autoFitterOptions);
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.autoFitColumns(sc + 3 + horizontalCategories.size() + 1, sc + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
					}
					// deletedTotals records that the totals column was removed, so later column
					// offsets are one smaller.
					int deletedTotals = 0;
					if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
						deletedTotals++;
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + horizontalCategories.size());
						}
					}
					// When rows are stages, the totals row is removed because its sizes would mix
					// size methods.
					if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteRow(sr + rowId);
					}
					if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
						worksheet.getCells().deleteColumn(sc);
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + horizontalCategories.size() + 3 - deletedTotals);
						}
					}
					// Three template style rows sit below the headers and are deleted after the
					// data is written.
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
				}
			}
			// This counts views handled, including views skipped with a warning.
			stageProcessedItems.incrementAndGet();
		}
		// Template sheets are removed under every known template name and under any name of the
		// form "__NAME__". A sheet that is not present is only logged.
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		Set<String> worksheetNames = new HashSet<>();
		for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
			Worksheet worksheet = workbook.getWorksheets().get(i);
			worksheetNames.add(worksheet.getName());
		}
		Pattern pattern = Pattern.compile("^__[A-Z0-9_]+__$");
		for (String worksheetName : worksheetNames) {
			Matcher m = pattern.matcher(worksheetName);
			if(m.matches()) {
				try {
					workbook.getWorksheets().removeAt(worksheetName.toString());
				} catch (Exception e) {
					LOGGER.error("Cannot remove sheet " + worksheetName);
				}
			}
		}

		for (Object[] reportViewDetails : reportViews) {
			ReportView reportView = (ReportView)reportViewDetails[1];
			try {
				workbook.getWorksheets().removeAt(reportView.templateWorksheetName);
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + reportView.templateWorksheetName);
			}
		}
		
		executionContext.getExecutionCustomParameters().remove("{case_name}");
		executionContext.getExecutionCustomParameters().remove("{case_folder}");

		workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

		// Without a configured location, the report goes to the case folder, named with the case
		// name and a timestamp.
		if (reportLocation == null) {
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
		}
		File reportFile;
		try {
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			File reportFolder = reportFile.getParentFile();
			if (!reportFolder.exists()) {
				reportFolder.mkdirs();
			}
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

			// A PDF keeps all columns of a sheet on one page width and is never password
			// protected.
			if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
				PdfSaveOptions saveOptions = new PdfSaveOptions();
				saveOptions.setAllColumnsInOnePagePerSheet(true);
				workbook.save(reportFile.getAbsolutePath(), saveOptions);
			} else {
				String reportPasswordParameter = "{report_password}";
				String reportPassword = executionContext.evalProtectedParameter(reportPasswordParameter);
				// When the protected parameter evaluates to its own placeholder, no password is
				// defined and the file is saved unencrypted. An empty password still encrypts, but
				// raises a warning.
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
		} catch (Exception exc) {
			LOGGER.error("Cannot create report folder", exc);
			addWarning(exc.getLocalizedMessage());
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			File reportFolder = reportFile.getParentFile();
			if (!reportFolder.exists()) {
				reportFolder.mkdirs();
			}
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
			workbook.save(reportFile.getAbsolutePath());
		}
		// Failing to write the JSON copy never fails the operation. It is only logged.
		try {
			String jsonLocation = executionContext.evalParameters("{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json", this);
			File jsonFile = new File(jsonLocation);
			File reportDirectory = jsonFile.getParentFile();
			if(!reportDirectory.exists()){
				reportDirectory.mkdirs();
			}
			Path path = Paths.get(jsonLocation);
			String serialization = SerializationUtils.toJson(reportPersistence);
			com.ralravia.automate.utils.general.FileUtils.writeToFile(serialization, path);
		} catch (Throwable exc) {
			LOGGER.error("Cannot write Report Persistence", exc);
			addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
		}
		// These parameters expose the saved file and its folder to later operations.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath())));
	}
}
