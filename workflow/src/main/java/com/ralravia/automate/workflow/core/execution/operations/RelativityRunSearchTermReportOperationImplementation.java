/*
 * Runs the configured search term report on a background thread and polls Relativity until no job
 * is active. It then turns the returned CSV into a JSON parameter, and can also save the CSV and
 * build a spreadsheet or PDF report. startTriggered resolves parameters, picks the report by
 * identifier, starts the run and polls, updating percentageComplete and stageName, which the
 * progress methods read. Errors are caught on the thread and stored in exception and
 * executionState instead of reaching the caller. writeReport fills a template workbook, lays out
 * one row per term using three template rows, removes the template rows and sheets, and saves the
 * result.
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
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchTermReportProgress;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RelativityRunSearchTermReportOperationImplementation extends RelativityRunSearchTermReportOperation{
	
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunSearchTermReportOperation.class);
	
	/**
	 * Written by the worker thread and read by getPercentageComplete and
	 * getPrintablePercentageComplete while the run is in progress.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	
	@Override
	protected void startTriggered() throws Exception {

		// startTriggered returns as soon as the thread starts. The outcome is signalled later,
		// either by trackFinished or by the ERROR state set in the catch block.
		startTriggerThread = new Thread(() -> {
			try {
				//Initialize the Relativity client in silent mode
				initializeRelativityClient(false);

				//Check that the Relativity instance is licensed for this operation
				assertRelativityInstanceLicensed();

				// A workspace id that is not numeric throws NumberFormatException here, which the
				// catch turns into the ERROR state.
				Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				Long searchTermReportArtifactId = 0l;
				
				stageName = iu.getString("RelativityRunSearchTermReportOperation.Stage.GettingSearchTermReport");
				percentageComplete = 0.05;
				// The fields are overwritten with their resolved values. reportLocation is
				// resolved separately inside writeReport.
				this.searchTermReportIdentifier = executionContext.evalParameters(this.searchTermReportIdentifier, this);
				this.searchTermResultsLocation = executionContext.evalParameters(this.searchTermResultsLocation, this);
				this.customReportTemplatePath = executionContext.evalParameters(this.customReportTemplatePath, this);
				
				List<EligibleObject> eligibleSearchTermReports = relativityRestClient.querySearchTermReports(searchTermReportIdentifier, this.searchTermReportIdentifierType, relativityWorkspaceArtifactId);
				// Narrows the queried candidates to one report. A null result means nothing
				// matched, and the exception below ends the run.
				EligibleObject eligibleSearchTermReport = RelativityUtils.getInstance().filterAllEligibleObject(this.searchTermReportIdentifier, this.searchTermReportIdentifierType, eligibleSearchTermReports,
						RelativityFieldType.SEARCH_TERM_REPORT);
				
				if (eligibleSearchTermReport == null) {
					throw new Exception(iu.getFormattedString("RelativityRunSearchTermReportOperation.Exception.SearchTermReportMissing", String.valueOf(this.searchTermReportIdentifier)));
				}
				
				addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.SearchTermReportIdentifier", String.valueOf(this.searchTermReportIdentifier)));
				
				searchTermReportArtifactId = eligibleSearchTermReport.getArtifactId();

				addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.ReportRunType", this.searchTermReportRunType.toString()));
				
				percentageComplete = 0.10;
				relativityRestClient.runSearchTermsReport(relativityWorkspaceArtifactId, searchTermReportArtifactId, this.searchTermReportRunType);
				
				Thread.sleep(1000);
				
				SearchTermReportProgress progress = null;
				int iter = 0;
				// The loop ends only through the return after completion or through an exception,
				// such as a stop request.
				while(true){
					if (stopRequested) throw new WorkflowExecutionStopRequested();
					progress = relativityRestClient.getSearchTermReportProgress(relativityWorkspaceArtifactId, searchTermReportArtifactId);
					if(progress != null){
						// iter is incremented only while a job is active, so the term counts are
						// logged once, on the first non-null progress.
						if(iter == 0){

							addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.SearchTermsCount", progress.getTermsTotal()));
							addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.RunTypeCount", progress.getTermsPending()));
							
						}
						// This job type marks the run as finished; any other value is treated as
						// still running.
						if(progress.getJobType().equals("No Active Job")){
							if(progress.getTermsError().intValue()>0){
								addWarning(iu.getNumeralString("RelativityRunSearchTermReportOperation.Warning.TermsCompletedWithErrors", progress.getTermsError().intValue()));
							}
							String searchTermReportResultCsv = relativityRestClient.getSearchTermResults(relativityWorkspaceArtifactId, searchTermReportArtifactId);
							//Drop the leading character of the response
							searchTermReportResultCsv = searchTermReportResultCsv.substring(1);
							
							if(this.saveResultsToFile){
								FileUtils.writeToFile(searchTermReportResultCsv, Paths.get(this.searchTermResultsLocation));
								addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.ResultsLocation", this.searchTermResultsLocation));
							}
							//The first row of the CSV holds the column headers
							List<Object[]> csvFile = FileUtils.loadVariableColumnCsv(searchTermReportResultCsv);
							// The first CSV row supplies the JSON keys. An empty CSV makes get(0)
							// throw, which ends in the ERROR state.
							String[] headers = new String[csvFile.get(0).length];
							
							for (int i = 0; i < csvFile.get(0).length; i++) {
								headers[i] = csvFile.get(0)[i].toString();
							}
							
							JsonObject json = new JsonObject();
							JsonArray array = new JsonArray();
							json.add("results", array);
							// Each data row becomes an object keyed by header, with every value
							// stored as a string. For example, headers [Term, Hits] and row
							// [apple, 12] give {"Term":"apple","Hits":"12"}.
							for (int i = 0; i < csvFile.size(); i++) {
								if (i == 0) {
									continue;
								}
								Object[] row = csvFile.get(i);
								JsonObject rowObject = new JsonObject();
								for (int j = 0; j < row.length; j++) {
									rowObject.add(headers[j], new JsonPrimitive(row[j].toString()));
								}
								array.add(rowObject);
							}
							
							//Store the results JSON as a tracked parameter
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{relativity_search_term_results_json}", SerializationUtils.toJson(json))));

							if (this.writeReport) {
								stageName = iu.getString("RelativityRunSearchTermReportOperation.Stage.GeneratingSearchTermReport");
								// This must run after the JSON is built, because writeReport
								// removes the header row from this same list.
								writeReport(csvFile);
							}
							
							percentageComplete = 0.99;
							trackFinished();
							return;
						} else {
							// Maps term progress onto the range 0.10 to 0.95. For example, 40 of
							// 100 terms gives 0.10 + 0.40*0.85 = 0.44.
							percentageComplete = (0.10 + ((double)progress.getTermsCompleted()/progress.getTermsTotal())*0.85);
							stageName = iu.getFormattedString("RelativityRunSearchTermReportOperation.Stage.RunningSearchTermsCount", progress.getTermsCompleted(), progress.getTermsTotal());
							iter++;
						}
					}
					// Polls every five seconds; a null progress is simply retried on the next
					// pass.
					Thread.sleep(5000);
				}
			} catch (Throwable e) {
				// Catches Throwable, so a stop request is also recorded as the stored exception.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	private void writeReport(List<Object[]> lines) throws Exception {
		// Drops the CSV header row from the caller's list, leaving only the term rows.
		lines.remove(0);
		AsposeUtils.applyAsposeCellsLicense();
		LoadOptions loadOptions = new LoadOptions(6);
		
		File templateFile = null;
		
		//If user specified an alternate location for the template file, select that instead
		if(this.customReportTemplatePath.length() > 0) {
			// A path that does not exist produces a warning, and the check below then falls back
			// to the default template.
			templateFile = new File(this.customReportTemplatePath);
			if(!templateFile.exists()) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate",templateFile.getAbsoluteFile()));
			}
		}
		
		// This is reached when no custom path was given or the custom file is missing. The default
		// template file is then rewritten from the bundled /reports/template.xlsx.
		if(templateFile == null || !templateFile.exists()) {
			//If we didn't have a path or it didn't exist, we are back to default template
			templateFile = this.executionContext.getReportTemplate();
			
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");

			// Make sure the folder for the default template exists
			File templateFolder = templateFile.getParentFile();
			if(!templateFolder.exists()) {
				LOGGER.info("Creating folder "+ templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
			
			//Extract the template from the JAR
			try (InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx");
	  	              OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
	  	    			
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
		
		for(int worksheetId = 0; worksheetId<workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
			
			LOGGER.info("Pre-processing worksheet " + worksheet.getName());
			
			// Every parameter name known to the context is searched in every worksheet, and
			// matching cells are replaced with the resolved value. The date placeholders get real
			// date values so the cell holds a date rather than text. A failure on one placeholder
			// is logged and the next placeholder is tried.
			for(String placeholder : this.executionContext.getParameterNames()) {
				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(3);
					findOptions.setLookInType(1);
					Cell matchingCell = null;
					
					// Passing the previous match as the start point makes find continue after it,
					// so every occurrence in the sheet is replaced.
					while((matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions)) != null) {
						String unpackedPlaceholder = this.executionContext.evalParameters(placeholder, this);
						if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);	
					}
				} catch (Exception e) {
					LOGGER.info("Cannot unpack placeholder " + placeholder, e);
				}
			}
		}
		
		String templateSheetName = TemplateWorksheetName.TEMPLATE_RELATIVITY_RUN_SEARCH_TERMS.toString();
		int templateWorksheetIndex;
		try {
			// Works on a copy of the template sheet. If no sheet has that name, a warning is added
			// and no report is written.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(templateSheetName);
		} catch(CellsException e) {
			this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed", templateSheetName));
			return;
		}
		
		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		worksheet.setName(iu.getString("RelativityRunSearchTermReportOperation.Report.SearchTermReport"));
		
		//Identify the template row cell
		int sr = 0;
		int sc = 0;
		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);
		Cell matchingCell = null;
		// The cell holding "__START__" anchors the layout: headers go in its row, and the three
		// rows below hold the first-row, middle-row and last-row templates. Without it, the anchor
		// stays at the top-left cell.
		matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
		if(matchingCell != null) {
			sr = matchingCell.getRow();
			sc = matchingCell.getColumn();
		}
		
		//Update view name 
		matchingCell = null;
		matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
		if(matchingCell != null) {
			matchingCell.setValue(iu.getString("RelativityRunSearchTermReportOperation.Report.SearchTermReport"));
		}
		
		// rowId is incremented before use, so the first term lands at sr+4, just below the three
		// template rows. For example, with sr=5 the template rows are 6 to 8 and the first term
		// goes in row 9.
		int rowId = 3;
		int columnId = 0;
		int processedItems = 0;
		
		String[] headers = {iu.getString("RelativityRunSearchTermReportOperation.Report.LastRunHeader"), iu.getString("RelativityRunSearchTermReportOperation.Report.SearchTermHeader"), iu.getString("RelativityRunSearchTermReportOperation.Report.HitsHeaders"), iu.getString("RelativityRunSearchTermReportOperation.Report.GroupHitsHeader"), iu.getString("RelativityRunSearchTermReportOperation.Report.UniqueHitsHeader")};
		
		for (String header: headers) {
			worksheet.getCells().get(sr, sc+columnId).setValue(header);
			columnId++;
		}
		
		for(Object[] result: lines) {
			
			if(stopRequested) throw new WorkflowExecutionStopRequested();
			
			rowId++;
			worksheet.getCells().insertRow(sr+rowId);

			//Determine what kind of template row we need to copy
			boolean isLastRow = processedItems == (lines.size()-1);
			boolean isFirstRow = processedItems == 0;

			//Copy the appropriate type of row
			if (isFirstRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr+1, sr+rowId);
			} else if (!isLastRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr+2, sr+rowId);
			} else {
				worksheet.getCells().copyRow(worksheet.getCells(), sr+3, sr+rowId);
			}
			
			//Place values
			String searchTerm = result[0].toString();
			// CSV columns are term, hits, group hits, unique hits and last run. The report puts
			// last run first, followed by the others in the order of the headers array.
			String lastRunTime = result[4].toString();
			
			worksheet.getCells().get(sr+rowId, sc).setValue(lastRunTime);
			worksheet.getCells().get(sr+rowId, sc+1).setValue(searchTerm);
			String documentHits = result[1].toString();
			// A count that does not parse as an integer, such as an empty string, is written as 0.
			try {
				worksheet.getCells().get(sr+rowId, sc+2).setValue(Integer.parseInt(documentHits));
			} catch (Exception e) {
				worksheet.getCells().get(sr+rowId, sc+2).setValue(0);
			}
			String documentHitsGroups = result[2].toString();
			try {
				worksheet.getCells().get(sr+rowId, sc+3).setValue(Integer.parseInt(documentHitsGroups));
			} catch (Exception e) {
				worksheet.getCells().get(sr+rowId, sc+3).setValue(0);
			}
			String uniqueHits = result[3].toString();
			try {
				worksheet.getCells().get(sr+rowId, sc+4).setValue(Integer.parseInt(uniqueHits));
			} catch (Exception e) {
				worksheet.getCells().get(sr+rowId, sc+4).setValue(0);
			}

			processedItems++;
		}
		
		//We no longer need our template rows, so delete them
		worksheet.getCells().deleteRow(sr+1);
		// Each deletion at sr+1 shifts the rows below up, so three calls at the same index remove
		// all three template rows and the data ends up right under the header.
		worksheet.getCells().deleteRow(sr+1);
		worksheet.getCells().deleteRow(sr+1);
		
	    // Cleanup the extra template sheets
	    for(TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
	    	try {
	    		// Removes every template sheet by name. The filled copy survives because it was
	    		// renamed, and a name not present in the workbook is only logged.
	    		workbook.getWorksheets().removeAt(templateWorksheetName.toString());
	    	} catch(Exception e) {
	    		LOGGER.error("Cannot remove sheet "+templateWorksheetName );
	    	}
		}
	    
	    //Set the author
	  	workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");
		
		// Resolves and stores the absolute path, which is then used for saving, logging and
		// {last_report_file}.
		this.reportLocation = executionContext.evalParameters(this.reportLocation, this);
		File reportFile = new File(this.reportLocation);
		this.reportLocation = reportFile.getAbsolutePath();

	  	File reportFolder = reportFile.getParentFile();
	  	// The parent is null when the path has no folder part, so in that case no folders are
	  	// created.
	  	if(reportFolder != null && !reportFolder.exists()) {
	  		reportFolder.mkdirs();
	  	}
		
	  	LOGGER.info("Saving report to "+ reportFile.getAbsolutePath());
	  	
	  	// The extension check ignores case, so ".PDF" also gives PDF output. The password handling
	  	// below applies only to the spreadsheet branch.
	  	if(reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
			PdfSaveOptions saveOptions = new PdfSaveOptions();
			saveOptions.setAllColumnsInOnePagePerSheet(true);
			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			String reportPasswordParameter = "{report_password}";
			String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			// If evalParameters hands back the token unchanged, no password is applied. A value
			// that resolves to an empty string still encrypts the workbook, but adds a warning.
			if (!reportPassword.equals(reportPasswordParameter)) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				// Encrypt the workbook with a 128-bit key
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}

			workbook.save(reportFile.getAbsolutePath());
		}
	  	
	  	addExecutionLog(iu.getFormattedString("RelativityRunSearchTermReportOperation.Info.ReportLocation", reportFile.getAbsolutePath()));
	  	
	  	//Update our tracked parameter for the location of the last report written
	  	this.executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
	}

	@Override
	protected double getPercentageComplete() {
		// Returns the raw fraction set by the worker thread. The printable form below uses the
		// normalized value instead.
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1.0;
		// A NaN value shows no percentage, only the stage. For example, 0.44 prints as "44.00% / "
		// followed by the stage name.
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if(stageName != null && stageName.length() > 0) {
			result += " / "+stageName;
		}
		
		return result;
	}
}
