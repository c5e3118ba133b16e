/*
 * Exports every saved search of the workspace named by the {relativity_workspace_id} parameter to
 * a CSV file and, when writeReport is set, also to a spreadsheet or PDF report built from a
 * template workbook. startTriggered does the work on a background thread: it queries the searches,
 * reads each one's details, appends one CSV row per search, writes the file and publishes its
 * path, then passes the collected rows to writeReportFile. The transient percentageComplete and
 * stageName fields are written by that thread as it moves through its stages and read by
 * getPercentageComplete and getPrintablePercentageComplete to show progress.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RelativityExportSavedSearchOperationImplementation extends RelativityExportSavedSearchOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityExportSavedSearchOperation.class);

    /**
     * Progress fraction set by the worker thread in fixed steps: 0.1, then 0.3, then up to 0.9
     * across the searches, 0.9 for the report and 0.99 at the end. Being transient, Java
     * serialization skips it.
     */
    private transient double percentageComplete;
    /**
     * Localized label of the current stage, appended to the printable progress text.
     */
    private transient String stageName;

    /**
     * This method should contain the operation logic to be executed.
     */
    @Override
    protected void startTriggered() throws Exception {
        // The work runs on this thread so the call returns at once; any Throwable inside is
        // caught, stored in exception and turns the state to ERROR instead of escaping the thread.
        startTriggerThread = new Thread(() -> {
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // A parameter value that is not a number makes parseLong throw, which ends in the
                // ERROR state through the outer catch.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                stageName = iu.getString("RelativityExportSavedSearchOperation.Stage.GettingSavedSearches");
                percentageComplete = 0.1;

                List<EligibleObject> eligibleSearches = this.relativityRestClient.querySearchesForWorkspace(workspaceArtifactId);
                // With no searches the operation warns and finishes early, so no CSV file is
                // written and {relativity_saved_searches_file} is not set.
                if (eligibleSearches.size() == 0) {
                    this.addWarning(iu.getString("RelativityExportSavedSearchOperation.Warning.NoSearches"));
                    this.trackFinished();
                    return;
                }

                this.addExecutionLog(iu.getFormattedString("RelativityExportSavedSearchOperation.Info.SearchesCount", eligibleSearches.size()));

                // Map from container id to its full folder path, fetched once and handed to every
                // readSavedSearch call rather than resolved per search.
                Map<Long, String> absoluteContainerPaths = this.relativityRestClient.resolveSearchContainerPaths(workspaceArtifactId);

                stageName = iu.getString("RelativityExportSavedSearchOperation.Stage.ExportingSavedSearches");
                percentageComplete = 0.3;

                List<SavedSearchDetails> rows = new ArrayList<>();

                // The header row uses the same seven localized column names, in the same order, as
                // the report header in writeReportFile; every row ends with CRLF.
                StringBuilder csv = new StringBuilder();
                csv.append(iu.getString("RelativityExportSavedSearchOperation.Report.FolderHeader"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.NameHeader"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.QueryHeader"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.ScopeHeader"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.ScopeFolders"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.FieldsHeader"))
                        .append(",")
                        .append(iu.getString("RelativityExportSavedSearchOperation.Report.SortsHeader"))
                        .append("\r\n");

                int searchesExported = 0;
                for (EligibleObject search : eligibleSearches) {

                    SavedSearchDetails savedSearch = null;
                    try {
                        // If this read throws, the fallback read below is not guarded, so a second
                        // failure ends the whole operation in the ERROR state.
                        savedSearch = this.relativityRestClient.readSavedSearch(workspaceArtifactId, Long.valueOf(search.getArtifactId()), absoluteContainerPaths);
                    } catch (Exception e) {
                        // Read the saved search again with the extra flag disabled and mark its query as invalid
                        savedSearch = this.relativityRestClient.readSavedSearch(workspaceArtifactId, Long.valueOf(search.getArtifactId()), absoluteContainerPaths, false);

                        this.addWarning(iu.getFormattedString("RelativityExportSavedSearchOperation.Warning.FailedToGenerateQuery", search.getName(), String.valueOf(search.getArtifactId())));
                        // The placeholder query keeps the search in the CSV and report instead of
                        // dropping it.
                        savedSearch.setSavedSearchQuery("[INVALID]");
                    }

                    // A null folder becomes an empty string so the CSV cell is simply empty.
                    String folder = savedSearch.getFolder() == null ? "" : savedSearch.getFolder();
                    if (folder.length() > 0) {
                        // Backslashes in folder, name and scope folder paths are doubled before
                        // CSV encoding, so Root\Sub is written as Root\\Sub; the query and the
                        // field lists are not changed this way.
                        folder = folder.replace("\\", "\\\\");
                    }
                    String name = savedSearch.getName().replace("\\", "\\\\");

                    List<String> scopeFolders = new ArrayList<>();
                    for (String scopeFolder : savedSearch.getScopeFolders()) {
                        scopeFolders.add(scopeFolder.replace("\\", "\\\\"));
                    }

                    csv.append(FormattingUtils.encodeForCsv(folder))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(name))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(savedSearch.getSavedSearchQuery()))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(savedSearch.getScope().name()))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(String.join(",", scopeFolders)))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(String.join(",", savedSearch.getFieldNames())))
                            .append(",")
                            .append(FormattingUtils.encodeForCsv(String.join(",", savedSearch.getSortingFields())))
                            .append("\r\n");

                    searchesExported++;
                    // Details are kept only when a report is wanted, since the CSV text is already
                    // built up in the StringBuilder.
                    if (writeReport) {
                        rows.add(savedSearch);
                    }

                    stageName = iu.getFormattedString("RelativityExportSavedSearchOperation.Stage.ExportingSavedSearchesDetail", searchesExported, eligibleSearches.size());
                    // The loop spans progress 0.3 to 0.9: after 5 of 20 searches the value is 0.3
                    // + (5 / 20) * 0.6 = 0.45.
                    percentageComplete = 0.3d + ((double) searchesExported / (double) eligibleSearches.size()) * 0.6d;
                }

                // The whole CSV is held in memory and written once, after every search has been
                // read.
                FileUtils.writeToFile(csv, Paths.get(savedSearchExportLocation));
                this.addExecutionLog(iu.getFormattedString("RelativityExportSavedSearchOperation.Info.ResultsLocation", savedSearchExportLocation));

                // Publishes the CSV path as a tracked custom parameter so later operations can use
                // {relativity_saved_searches_file}.
                executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{relativity_saved_searches_file}", savedSearchExportLocation)));

                if (writeReport) {
                    stageName = iu.getString("RelativityExportSavedSearchOperation.Stage.GeneratingReport");
                    percentageComplete = 0.9d;
                    // Runs after the CSV is written and published, so a report failure still
                    // leaves the CSV file and its parameter in place.
                    this.writeReportFile(rows);
                }

                percentageComplete = 0.99d;

                this.trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;

                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    /**
     * How the data should be written to the report.
     *
     * @param lines The datasource to iterate to write the report.
     */


    public void writeReportFile(List<SavedSearchDetails> lines) throws Exception {
        // Sort input
        lines.sort(Comparator.comparing(SavedSearchDetails::getName, String.CASE_INSENSITIVE_ORDER));
        // List.sort is stable, so sorting by name and then by folder gives folder order with names
        // ordered inside each folder, case-insensitively; searches with a null folder go last.
        lines.sort(Comparator.comparing(SavedSearchDetails::getFolder, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

        // Getting ready...
        AsposeUtils.applyAsposeCellsLicense();
        LoadOptions loadOptions = new LoadOptions(6);

        // If user specify a custom report template file to use for this operation's report...
        File templateFile = null;
        // A non-empty custom path that does not exist only adds a warning; the default template is
        // then used below.
        if (this.customReportTemplatePath.length() > 0) {
            templateFile = new File(this.customReportTemplatePath);
            if (!templateFile.exists()) {
                LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate", templateFile.getAbsoluteFile()));
            }
        }

        // If we could not find the custom report template (Or we did not have one specified),
        // fall back to the default report template, creating it if needed
        if (templateFile == null || !templateFile.exists()) {
            // Also reached when customReportTemplatePath is empty.
            templateFile = executionContext.getReportTemplate();

            LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");

            File templateFolder = templateFile.getParentFile();
            if (!templateFolder.exists()) {
                LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
                templateFolder.mkdirs();
            }

            // The bundled /reports/template.xlsx resource is copied over the default template file
            // each time this branch runs, replacing whatever the file held.
            try (
                    InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx");
                    OutputStream outputStream = Files.newOutputStream(templateFile.toPath())
            ) {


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

        // Replace general placeholders
        for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
            Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
            LOGGER.info("Pre-processing worksheet " + worksheet.getName());

            for (String placeholder : executionContext.getParameterNames()) {
                try {
                    FindOptions findOptions = new FindOptions();
                    findOptions.setLookAtType(3);
                    findOptions.setLookInType(1);
                    Cell matchingCell = null;
                    while (true) {
                        matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);
                        if (matchingCell == null) {
                            break;
                        }

                        String unpackedPlaceholder = this.executionContext.evalParameters(placeholder, this);
                        // The date and time placeholders get real Calendar or Date values instead
                        // of text, so the cell holds a date the spreadsheet can format.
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
                    // A placeholder that fails to evaluate or set is logged and skipped; the other
                    // placeholders are still processed.
                    LOGGER.info("Cannot unpack placeholder " + placeholder, e);
                }
            }
        }

        // Copy worksheet and set table entries
        String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_RELATIVITY_EXPORT_SAVED_SEARCHES.toString();
        int templateWorksheetIndex;
        try {
            // The results sheet is a copy of the template worksheet; if the workbook has no sheet
            // of that name, a warning is added and the method returns without saving a report or
            // setting {last_report_file}.
            templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
        } catch (CellsException e) {
            this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed", treeSizeWorksheetName));
            return;
        }
        Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
        worksheet.setName(iu.getString("RelativityExportSavedSearchOperation.Report.SavedSearchResults"));

        // sr and sc are the row and column of the __START__ cell, the top-left corner of the
        // table; both stay 0 when the marker is absent.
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
        }

        matchingCell = null;
        matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
        if (matchingCell != null) {
            matchingCell.setValue(iu.getString("RelativityExportSavedSearchOperation.Report.SavedSearchResults"));
        }

        // Rows sr+1, sr+2 and sr+3 are template rows styling the first, middle and last data rows;
        // data starts at sr+4 because rowId is incremented before each insert.
        int rowId = 3;
        int columnId = 0;
        int processedItems = 0;

        String[] headers = new String[]{iu.getString("RelativityExportSavedSearchOperation.Report.FolderHeader"), iu.getString("RelativityExportSavedSearchOperation.Report.NameHeader"),
                iu.getString("RelativityExportSavedSearchOperation.Report.QueryHeader"), iu.getString("RelativityExportSavedSearchOperation.Report.ScopeHeader"),
                iu.getString("RelativityExportSavedSearchOperation.Report.ScopeFolders"), iu.getString("RelativityExportSavedSearchOperation.Report.FieldsHeader"),
                iu.getString("RelativityExportSavedSearchOperation.Report.SortsHeader")};

        // Headers go on row sr across seven columns starting at sc, overwriting the __START__
        // marker.
        for (String header : headers) {
            worksheet.getCells()
                    .get(sr, sc + columnId)
                    .setValue(header);
            columnId++;
        }

        for (SavedSearchDetails result : lines) {
            // A stop request ends the report mid-table by throwing, so nothing is saved.
            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            rowId++;
            worksheet.getCells().insertRow(sr + rowId);

            // With a single row, isFirstRow is tested first, so that row takes the first-row
            // template even though it is also the last.
            boolean isLastRow = processedItems == lines.size() - 1;
            boolean isFirstRow = processedItems == 0;

            if (isFirstRow) {
                // copyRow brings the template row's formatting and content to the new row; the
                // values set next overwrite the content.
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
            } else if (!isLastRow) {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
            } else {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
            }

            worksheet.getCells()
                    .get(sr + rowId, sc)
                    .setValue(result.getFolder());
            worksheet.getCells()
                    .get(sr + rowId, sc + 1)
                    .setValue(result.getName());
            worksheet.getCells()
                    .get(sr + rowId, sc + 2)
                    .setValue(result.getSavedSearchQuery());
            worksheet.getCells()
                    .get(sr + rowId, sc + 3)
                    .setValue(result.getScope().toString());
            worksheet.getCells()
                    .get(sr + rowId, sc + 4)
                    .setValue(String.join(",", result.getScopeFolders()));
            worksheet.getCells()
                    .get(sr + rowId, sc + 5)
                    .setValue(String.join(",", result.getFieldNames()));
            worksheet.getCells()
                    .get(sr + rowId, sc + 6)
                    .setValue(String.join(",", result.getSortingFields()));


            processedItems++;
        }

        // Deleting row sr+1 three times removes the three template rows and shifts the data up
        // under the headers: with __START__ at row 5 and two results, data at rows 9 and 10 moves
        // to rows 6 and 7.
        worksheet.getCells().deleteRow(sr + 1);
        worksheet.getCells().deleteRow(sr + 1);
        worksheet.getCells().deleteRow(sr + 1);

        // Every template sheet listed in TemplateWorksheetName is removed, including the one just
        // copied; names absent from the workbook only log an error.
        for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
            try {
                workbook.getWorksheets().removeAt(templateWorksheetName.toString());
            } catch (Exception e) {
                LOGGER.error("Cannot remove sheet " + templateWorksheetName);
            }
        }

        workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

        // Prepare reportLocation
        reportLocation = executionContext.evalParameters(reportLocation, this);
        File reportFile = new File(reportLocation);
        reportLocation = reportFile.getAbsolutePath();

        File reportFolder = reportFile.getParentFile();
        if (!reportFolder.exists()) {
            reportFolder.mkdirs();
        }
        LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

        // Only non-PDF output can get a password; PDF output fits all columns of each sheet on one
        // page.
        if (!reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
            String reportPasswordParameter = "{report_password}";
            String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
            // An evaluated result equal to the raw "{report_password}" text is treated as no
            // password set, so the workbook is saved unencrypted; a defined but empty password is
            // still applied, with a warning.
            if (!reportPassword.equals(reportPasswordParameter)) {
                this.addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));

                if (reportPassword.length() == 0) {
                    this.addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
                }

                workbook.setEncryptionOptions(3, 128);
                workbook.getSettings().setPassword(reportPassword);
            }

            workbook.save(reportFile.getAbsolutePath());
        } else {
            PdfSaveOptions saveOptions = new PdfSaveOptions();
            saveOptions.setAllColumnsInOnePagePerSheet(true);
            workbook.save(reportFile.getAbsolutePath(), saveOptions);
        }

        this.addExecutionLog(iu.getFormattedString("RelativityExportSavedSearchOperation.Info.ReportLocation", reportFile.getAbsolutePath()));

        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1d;
        percentageComplete = this.getNormalizedPercentageComplete();
        // A NaN fraction yields no percentage and leaves only the stage text; otherwise 0.45
        // prints as "45.00%", followed by " / " and the stage name when one is set.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", (percentageComplete * 100d));
        }

        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }

        return result;
    }
}
