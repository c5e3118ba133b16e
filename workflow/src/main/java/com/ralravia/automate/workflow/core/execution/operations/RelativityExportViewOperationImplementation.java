/*
 * Exports the rows of a Relativity view or saved search into a spreadsheet report built from an
 * Excel template. The file is saved as PDF or CSV when its extension says so, and otherwise
 * through the default save with an optional password. startTriggered does all the work on a new
 * named thread: it resolves parameters, looks up the view or search, reads its field names, counts
 * the matching objects, fills a copy of the template's metadata worksheet page by page, and saves
 * the file. The worker updates percentageComplete and stageName as it goes, and the progress
 * getters read them. A failure on that thread is stored in exception and the state is set to
 * ERROR; it is not thrown to the caller.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExportMetadataType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearchDetails;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Supplies the run-time behaviour for the options declared by RelativityExportViewOperation, and
 * keeps the progress state that the status getters expose while the worker thread runs.
 */
public class RelativityExportViewOperationImplementation extends RelativityExportViewOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityExportViewOperation.class);

    /**
     * Fraction from 0 to 1, written only by the worker thread: 0.1 during lookup, 0.25 to 1.0
     * while rows are exported, then 0.99 when done.
     */
    private transient double percentageComplete;
    /**
     * Localized label for the current stage, appended to the printable progress text.
     */
    private transient String stageName;
    /**
     * Name of the view or saved search; it becomes the name of the filled worksheet.
     */
    private transient String sheetName;

    /**
     * Returns as soon as the worker thread has started, so callers must track completion through
     * the execution state, not through this method.
     */
    @Override
    protected void startTriggered() throws Exception {
        this.startTriggerThread = new Thread(() -> {
            try {
                // Make sure the Relativity connection is configured and ready for use
                initializeRelativityClient(false);
                // Both checks run before any parameter is resolved, so a missing or unlicensed
                // connection fails fast and the catch block turns it into ERROR.
                assertRelativityInstanceLicensed();

                // Grab some values from context needed
                metadataTypeIdentifier = executionContext.evalParameters(metadataTypeIdentifier, this);
                // Placeholders in the user options are resolved once and written back into the
                // fields, so every later step and log sees the final values.
                outputLocation = executionContext.evalParameters(outputLocation, this);
                customOutputTemplatePath = executionContext.evalParameters(customOutputTemplatePath, this);
                customCondition = executionContext.evalParameters(customCondition, this);

                String workspaceName = "";
                // Only CURRENT_WORKSPACE reads the id and name from context parameters; any other
                // location sends -1 and an empty name on to the REST calls.
                Long workspaceArtifactId = -1L;
                if (metadataTypeLocation == WorkspaceIdentifierType.CURRENT_WORKSPACE) {
                    workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}",
                            this));
                    workspaceName = executionContext.evalParameters("{relativity_workspace_name}",
                            this);
                }

                // An unresolved placeholder comes back unchanged, so equality with its own token
                // means no value exists; a default is then registered so template cells that use
                // this token still get text.
                if (executionContext
                        .evalParameters("{case_or_workspace_name}", this)
                        .equals("{case_or_workspace_name}")) {
                    executionContext.getExecutionCustomParameters().put(trackParameter(
                            new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
                }

                stageName = iu.getString("RelativityExportViewOperation.Stage.GettingMetadataType");
                percentageComplete = 0.1;
                addExecutionLog(
                        iu.getFormattedString("RelativityExportViewOperation.Info.MetadataTypeLog",
                                metadataType.toString()));
                // The escaped condition replaces the raw one, and that escaped form is what the
                // count queries and the paged query use later.
                if (useCustomCondition) {
                    customCondition = encodeForQuery(customCondition);
                    addExecutionLog(iu.getFormattedString("RelativityExportViewOperation.Info.CustomCondition", customCondition));
                }

                List<EligibleObject> eligibleMetadataTypes =
                        relativityRestClient.getMetadataTypes(workspaceArtifactId,metadataTypeIdentifierType, metadataTypeIdentifier, metadataType);

                // Picks one entry from the candidates by the configured identifier and identifier
                // type; a null result means nothing matched and leads to the exception below.
                EligibleObject eligibleMetadataType = RelativityUtils.getInstance().filterAllEligibleObject(
                        metadataTypeIdentifier,
                        metadataTypeIdentifierType,
                        eligibleMetadataTypes,
                        RelativityFieldType.VIEW);

                if (eligibleMetadataType == null) {
                    throw new Exception(iu.getFormattedString("RelativityExportViewOperation.Exception.MissingMetadataType",
                            metadataType.toString(), String.valueOf(metadataTypeIdentifier)));
                }

                Long metadataTypeArtifactId = eligibleMetadataType.getArtifactId();
                sheetName = eligibleMetadataType.getName();
                addExecutionLog(iu.getFormattedString("RelativityExportViewOperation.Info.MetadataType",
                        metadataType.toString(), eligibleMetadataType.getName(),
                        String.valueOf(eligibleMetadataType.getArtifactId())));

                // get headers and query attributes
                Long objectTypeArtifactId = 10L;
                // For a view, both the object type and the column list come from the view itself;
                // for a saved search, only the field names are read and the object type keeps its
                // initial value.
                List<String> headers = null;
                if (metadataType == ExportMetadataType.VIEW) {
                    // Get View details
                    RelativityView view = relativityRestClient.getRelativityView(workspaceArtifactId, metadataTypeArtifactId);
                    objectTypeArtifactId = view.getArtifactTypeId();
                    headers = view.getFields();
                } else {
                    // Get Search details
                    SavedSearchDetails savedSearchDetails =
                            relativityRestClient.readSavedSearchNoCondition(workspaceArtifactId, metadataTypeArtifactId);
                    headers = savedSearchDetails.getFieldNames();
                }

                // When writeOutput is false, the run stops after lookup and logging, skips the
                // whole export, and goes straight to trackFinished.
                if (this.writeOutput) {
                    stageName = iu.getFormattedString("RelativityExportViewOperation.Stage.ExportingMetadataType",
                            metadataType.toString());
                    percentageComplete = 0.25;
                    if (metadataTypeLocation == WorkspaceIdentifierType.CURRENT_WORKSPACE) {
                        addExecutionLog(iu.getFormattedString("RelativityExportViewOperation.Info.ExportFromWorkspace",
                                metadataType.toString(), workspaceName, String.valueOf(workspaceArtifactId)));
                    }

                    // This count, taken before paging starts, drives the end-of-loop test, the
                    // last-row style choice and the progress fraction.
                    int totalObjectCount = relativityRestClient.queryTotalMetadataTypeObjects(workspaceArtifactId,
                            metadataTypeArtifactId, objectTypeArtifactId, metadataType, customCondition);
                    // log total
                    addExecutionLog(iu.getFormattedString("RelativityExportViewOperation.Info.MetadataTypeItemCount",
                            metadataType.toString(), String.valueOf(totalObjectCount)));

                    // === prepare object query request
                    final String relativityType = metadataType == ExportMetadataType.VIEW ? "VIEW" : "SAVEDSEARCH";
                    String queryCondition = "";
                    if(useCustomCondition) {
                    	// The custom condition was already escaped above and is used as is.
                    	queryCondition = customCondition;
                    } else{
                    	// Default condition limits results to the chosen view or search; for
                    	// example, a saved search with artifact id 1234 gives (('Artifact ID' IN
                    	// SAVEDSEARCH 1234)).
                    	queryCondition = "(('Artifact ID' IN " + relativityType + " " +  metadataTypeArtifactId + "))";
                    }
                    // Build query
                    ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                            .setWorkspaceArtifactId(workspaceArtifactId)
                            .setCondition(queryCondition)
                            .setObjectTypeId(objectTypeArtifactId)
                            .withExecutionMetadataId(metadataType, metadataTypeArtifactId)
                            .addFields(headers.toArray(new String[0]))
                            .build();
                    // Initialize Request
                    ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, 10000);

                    // License is applied before any Workbook is created from the template.
                    AsposeUtils.applyAsposeCellsLicense();
                    // 6 = XLSX
                    LoadOptions loadOptions = new LoadOptions(6);
                    File templateFile = null;
                    // A non-empty custom path that does not exist only adds a warning; the code
                    // below then falls back to the context's default template.
                    if (this.customOutputTemplatePath.length() > 0) {
                        templateFile = new File(this.customOutputTemplatePath);
                        if (!templateFile.exists()) {
                            LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                            addWarning(iu.getFormattedString(
                                    "SearchAndTagOperation.Warning.CouldNotFindReportTemplate",
                                    templateFile.getAbsoluteFile()));
                        }
                    }
                    // Fall back to the default report template
                    if (templateFile == null || !templateFile.exists()) {
                        // The bundled /reports/template.xlsx resource is copied over the context's
                        // report template path in 1 KB chunks, creating parent folders first, so a
                        // workbook file exists to open.
                        templateFile = executionContext.getReportTemplate();
                        // Write the bundled template to the default location
                        LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
                        File templateFolder = templateFile.getParentFile();
                        if (!templateFolder.exists()) {
                            LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
                            templateFolder.mkdirs();
                        }
                        // Copy resource to file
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

                    // Get template file and replace placeholder text.
                    Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);
                    // Each sheet is scanned for every parameter name, and each match is replaced
                    // by its value, so placeholders in headers or cover sheets are filled before
                    // the metadata sheet is copied.
                    for (int worksheetPosition = 0; worksheetPosition < workbook.getWorksheets().getCount(); worksheetPosition++) {
                        Worksheet wsWorksheet = workbook.getWorksheets().get(worksheetPosition);
                        LOGGER.info("Pre-processing worksheet " + wsWorksheet.getName());
                        for (String parameterName : executionContext.getParameterNames()) {
                            try {
                                FindOptions findOptions = new FindOptions();
                                findOptions.setLookAtType(3);
                                findOptions.setLookInType(1);
                                Cell startCell = null;
                                Cell foundCell = null;
                                // Each find starts after the previous match and the loop ends on
                                // null, so every occurrence in the sheet is replaced, not just the
                                // first.
                                while (true) {
                                    foundCell = wsWorksheet.getCells().find(parameterName, startCell, findOptions);
                                    startCell = foundCell;
                                    if (foundCell != null) {
                                        String parameterValue = executionContext.evalParameters(parameterName, this);
                                        // Date and time placeholders get Calendar or Date objects
                                        // so the cells hold real date values; all other tokens get
                                        // the evaluated string.
                                        if (parameterName.equals("{date_spreadsheet}") || parameterName.equals("{date_time_spreadsheet}")) {
                                            foundCell.setValue(Calendar.getInstance());
                                        } else if (parameterName.equals("{time_spreadsheet}")) {
                                            foundCell.setValue(new Date());
                                        } else {
                                            foundCell.setValue(parameterValue);
                                        }
                                        LOGGER.info("Searching for " + parameterName + ", got " + foundCell);
                                    }
                                    else {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // A failing placeholder is logged and skipped, so the remaining
                                // parameters are still processed.
                                LOGGER.info("Cannot unpack placeholder " + parameterName, e);
                            }
                        }
                    }

                    // Copy the metadata template worksheet to fill in the exported rows.
                    String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_METADATA.toString();
                    // Get the name on worksheets
                    Set<String> worksheetNames = new HashSet<>();
                    // Names are collected before the copy is added, so this set holds only the
                    // template's original sheets; the CSV branch later removes exactly these.
                    for (Object worksheetObject : workbook.getWorksheets()) {
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }
                        Worksheet wsWorksheet = (Worksheet) worksheetObject;
                        String name = wsWorksheet.getName();
                        worksheetNames.add(name);
                    }

                    int templateWorksheetIndex;
                    try {
                        // addCopy throws CellsException when no sheet has this name; the code then
                        // adds a warning and returns, leaving the thread without calling
                        // trackFinished or setting ERROR.
                        templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
                    } catch (CellsException e) {
                        this.addWarning(iu.getFormattedString(
                                "SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed",
                                treeSizeWorksheetName));
                        return;
                    }
                    Worksheet wsWorksheet = workbook.getWorksheets().get(templateWorksheetIndex);
                    try {
                        // The view or search name can be rejected as a sheet name (for example
                        // because of its length or characters), in which case the fixed name
                        // "Sheet 1" is used instead.
                        wsWorksheet.setName(sheetName);
                    } catch (CellsException e) {
                        this.addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName",
                                sheetName, e.getMessage()));
                        wsWorksheet.setName("Sheet 1");
                    }
                    // The __START__ marker sets the header row sr and first column sc; if it is
                    // not found, both stay 0.
                    int sr = 0, sc = 0;
                    FindOptions fopts = new FindOptions();
                    fopts.setLookAtType(0);
                    fopts.setLookInType(1);
                    Cell fcell = null;
                    fcell = wsWorksheet.getCells().find("__START__", fcell, fopts);
                    if (fcell != null) {
                        sr = fcell.getRow();
                        sc = fcell.getColumn();
                    }
                    fcell = null;
                    // A new find from null is needed here because {view_name} can appear anywhere,
                    // independent of the start marker.
                    fcell = wsWorksheet.getCells().find("{view_name}", fcell, fopts);
                    if (fcell != null) {
                        fcell.setValue(iu.getFormattedString("RelativityExportViewOperation.Report.MetadataTypeReport",
                                metadataType.toString()));
                    }

                    // rowId starts at 3 because rows sr+1 to sr+3 hold the first-row, middle-row
                    // and last-row styles, so the first data row lands at sr+4.
                    int rowId = 3, columnId = 0, c = 0;
                    int processedItems = 0;
                    // Adjust the template columns to the number of headers
                    int columnsCount = headers.size();
                    // The template has three styled columns starting at sc; for example, 5 headers
                    // insert two copies of column sc+1, 2 headers delete one column and 1 header
                    // deletes two; 3 or 0 headers leave it unchanged.
                    if (columnsCount > 3) {
                        for (int i = 0; i < columnsCount - 3; i++) {
                            wsWorksheet.getCells().insertColumn(sc + 2);
                            wsWorksheet.getCells().copyColumn(wsWorksheet.getCells(), sc + 1, sc + 2);
                        }
                    } else if (columnsCount == 2) {
                        wsWorksheet.getCells().deleteColumn(sc + 1);
                    } else if (columnsCount == 1) {
                        wsWorksheet.getCells().deleteColumn(sc + 1);
                        wsWorksheet.getCells().deleteColumn(sc + 1);
                    }
                    // Write the header row
                    for (String header : headers) {
                        // Headers overwrite the start-marker row itself, one per column from sc.
                        wsWorksheet.getCells().get(sr, sc + columnId).setValue(header);
                        columnId++;
                    }
                    // get values
                    while(true) {
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        // === Run query
                        List<Object[]> objects = relativityRestClient.queryMetadataTypeObjectsPaged(request);
                        // === Write results to spreadsheet
                        for (Object[] result : objects) {
                            if (stopRequested) {
                                throw new WorkflowExecutionStopRequested();
                            }
                            rowId++;
                            // Each object gets a freshly inserted row below the previous one, so
                            // the three style rows above stay in place until the end.
                            wsWorksheet.getCells().insertRow(sr + rowId);
                            // isLastRow marks the last expected item. For example, with a total of 5,
                            // item index 4 copies the style at sr+3. When only one item exists, isFirstRow
                            // is checked first, so that row takes the first-row style.
                            Boolean isLastRow = processedItems == totalObjectCount - 1;
                            Boolean isFirstRow = processedItems == 0;
                            if (isFirstRow) {
                                wsWorksheet.getCells().copyRow(wsWorksheet.getCells(), sr + 1, sr + rowId);
                            } else if (!isLastRow) {
                                wsWorksheet.getCells().copyRow(wsWorksheet.getCells(), sr + 2, sr + rowId);
                            } else {
                                wsWorksheet.getCells().copyRow(wsWorksheet.getCells(), sr + 3, sr + rowId);
                            }
                            c = 0;
                            for (Object obj : result) {
                                // Values go left to right from column sc, position i landing under
                                // header i.
                                wsWorksheet.getCells().get(sr + rowId, sc + c++).setValue(obj);
                            }
                            processedItems++;
                        }

                        // The loop stops once the processed count reaches the count taken before
                        // paging began, or a page comes back empty. The count is queried again
                        // here, and a change only adds a warning.
                        if (processedItems >= totalObjectCount || objects.isEmpty()) {
                            // detect if we are falling behind on total results vs actual results available
                            int totalObjectCountUpdated = relativityRestClient.queryTotalMetadataTypeObjects(workspaceArtifactId,
                                    metadataTypeArtifactId, objectTypeArtifactId, metadataType, customCondition);

                            if (totalObjectCount != totalObjectCountUpdated) {
                                this.addWarning(iu.getFormattedString("RelativityExportViewOperation.Warning.ResultsMissing",
                                        metadataType.toString()));
                            }

                            // Deleting row sr+1 three times removes the three style rows and
                            // shifts the data up; for example, with sr 5, the first data row moves
                            // from row 9 to row 6, right under the header.
                            wsWorksheet.getCells().deleteRow(sr + 1);
                            wsWorksheet.getCells().deleteRow(sr + 1);
                            wsWorksheet.getCells().deleteRow(sr + 1);
                            workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");
                            // The path is resolved again and stored as absolute, so the log and
                            // {last_report_file} both get the full path.
                            this.outputLocation = executionContext.evalParameters(this.outputLocation, this);
                            File reportFile = new File(this.outputLocation);
                            this.outputLocation = reportFile.getAbsolutePath();
                            File reportFolder = reportFile.getAbsoluteFile().getParentFile();
                            if (!reportFolder.exists()) {
                                reportFolder.mkdirs();
                            }
                            // For CSV, remove all original worksheets so only the filled copy remains.
                            if (reportFile.getAbsolutePath().toLowerCase().endsWith(".csv")) {
                                for (String name : worksheetNames) {
                                    try {
                                        workbook.getWorksheets().removeAt(name);
                                    } catch (Exception exe) {
                                        // Cannot remove worksheet
                                        LOGGER.error("Cannot remove sheet " + name);
                                    }
                                }
                            } else {
                                // For other formats, only the template-named sheets are removed;
                                // any other original sheet, with its placeholders filled, stays in
                                // the report.
                                for (TemplateWorksheetName name : TemplateWorksheetName.values()) {
                                    try {
                                        workbook.getWorksheets().removeAt(name.toString());
                                    } catch (Exception e) {
                                        // Cannot remove worksheet
                                        LOGGER.error("Cannot remove sheet " + name);
                                    }
                                }
                            }
                            LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
                            // The lower-cased extension picks the save path: .pdf fits all columns
                            // of a sheet on one page, .csv saves with format code 1, and anything
                            // else uses the default save.
                            if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
                                PdfSaveOptions saveOptions = new PdfSaveOptions();
                                saveOptions.setAllColumnsInOnePagePerSheet(true);
                                workbook.save(reportFile.getAbsolutePath(), saveOptions);
                            } else if (reportFile.getAbsolutePath().toLowerCase().endsWith(".csv")) {
                                // 1 = CSV
                                workbook.save(reportFile.getAbsolutePath(), 1);
                            } else {
                                String reportPasswordParameter = "{report_password}";
                                String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
                                // A password is applied only when {report_password} resolves to
                                // something other than its own token; an empty password still gets
                                // applied, after a warning.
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
                            // Publishes the saved path as {last_report_file} so later operations
                            // in the workflow can refer to it.
                            executionContext.getExecutionBuiltInParameters().put(
                                    trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
                            break;
                        }
                        // set the new page
                        request.setNextPage(objects.size());

                        stageName = iu.getFormattedString("RelativityExportViewOperation.Stage.ExportingMetadataTypeDetailed",
                                String.valueOf(processedItems), String.valueOf(totalObjectCount));
                        // calculation for completion
                        percentageComplete = 0.25 + (double)processedItems / (double)totalObjectCount * 0.75;
                    }
                }
                // Done
                percentageComplete = 0.99;
                // Reached only after a full export or when writeOutput is false; a stop request
                // reaches the catch block instead.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        this.startTriggerThread.setName("Automate - Operation " + getOperationName());
        this.startTriggerThread.start();
    }

    /**
     * escapeJava backslash-escapes quotes, backslashes and control characters, so a"b becomes
     * a\"b.
     */
    protected String encodeForQuery(String query) {
        String result = query;
        result = StringEscapeUtils.escapeJava(result);
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds text such as "43.75% / Exporting"; if the normalized value is NaN, only the
        // separator and stage name remain.
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }
}
