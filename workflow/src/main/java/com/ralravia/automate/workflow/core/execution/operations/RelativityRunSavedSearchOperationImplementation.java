/*
 * Runs Relativity saved searches on a background thread and collects each one's hit count, query
 * and folder path. It can run one named search, every search in the workspace, or every search
 * under a search container and the containers below it. Results are stored as a JSON parameter and
 * can also be written to a spreadsheet or PDF report built from an Excel template. The worker
 * thread writes the transient percentageComplete and stageName fields, and the progress methods
 * read them back. A search that fails to run only adds a warning, while any other throwable puts
 * the operation into the error state.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RunSavedSearchOption;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchRunResult;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelativityRunSavedSearchOperationImplementation extends RelativityRunSavedSearchOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunSavedSearchOperation.class);

	/**
	 * Progress fraction written only by the worker thread and returned as is by
	 * getPercentageComplete; transient, so it is left out of serialization.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	
	@Override
	protected void startTriggered() throws Exception {
		// All work runs on this thread so startTriggered returns at once; the thread ends either
		// through trackFinished or by storing the throwable and setting the ERROR state.
		this.startTriggerThread = new Thread(()->{
			try {
				initializeRelativityClient(false);

				assertRelativityInstanceLicensed();

				// Find the saved search(es) we're looking for, either one or multiple
				// then kick them off
				// then collect the results
				searchContainerIdentifier = executionContext.evalParameters(searchContainerIdentifier,this);
				// Both identifiers are evaluated before any lookup so parameter placeholders in
				// them resolve; the evaluated values overwrite the fields.
				savedSearchIdentifier = executionContext.evalParameters(savedSearchIdentifier,this);

				// If the workspace parameter does not resolve to a number, parseLong throws and
				// the catch at the end of the thread moves the operation to ERROR.
				Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}",this));
				stageName = iu.getString("RelativityRunSavedSearchOperation.Stage.GettingSavedSearches");
				percentageComplete = 0.1;

				addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.RunType", runOptions.toString()));

				List<SavedSearchRunResult> runResults = new ArrayList<SavedSearchRunResult>();
				List<EligibleObject> savedSearches = new ArrayList<EligibleObject>();
				switch (runOptions) {
					case WORKSPACE:
					case SINGLE:
						// WORKSPACE and SINGLE share this one query; SINGLE then narrows the list
						// to a single match.
						List<EligibleObject> eligibleSearches = relativityRestClient.querySearchesForWorkspace(workspaceArtifactId);
						if (runOptions == RunSavedSearchOption.WORKSPACE) {
							// We're running all the saved searches in the workspace
							addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.SavedSearchesCount", eligibleSearches.size()));
							savedSearches.addAll(eligibleSearches);
						}
						else {
							// We want to filter down to just a single saved search
							EligibleObject eligibleSearch = RelativityUtils.getInstance().filterEligibleObject(
								savedSearchIdentifier, savedSearchIdentifierType, eligibleSearches, RelativityFieldType.SAVED_SEARCH);
							
							// No match aborts the whole operation rather than running zero
							// searches.
							if (eligibleSearch == null) {
								throw new Exception(iu.getFormattedString("RelativityRunSavedSearchOperation.Exception.MissingSavedSearch",String.valueOf(savedSearchIdentifier)));
							}
							addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.SavedSearchIdentifier",eligibleSearch.getName(),String.valueOf(eligibleSearch.getArtifactId())));
							savedSearches.add(eligibleSearch);
						}
						break;
					case SEARCH_CONTAINER:
						// First find the search container to begin with
						List<EligibleObject> eligibleSearchContainers = relativityRestClient.querySearchContainersForWorkspace(workspaceArtifactId);
							
						EligibleObject eligibleSearchContainer = RelativityUtils.getInstance().filterEligibleObject(
							searchContainerIdentifier, searchContainerIdentifierType, eligibleSearchContainers, RelativityFieldType.SEARCH_CONTAINER);
						
						if (eligibleSearchContainer == null) {
							throw new Exception(iu.getFormattedString("RelativityRunSavedSearchOperation.Exception.MissingSearchContainer",String.valueOf(searchContainerIdentifier)));
						}
						addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.SearchContainerIdentifier",eligibleSearchContainer.getName(),String.valueOf(eligibleSearchContainer.getArtifactId())));
						
						// Identify all the search containers under this container...
						Set<Long> children = relativityRestClient.getSearchContainerChildren(workspaceArtifactId, eligibleSearchContainer.getArtifactId(), new HashSet<Long>());
						// and all the saved searches within each
						List<EligibleObject> eligibleSearchContainerSavedSearches = relativityRestClient.getAllSearchContainerSavedSearches(workspaceArtifactId, children);
						
						addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.SavedSearchesCount", eligibleSearchContainerSavedSearches.size()));
						savedSearches.addAll(eligibleSearchContainerSavedSearches);
						break;
				}

				// Get mapping of all search container IDs to names which includes full path
				// <searchContainerArtifactId,qualifiedName>
				Map<Long,String> absoluteContainerPaths = relativityRestClient.resolveSearchContainerPaths(workspaceArtifactId);
				
				stageName = iu.getString("RelativityRunSavedSearchOperation.Stage.RunningSavedSearches");
				percentageComplete = 0.25;
				// Run each saved search and collect the results
				int totalSavedSearches = savedSearches.size();
				int totalSearchesProcessed = 0;
				int totalSearchesAdded = 0;
				int totalSearchesErrored = 0;
				// A search is run and then its details are read; if either call throws, that
				// search gets a warning, counts as errored, adds no result, and the loop moves on.
				for(EligibleObject eligibleSearch : savedSearches){
					try {
						long hits = relativityRestClient.runSavedSearch(workspaceArtifactId, eligibleSearch.getArtifactId());
						SavedSearchDetails savedSearch = relativityRestClient.readSavedSearch(workspaceArtifactId, eligibleSearch.getArtifactId(), absoluteContainerPaths);
	
						SavedSearchRunResult savedSearchRunResult = new SavedSearchRunResult();
						savedSearchRunResult.setQuery(savedSearch.getSavedSearchQuery());
						savedSearchRunResult.setFolder(savedSearch.getFolder());
						savedSearchRunResult.setName(eligibleSearch.getName());
						savedSearchRunResult.setHits(hits);
						runResults.add(savedSearchRunResult);
						totalSearchesAdded++;
					} catch (Exception searchError) {
						addWarning(iu.getFormattedString("RelativityRunSavedSearchOperation.Warning.FailedToRun",
							eligibleSearch.getName(),String.valueOf(eligibleSearch.getArtifactId()),searchError.getMessage()
						));
						totalSearchesErrored++;
					}

					totalSearchesProcessed++;
					stageName = iu.getFormattedString("RelativityRunSavedSearchOperation.Stage.RunningSavedSearchesDetailed",
						String.valueOf(totalSearchesProcessed),String.valueOf(totalSavedSearches));
						// Progress spans 0.25 to 0.9 over the loop; for example, 2 of 4 searches
						// processed gives 0.25 + 0.5 * 0.65 = 0.575. The division runs only inside
						// the loop, so the total is never zero here.
						percentageComplete = 0.25 + ((double)totalSearchesProcessed/(double)totalSavedSearches)*0.65;
				}

				if( totalSearchesAdded > 0 ){
					addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.RunCount", totalSearchesAdded));
				}

				if( totalSearchesErrored > 0 ){
					addWarning(iu.getNumeralString("RelativityRunSavedSearchOperation.Warning.FailedCount", totalSearchesErrored));
				}

				stageName = iu.getString("RelativityRunSavedSearchOperation.Stage.GeneratingJson");
				percentageComplete = 0.9;

				// Now we should have the results of all the saved searches in runResults, lets do our JSON generation
				JsonObject json = new JsonObject();
				JsonArray array = new JsonArray();
				json.add("results",array);

				// Fill in our object
				for(SavedSearchRunResult result : runResults){
					JsonObject rowObject = new JsonObject();
					if( result.getFolder() != null )
						rowObject.add("Folder",new JsonPrimitive(result.getFolder()));
					else
						rowObject.add("Folder",new JsonPrimitive(""));
					
					if( result.getQuery() != null )
						rowObject.add("Query",new JsonPrimitive(result.getQuery()));
					else
						rowObject.add("Query",new JsonPrimitive(""));

					rowObject.add("Name",new JsonPrimitive(result.getName()));
					rowObject.add("Hits",new JsonPrimitive(result.getHits()));
					array.add(rowObject);
				}

				// Stuff JSON payload into {relativity_run_saved_search_results_json} parameter
				executionContext.getExecutionCustomParameters().put(
					trackParameter(new StaticParameter("{relativity_run_saved_search_results_json}",SerializationUtils.toJson(json)))
				);
				addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.WroteJsonResults","{relativity_run_saved_search_results_json}"));
				System.out.println(SerializationUtils.toJson(json));

				// If we're supposed to create a report, do so
				if( writeReport ){
					stageName = iu.getString("RelativityRunSavedSearchOperation.Stage.WritingReport");
					writeReport(runResults);
				}
				// Set to 0.99 rather than 1.
				percentageComplete = 0.99;

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	/**
	 * Builds the report from a copy of the template worksheet: a header row at the start cell,
	 * then one row per result styled from three template rows, then the template rows and sheets
	 * are removed and the workbook is saved as PDF or as a spreadsheet. Sorts the caller's list in
	 * place.
	 */
	private void writeReport(List<SavedSearchRunResult> lines) throws Exception {
		// Sort our lines here so that when we print nested folders we have all items in folder
		// grouped together
		lines.sort(Comparator.comparing(SavedSearchRunResult::getName, String.CASE_INSENSITIVE_ORDER));
		// List.sort is stable, so this second sort by folder keeps the name order within each
		// folder; null folders go last, e.g. folders "b", null, "A" end up ordered "A", "b", null.
		lines.sort(Comparator.comparing(SavedSearchRunResult::getFolder, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

		AsposeUtils.applyAsposeCellsLicense();

		LoadOptions loadOptions = new LoadOptions(6);
		File templateFile = null;
		// customReportTemplatePath must not be null; an empty path skips straight to the default
		// template.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate", templateFile.getAbsoluteFile()));
			}
		}

		// Falls back to the context's template file and copies the bundled template over whatever
		// file is at that path.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
			File templateFolder = templateFile.getParentFile();
			if (!templateFolder.exists()) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}

			try (
				InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx");
				OutputStream outputStream = Files.newOutputStream(templateFile.toPath());
			) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				// Copies the bundled resource in 1 KB chunks until read returns -1.
				while ((bytesRead = templateStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				templateStream.close();
				outputStream.flush();
			}
		}

		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

		// Replace parameter placeholders in every worksheet
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			for (String placeholder : executionContext.getParameterNames()) {
				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(3);
					findOptions.setLookInType(1);
					Cell matchingCell = null;
					
					while(true) {
						// Passing the previous match as the start cell makes each find continue
						// after it; the loop ends when find returns null.
						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);
						if(matchingCell == null){
							break;
						}

						String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);
						// Date placeholders receive real date values rather than evaluated text,
						// so the cell keeps a date type for spreadsheet formatting.
						if( placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}") ) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}") ) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						
						LOGGER.info("Searching for "+placeholder+", got "+matchingCell);
					}
				} catch (Exception e) {
					LOGGER.info("Cannot unpack placeholder " + placeholder, e);
				}
			}
		}

		// Copy the template sheet to reuse its formatting
		String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_RELATIVITY_RUN_SAVED_SEARCH.toString();
		int templateWorksheetIndex;
		try {
			// If the template has no sheet with this name, addCopy throws, and the report is
			// neither saved nor published as {last_report_file}; only a warning is added.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
		} catch (CellsException e) {
			addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed", treeSizeWorksheetName));
			return;
		}

		// The table starts at the __START__ marker if present, otherwise at the top-left cell
		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		worksheet.setName(iu.getString("RelativityRunSavedSearchOperation.Report.SavedSearchRunReport"));

		// Start row and column of the table, zero-based; they stay at the top-left cell when no
		// __START__ marker is found.
		int sr = 0;
		int sc = 0;
		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);
		Cell matchingCell = null;

		// Attempt to find our "start of table" marker
		matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
		if (matchingCell != null) {
			sr = matchingCell.getRow();
			sc = matchingCell.getColumn();
		}

		// Try to replace view name marker
		matchingCell = null;
		matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
		if (matchingCell != null) {
			matchingCell.setValue(iu.getString("RelativityRunSavedSearchOperation.Report.SavedSearchRunReport"));
		}

		// The header goes in row sr and the three style rows are sr+1 to sr+3, so with rowId
		// starting at 3 the first result is inserted at sr+4; e.g. with sr = 0 the first data row
		// is row 4.
		int rowId = 3;
		int columnId = 0;
		int processedItems = 0;

		String[] headers = new String[]{
			iu.getString("RelativityRunSavedSearchOperation.Report.FolderHeader"),
			iu.getString("RelativityRunSavedSearchOperation.Report.NameHeader"),
			iu.getString("RelativityRunSavedSearchOperation.Report.QueryHeader"),
			iu.getString("RelativityRunSavedSearchOperation.Report.HitsHeader")
		};

		for (String header : headers) {
			worksheet.getCells().get(sr, sc + columnId).setValue(header);
			columnId++;
		}

		for (SavedSearchRunResult result : lines) {
			// Checked once per result so a stop request interrupts long reports between rows.
			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			rowId++;
			// Insert a new row below the template rows
			worksheet.getCells().insertRow(sr + rowId);
			// With one result both flags are true and the first-row branch wins, so that row takes
			// the first-row style.
			boolean isLastRow = processedItems == lines.size() - 1;
			boolean isFirstRow = processedItems == 0;
			if (isFirstRow) {
				// If this is the first row, copy the first row style
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
			} else if (!isLastRow) {
				// If this is any of the middle rows, copy the middle row style
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
			} else {
				// If its the last row, copy the last row style
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
			}

			// Set the row data for the newly inserted row
			worksheet.getCells().get(sr + rowId, sc).setValue(result.getFolder());
			worksheet.getCells().get(sr + rowId, sc+1).setValue(result.getName());
			worksheet.getCells().get(sr + rowId, sc+2).setValue(result.getQuery());
			worksheet.getCells().get(sr + rowId, sc+3).setValue(result.getHits());
			processedItems++;
		}

		// Delete the three template style rows
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);

		// Remove all the template worksheets
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}

		// Define Author property
		workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

		// Save the report where it needs to go
		reportLocation = executionContext.evalParameters(reportLocation,this);
		File reportFile = new File(reportLocation);
		reportLocation = reportFile.getAbsolutePath();
		File reportFolder = reportFile.getParentFile();
		if (reportFolder != null && !reportFolder.exists()) {
			reportFolder.mkdirs();
		}

		LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

		// The extension check ignores case, so ".PDF" also selects PDF output.
		if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
			// If its a PDF we save it as PDF
			PdfSaveOptions saveOptions = new PdfSaveOptions();
			saveOptions.setAllColumnsInOnePagePerSheet(true);

			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			// If its not a PDF we assume its a spreadsheet and save it as such
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			// If evaluation returns the placeholder text unchanged, the parameter is not defined
			// and no encryption is applied; a defined but empty password still encrypts, with a
			// warning.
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
		addExecutionLog(iu.getFormattedString("RelativityRunSavedSearchOperation.Log.ReportLocation",reportFile.getAbsolutePath()));
		// Publishes the saved file's absolute path so later operations can refer to the report.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Formats the normalized progress to two decimals, e.g. 0.575 becomes "57.50%"; a NaN
		// value leaves the percentage out.
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// Appends the current stage after " / "; if the percentage was left out, the result starts
		// with " / ".
		if(stageName != null && stageName.length() > 0){
			result += " / " + stageName;
		}
		
		return result;
	}
}
