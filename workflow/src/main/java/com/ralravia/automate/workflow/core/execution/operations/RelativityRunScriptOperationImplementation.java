/*
 * Runs a Relativity script on a worker thread: it resolves the workspace, finds the script among
 * the eligible scripts, evaluates the parameter rows, queues the script, and polls its status once
 * a second until it completes. It then reads the output and, if writeOutput is set, parses that
 * output as CSV and passes it to writeReport. writeReport fills a spreadsheet template and saves
 * it as PDF, CSV or a workbook. The worker thread writes stageName and percentageComplete, and the
 * progress methods read them. Errors inside the thread are not thrown from startTriggered; they
 * are stored in exception and executionState.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Allows running any Relativity script.
 */
public class RelativityRunScriptOperationImplementation extends RelativityRunScriptOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunScriptOperation.class);
    /**
     * Label of the current step, set by the worker thread and appended to the printable progress.
     * It is transient, so Java serialization skips it.
     */
    private transient String stageName;
    /**
     * Set to fixed milestones as the run advances: 0.33 once the script is found, 0.75 once output
     * is read, and 0.90 once the script has finished without error.
     */
    private transient double percentageComplete;

    /**
     * Executes the relativity rest api and connects to Relativity.
     * <p>
     * <b>Logging stages:</b>
     * <ul>
     * <li>Getting Script</li>
     * <li>Queueing Script</li>
     * <li>Reading Output</li>
     * <li>Exporting Output</li>
     * </ul>
     */
    @Override
    protected void startTriggered() throws Exception {

        // Runs the whole operation on its own thread, so startTriggered returns right after
        // start(). Any Throwable inside ends up in the catch at the bottom, which records it and
        // sets ERROR.
        startTriggerThread = new Thread(() -> {

            try {
                // valueOf throws IllegalArgumentException when the evaluated text is not an enum
                // constant name. The catch below turns that into an ERROR state.
                RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters(
                        "{wfn_relativity_rest_version}", this));
                // RSAPI is rejected before any client is created, so no connection is attempted
                // for that version.
                if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("RelativityScriptOperation.Exception.CannotRunScriptRSAPI"));
                }

                this.initializeRelativityClient(relativityRestVersion);
                this.assertRelativityInstanceLicensed();
                // Stays -1 for ADMIN_WORKSPACE. That value is then passed as the workspace id to
                // every script query, queue, status and output call below.
                Long relativityWorkspaceId = -1L;

                if (scriptLocation == WorkspaceIdentifierType.CURRENT_WORKSPACE) {
                    // Long.parseLong throws NumberFormatException when the parameter does not
                    // evaluate to a number. The run then ends in ERROR.
                    relativityWorkspaceId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}",
                            this));
                }

                // Getting the placeholder text back unchanged means no value exists for it. In
                // that case the name is defined as "Admin Workspace", so later evaluations, such
                // as template placeholders, resolve to that text.
                if (executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}")) {
                    executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter(
                            "{case_or_workspace_name}", "Admin Workspace")));
                }

                // Overwrites the field with its evaluated form, so the resolved identifier is the
                // one used for filtering and in the missing-script message.
                scriptIdentifier = executionContext.evalParameters(scriptIdentifier, this);
                exportPath = executionContext.evalParameters(exportPath, this);

                // The legacy exportPath is checked even though the report is written to
                // outputLocation. After normalize() clears exportPath, it evaluates to an empty
                // path, which is not checked.
                if (exportPath.length() > 0 && !FileUtils.isPathAbsolute(exportPath)) {
                    // Ends the thread by setting exception and state directly and returning,
                    // rather than throwing. No script is queried and trackFinished is not reached.
                    String errorMsg = iu.getFormattedString(
                            "RelativityRunScriptOperationImplementation.Exception.ExportPathRelative", exportPath);
                    LOGGER.error("Export file can't be a relative path");
                    exception = new Exception(errorMsg);
                    executionState = ExecutionState.ERROR;
                    return;
                }

                long relativityScriptArtifactId = -1;

                this.stageName = iu.getString("RelativityScriptOperation.Stage.GettingScript");
                addExecutionLog(iu.getString("RelativityScriptOperation.Log.GettingScript"));
                // All eligible scripts are fetched first, then filtered locally by the identifier
                // and its type (artifact id, name or name regex). A null result means nothing
                // matched.
                List<EligibleObject> eligibleScripts = this.relativityRestClient.queryEligibleScripts(
                        relativityWorkspaceId);
                EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(scriptIdentifier,
                        scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);

                if (eligibleScript == null) {
                    throw new IOException(iu.getFormattedString("RelativityScriptOperation.Exception.MissingScript",
                            scriptIdentifier));
                }

                addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.ScriptName",
                        eligibleScript.getName()));
                relativityScriptArtifactId = eligibleScript.getArtifactId();
                this.percentageComplete = 0.33;

                Map<String, Object> parameterMap = new HashMap<>();

                // Column 0 of each row is the input id and column 1 is the value, matching the two
                // form columns. Both are evaluated before use. A repeated input id overwrites the
                // earlier value in the map. A row with fewer than two cells throws and ends the
                // run in ERROR.
                for (Object[] row : parameterValues) {
                    String inputId = String.valueOf(row[0]);
                    String inputValue = String.valueOf(row[1]);

                    inputId = executionContext.evalParameters(inputId, this);
                    inputValue = executionContext.evalParameters(inputValue, this);

                    // Each evaluated value is written to the execution log as plain text.
                    addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.ScriptParameter", inputId,
                            inputValue));
                    parameterMap.put(inputId, inputValue);
                }

                this.stageName = iu.getString("RelativityScriptOperation.Stage.QueueingScript");
                addExecutionLog(iu.getString("RelativityScriptOperation.Log.QueueingScript"));
                // The returned job run id identifies this run for the status polling and the
                // output read that follow.
                String jobRunId = this.relativityRestClient.queueScript(relativityWorkspaceId, relativityScriptArtifactId,
                        parameterMap);
                addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.RunningScript", jobRunId));
                this.stageName = iu.getString("RelativityScriptOperation.Stage.ReadingOutput");
                addExecutionLog(iu.getString("RelativityScriptOperation.Log.ReadingOutput"));

                String status = "";

                // stopRequested is checked before each one-second sleep, so a stop takes effect
                // within about a second plus one status call. There is no timeout; polling
                // continues until hasScriptCompleted accepts the status.
                while (!RelativityUtils.getInstance().hasScriptCompleted(status)) {
                    if (stopRequested) {
                        throw new WorkflowExecutionStopRequested();
                    }

                    Thread.sleep(1000);
                    status = this.relativityRestClient.getScriptStatus(relativityWorkspaceId, jobRunId);
                }

                RelativityScriptDetails relativityScriptDetails = this.relativityRestClient.readScriptOutput(
                        relativityWorkspaceId, jobRunId);
                this.percentageComplete = 0.75;

                // A non-empty error message is published as {last_relativity_script_error}, the
                // parameter declared on this operation, before it is thrown. A later step can
                // therefore read it even though this run ends in ERROR.
                if (relativityScriptDetails.getErrorMessage() != null && !relativityScriptDetails.getErrorMessage().equals("")) {
                    executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter(
                            "{last_relativity_script_error}", relativityScriptDetails.getErrorMessage())));
                    throw new IOException(relativityScriptDetails.getErrorMessage());
                }

                addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.ScriptFinished",
                        relativityScriptDetails.getStatus()));
                this.percentageComplete = 0.90;

                // The raw response output is parsed as CSV whose rows may differ in length.
                // writeReport treats the first parsed row as the header row.
                if (writeOutput) {
                    stageName = iu.getString("RelativityScriptOperation.Stage.ExportingOutput");

                    List<Object[]> rows = FileUtils.loadVariableColumnCsv(relativityScriptDetails.getResponseOutput());
                    writeReport(rows);
                }

                // Reached only on the success path, after any report has been written.
                trackFinished();

            } catch (Throwable e) {
                // WorkflowExecutionStopRequested, thrown by the polling loop or writeReport, is
                // caught here too and recorded the same way as any other failure.
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Allows extracting the results into a new report file.
     *
     * @param lines The list of lines to write.
     *
     * @throws Exception If there is currently a problem encountered which writing the file.
     */
    public void writeReport(List<Object[]> lines) throws Exception {
        // Removes the header row from the caller's list, so later code sees only data rows. An
        // empty list makes remove(0) throw IndexOutOfBoundsException.
        Object[] headersObject = lines.remove(0);
        String[] headers = new String[headersObject.length];

        for (int i = 0; i < headersObject.length; i++) {
            headers[i] = headersObject[i].toString();
        }

        AsposeUtils.applyAsposeCellsLicense();
        com.aspose.cells.LoadOptions loadOptions = new com.aspose.cells.LoadOptions(6);

        File templateFile = null;

        // A custom template is used only when its path is non-empty and the file exists. A missing
        // file produces a warning, and the default template is used instead.
        if (this.customOutputTemplatePath.length() > 0) {
            templateFile = new File(customOutputTemplatePath);

            if (!templateFile.exists()) {
                LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate", templateFile.getAbsoluteFile()));
            }
        }

        // The bundled /reports/template.xlsx is copied to the context's report template path each
        // time this branch runs. Files.newOutputStream truncates any file already there. The
        // parent folders are created first so the stream can open.
        if (templateFile == null || !templateFile.exists()) {
            // File doesn't exists so we write the default template
            templateFile = executionContext.getReportTemplate();

            LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");

            File templateFolder = templateFile.getParentFile();

            if (!templateFolder.exists()) {
                LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
                //noinspection ResultOfMethodCallIgnored
                templateFolder.mkdirs();
            }

            try (InputStream templateStream = this.getClass().getResourceAsStream(
                    "/reports/template.xlsx"); OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = templateStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                templateStream.close();
                outputStream.flush();
            }
        }

        com.aspose.cells.Workbook workbook = new com.aspose.cells.Workbook(templateFile.getAbsolutePath(), loadOptions);

        // First pass: every worksheet is searched for every known parameter name, and each
        // matching cell is replaced with its value. Passing the previous match to find continues
        // the search after that cell, so all occurrences are handled.
        for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
            com.aspose.cells.Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

            LOGGER.info("Pre-processing worksheet " + worksheet.getName());
            for (String placeholder : executionContext.getParameterNames()) {
                try {
                    com.aspose.cells.FindOptions findOptions = new com.aspose.cells.FindOptions();
                    findOptions.setLookAtType(3);
                    findOptions.setLookInType(1);

                    com.aspose.cells.Cell matchingCell = null;

                    while (true) {
                        matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);

                        if (matchingCell == null) {
                            break;
                        }

                        String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);

                        // Date placeholders are stored as Calendar or Date values instead of
                        // evaluated text, so the cells hold real dates.
                        if (placeholder.equals("{date_spreadsheet}") || placeholder.equals(
                                "{date_time_spreadsheet}")) {
                            matchingCell.setValue(Calendar.getInstance());
                        } else if (placeholder.equals("{time_spreadsheet}")) {
                            matchingCell.setValue(new Date());
                        } else {
                            matchingCell.setValue(unpackedPlaceholder);
                        }

                        LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
                    }
                } catch (Exception e) {
                    // A failure on one placeholder is logged and skipped. The remaining
                    // placeholders and worksheets are still processed.
                    LOGGER.info("Cannot unpack placeholder " + placeholder, e);
                }
            }
        }

        String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_METADATA.toString();
        Set<String> worksheetNames = new HashSet<>();

        // Records the names of every sheet that exists before the report sheet is copied. For CSV
        // output, these names are used later to remove them all, leaving only the report sheet.
        for (Object o : workbook.getWorksheets()) {
            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            com.aspose.cells.Worksheet worksheet = (com.aspose.cells.Worksheet) o;

            worksheetNames.add(worksheet.getName());
        }

        int templateWorksheetIndex;

        try {
            // addCopy throws CellsException when the template has no sheet with the metadata name.
            // The method then warns and returns without saving any file or setting
            // {last_report_file}.
            templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
        } catch (com.aspose.cells.CellsException e) {
            addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed",
                    treeSizeWorksheetName));

            return;
        }

        com.aspose.cells.Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
        worksheet.setName(iu.getString("RelativityRunScriptOperation.Report.Name"));

        // The header anchor defaults to row 0, column 0 when no "__START__" marker is found.
        int sr = 0;
        int sc = 0;

        com.aspose.cells.FindOptions findOptions = new com.aspose.cells.FindOptions();
        findOptions.setLookAtType(0);
        findOptions.setLookInType(1);

        com.aspose.cells.Cell matchingCell = null;
        // The template is laid out around the "__START__" cell. The header row is at sr, followed
        // by three style rows: sr+1 for the first data row, sr+2 for middle rows and sr+3 for the
        // last row.
        matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

        if (matchingCell != null) {
            sr = matchingCell.getRow();
            sc = matchingCell.getColumn();
        }

        matchingCell = null;
        matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);

        if (matchingCell != null) {
            matchingCell.setValue(iu.getString("RelativityRunScriptOperation.Report.Name"));
        }

        // Starting at 3 makes the first data row go in at sr+4, below the three style rows. For
        // example, with sr=5 the data rows go in at 9, 10 and so on. Deleting rows 6 to 8
        // afterwards moves them up to start at row 6, directly under the header.
        int rowId = 3;
        int columnId = 0;
        int processedItems = 0;
        int columnsCount = headers.length;

        // The template supplies three columns from sc. For 5 headers, two columns are inserted at
        // sc+2, each copying the formatting of middle column sc+1. For 2 headers the middle column
        // is removed, and for 1 header both columns after sc are removed.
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

        // Headers are written on the marker row, which overwrites the "__START__" text.
        for (String header : headers) {
            worksheet.getCells().get(sr, sc + columnId).setValue(header);
            columnId++;
        }

        for (Object[] result : lines) {
            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            rowId++;
            worksheet.getCells().insertRow(sr + rowId);

            // With a single data row, processedItems is 0, so the first-row style wins over the
            // last-row style.
            Boolean isLastRow = processedItems == (lines.size() - 1);
            Boolean isFirstRow = processedItems == 0;

            if (isFirstRow) {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
            } else if (!isLastRow) {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
            } else {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
            }

            int column = 0;

            // Values that parse as an int are stored as numbers, so "007" becomes 7. Anything
            // else, such as "3.5" or a number beyond int range, is stored as text.
            for (Object object : result) {
                try {
                    int numberValue = Integer.parseInt(object.toString());
                    worksheet.getCells().get(sr + rowId, sc + column++).setValue(numberValue);
                } catch (Exception e) {
                    String value = object.toString();
                    worksheet.getCells().get(sr + rowId, sc + column++).setValue(value);
                }
            }

            processedItems++;
        }

        // Removes the three style rows, one at a time at sr+1, after their formatting has been
        // copied into the data rows.
        worksheet.getCells().deleteRow(sr + 1);
        worksheet.getCells().deleteRow(sr + 1);
        worksheet.getCells().deleteRow(sr + 1);

        workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");
        // The field is overwritten with the evaluated absolute path, which is then logged and
        // published below.
        outputLocation = executionContext.evalParameters(outputLocation, this);
        File reportFile = new File(outputLocation);
        outputLocation = reportFile.getAbsolutePath();

        File reportFolder = reportFile.getParentFile();

        if (!reportFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            reportFolder.mkdirs();
        }

        // CSV output keeps only the report sheet by removing every original sheet. Other formats
        // remove only the sheets named in TemplateWorksheetName, so any other template sheets stay
        // with their placeholders filled.
        if (reportFile.getAbsolutePath().toLowerCase().endsWith(".csv")) {
            for (String worksheetName : worksheetNames) {
                try {
                    workbook.getWorksheets().removeAt(worksheetName);
                } catch (Exception e) {
                    LOGGER.error("Cannot remove sheet " + worksheetName);
                }
            }
        } else {
            for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
                try {
                    workbook.getWorksheets().removeAt(templateWorksheetName.toString());
                } catch (Exception e) {
                    LOGGER.error("Cannot remove sheet " + templateWorksheetName);
                }
            }
        }

        LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

        // The file extension, checked without regard to case, chooses the format. PDF puts all
        // columns of a sheet on one page width, CSV uses its own save call, and any other
        // extension gets an optional password.
        if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
            com.aspose.cells.PdfSaveOptions saveOptions = new com.aspose.cells.PdfSaveOptions();
            saveOptions.setAllColumnsInOnePagePerSheet(true);
            workbook.save(reportFile.getAbsolutePath(), saveOptions);
        } else if (reportFile.getAbsolutePath().toLowerCase().endsWith(".csv")) {
            workbook.save(reportFile.getAbsolutePath(), 1);
        } else {
            String reportPasswordParameter = "{report_password}";
            String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);

            // Getting the placeholder back unchanged means {report_password} is undefined, so no
            // encryption is applied. A defined but empty password triggers a warning and is still
            // set.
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

        addExecutionLog(iu.getFormattedString("RelativityRunScriptOperation.Info.OutputLocation",
                reportFile.getAbsolutePath()));

        // Publishes the saved report's absolute path as {last_report_file} so later operations can
        // use it.
        executionContext.getExecutionBuiltInParameters()
                .put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
    }

    @Override
    protected double getPercentageComplete() {
        return this.percentageComplete;
    }

    /**
     * Combines progress and stage. For example, a normalized value of 0.33 with a stage set gives
     * "33.00% / " followed by the stage name. A value of 0 shows only the stage, and an empty
     * stage shows only the percentage.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (percentageComplete > 0.0) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (this.stageName != null && this.stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += this.stageName;
        }
        return result;
    }
}
