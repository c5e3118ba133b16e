/*
 * Converts Purview export report files, found as folders or zips, into NLI zip archives, one set
 * per custodian, on a worker thread that the caller blocks on with join. startTriggered scans the
 * export location, checks each report's CSV headers, gathers custodian values and can normalize
 * them to emails. For each custodian it re-reads every report CSV, keeps that custodian's rows and
 * turns each row into CdsItem and CdsLoadFileItem objects through parseCdsLoadfileRowValues.
 * Conversation rows are grouped into CdsConversation parents; other items go into loadFileItems,
 * or into attachmentLoadFileItems with parent, modern parent and family indexes.
 * buildLoadFileFamilies then links children under parents and registers top-level items in the
 * LoadfileHandler, which is split and written by exportNli. The per-custodian maps and counters
 * are instance fields, reset at the start of each custodian pass and shared by all helpers, so the
 * helpers only work in that order.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import au.com.bytecode.opencsv.CSVReader;

import com.aspose.email.ExceptionManager;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiPropertyCollection;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.DocIdErrorListener;
import com.ralravia.automate.workflow.core.utils.cds.AddressUtils;
import com.ralravia.automate.workflow.core.utils.cds.CdsAttachmentType;
import com.ralravia.automate.workflow.core.utils.cds.CdsConversation;
import com.ralravia.automate.workflow.core.utils.cds.CdsConversationMimeType;
import com.ralravia.automate.workflow.core.utils.cds.CdsCustomMetadata;
import com.ralravia.automate.workflow.core.utils.cds.CdsFileClassType;
import com.ralravia.automate.workflow.core.utils.cds.CdsItem;
import com.ralravia.automate.workflow.core.utils.cds.CdsOperationException;
import com.ralravia.automate.workflow.core.utils.cds.CdsTeamsMessageParser;
import com.ralravia.automate.workflow.core.utils.cds.CdsTeamsMessageType;
import com.ralravia.automate.workflow.core.utils.cds.CdsUtils;
import com.ralravia.automate.workflow.core.utils.cds.PurviewExportFile;
import com.ralravia.automate.workflow.core.utils.cds.PurviewReportFile;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.loadfile.CdsLoadFileItem;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadFileField;
import com.ralravia.automate.workflow.core.utils.loadfile.Loadfile;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileHandler;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileItem;

import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

public class ConvertPurviewAdvancedOperationImplementation extends ConvertPurviewAdvancedOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertPurviewCdsOperation.class);
    /**
     * Regex fragment for a literal .zip suffix; its length of 5 characters is used to strip it
     * from purviewReportZipRegex in scanForCdsExports.
     */
    private static final String ESCAPED_ZIP_EXTENSION = "\\.zip";

    /**
     * Distinct custodian values from every kept report file, replaced by their mapped emails when
     * normalizeCustodianColumnToEmail is set; each entry drives one full conversion pass.
     * transient keeps these run-time fields out of Java serialization.
     */
    private final transient Set<String> custodians = new HashSet<>();
    /**
     * Custodians whose load file parts have all been handled; its size is the number of finished
     * passes in the progress calculation.
     */
    private final transient Set<String> custodiansCompleted = new HashSet<>();
    /**
     * Custodians for which an NLI output path could not be resolved; the affected part is skipped.
     */
    private final transient Set<String> custodiansWithErrors = new HashSet<>();
    /**
     * Report files kept after scanning and header checks; every custodian pass reads all of them,
     * and the worker's finally block closes them.
     */
    private final transient List<PurviewReportFile> purviewReportFiles = new ArrayList<>();
    private final transient List<PurviewExportFile> purviewExportFiles = new ArrayList<>();
    /**
     * 0 before the first custodian starts, 1 while report rows are parsed, 2 while families are
     * built and NLI files are written; getPrintablePercentageComplete picks its stage text from
     * it.
     */
    private transient int stageNumber;
    /**
     * Handler for the current custodian, rebuilt by initializeLoadfile at the start of each pass;
     * createAndHandleUserMessageConversationRoot adds top-level items to this field directly.
     */
    private transient LoadfileHandler loadfileHandler;
    /**
     * Sum of getRecordCount over the kept report files, the denominator of the parsing share of
     * progress; it is never reset between custodians.
     */
    private final transient AtomicLong totalRowCount = new AtomicLong();
    /**
     * Physical CSV lines read in the current pass, reset per custodian; each pass reads every
     * report file, so it is measured against the total of all files.
     */
    private transient AtomicLong currentRowCount;
    /**
     * Load file items created for the current custodian, including messages, reactions and call
     * events; logged once per custodian and shown during stage 1.
     */
    private transient AtomicLong custodianRecordsCount;
    /**
     * Top-level item count after families are built; custodianTlItemsProcessed, advanced by
     * Loadfile.writeNli, is divided by it for the export share of progress.
     */
    private transient AtomicLong custodianTlItemsCount;
    private transient AtomicLong custodianTlItemsProcessed;
    /**
     * Errors reported through docIdErrorListener across all custodians; a non-zero total gives one
     * warning at the end of the run.
     */
    private transient AtomicLong globalItemsWithErrors;
    /**
     * Created once before the custodian loop, so it counts missing native files across all
     * custodian passes.
     */
    private transient AtomicLong custodianMissingNativeFiles;
    /**
     * Names of report files that raised errors in the current pass; reset per custodian.
     */
    private transient Set<String> purviewExportsWithErrors;
    /**
     * Non-attachment items of the current custodian keyed by document id, plus non-channel
     * conversation roots; a repeated id replaces the earlier item in its original position.
     */
    private transient Map<String, CdsLoadFileItem> loadFileItems;
    /**
     * Document ids already placed under a parent, including reactions; an id belongs to the first
     * parent that claims it, and attachments missing from it at the end become top-level items
     * with a failure note.
     */
    private transient Set<String> attachedAttachments;
    /**
     * Attachment-class items keyed by document id, the pool that the family passes take children
     * from.
     */
    private transient Map<String, CdsLoadFileItem> attachmentLoadFileItems;
    /**
     * Index from a parent id to the document ids of attachments naming it, filled by
     * addLoadFileItem; the LinkedHashSet values keep insertion order.
     */
    private transient Map<String, Set<String>> parentIdToAttachmentItemIds;
    /**
     * Same index keyed by modern parent id, matched against item immutable ids.
     */
    private transient Map<String, Set<String>> modernParentIdToAttachmentItemIds;
    /**
     * Same index keyed by family id, skipping attachments whose family id is their own document
     * id.
     */
    private transient Map<String, Set<String>> familyIdToAttachmentItemIds;
    /**
     * Maps a team name with spaces removed to the first spelling seen; it is never reset, so the
     * first spelling met in any custodian pass holds for the whole run.
     */
    private final transient Map<String, String> normalizedTeamNames = new HashMap<>();
    /**
     * Conversations of the current custodian keyed by conversation id in first-seen order; entries
     * made only from call event references can lack a root item and then add nothing when families
     * are built.
     */
    private transient Map<String, CdsConversation> conversationParents;
    /**
     * Synthetic channel items keyed by channel location, so all conversations of one channel share
     * one parent.
     */
    private transient Map<String, LoadfileItem> channelLoadfileItems;
    /**
     * Maps UPNs and data source ids to custodian emails; it stays empty unless
     * normalizeCustodianColumnToEmail is set, so row custodians then pass through unchanged.
     */
    private transient Map<String, String> custodianColumnToNormalizedValue = new HashMap<>();
    /**
     * Created in startTriggered before any parsing; row parsing and NLI writing both report
     * per-item errors through it.
     */
    private transient DocIdErrorListener docIdErrorListener;
    /**
     * Report file name written into the first column of error log lines; set while report headers
     * are checked.
     */
    private transient String purviewFileName;

    /**
     * Runs the whole conversion on a named worker thread and joins it, so the caller blocks until
     * it ends. Failures inside the worker are not rethrown: they are stored in exception with
     * executionState set to ERROR, and trackFinished runs only when the state is not ERROR. The
     * finally block closes every report file whatever the outcome.
     */
    @Override
    protected void startTriggered() throws Exception {
        LOGGER.info("Starting execution");

        // The lambda holds the whole pipeline: licensing, parameter evaluation, scanning, header
        // checks, custodian normalization, then one parse, build and export pass per custodian.
        startTriggerThread = new Thread(() -> {
            try {
                // The Aspose Email license is applied before any MSG parsing.
                AsposeUtils.applyAsposeEmailLicense();
                try {
                    // Asks Aspose Email to ignore parser exceptions and send their messages to the
                    // warning log; any Throwable raised while doing so only produces a warning and
                    // conversion continues.
                    ExceptionManager.setIgnoreAll(true);
                    //Log anything that gets addressed from this handler...
                    ExceptionManager.setIgnoreExceptionsLogHandler(message -> LOGGER.warn("Ignored Aspose exception: " + message));
                } catch (Throwable t) {
                    LOGGER.warn("Unable to disable Aspose Email parser exceptions");
                }

                // Each configured path is evaluated through the execution context and replaces the
                // field, so later code and the error listener see the evaluated values.
                purviewExportLocation = executionContext.evalParameters(purviewExportLocation, this);
                resultingNliLocation = executionContext.evalParameters(resultingNliLocation, this);
                errorLogFileLocation = executionContext.evalParameters(errorLogFileLocation, this);

                addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.SourceLocation", purviewExportLocation));
                addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DestinationLocation", resultingNliLocation));
                if (ignoreMissingNativeFiles) {
                    addExecutionLog(iu.getString("ConvertPurviewExportOperation.Log.IgnoreMissingNativeFiles"));
                }

                // Created per run before the listener, which increments it for every reported
                // error whether or not the error log is written.
                globalItemsWithErrors = new AtomicLong();
                // The listener's hasErrors flag makes the first error write the CSV header and
                // each error append one row; onError is synchronized, so concurrent callers cannot
                // interleave the header and rows.
                docIdErrorListener = new DocIdErrorListener() {
                    boolean hasErrors = false;

                    @Override
                    public synchronized void onError(String docId, String message, Throwable t, boolean printToExecutionLog) {
                        // With writeErrorLog off, errors are still counted and logged, just not
                        // written to the CSV.
                        if (writeErrorLog) {
                            if (!hasErrors) {
                                try {
                                    FileUtils.writeToFile("FileName,DocID,Error Message,Exception\n", Paths.get(errorLogFileLocation));
                                } catch (IOException e) {
                                    LOGGER.error("Cannot write error log file header", e);
                                }
                            }
                            try {
                                // Row layout follows the header: report file name, doc id,
                                // message, then the stack trace only when a Throwable was passed;
                                // without one the last column is empty after the trailing comma.
                                String line = FormattingUtils.encodeForCsv(purviewFileName) + ","
                                        + FormattingUtils.encodeForCsv(docId) + ","
                                        + FormattingUtils.encodeForCsv(message) + ",";
                                if (t != null) {
                                    line += FormattingUtils.encodeForCsv(ExceptionUtils.getStackTrace(t));
                                }
                                FileUtils.appendToFile(line + "\n", Paths.get(errorLogFileLocation));
                            } catch (IOException e) {
                                LOGGER.error("Cannot write error log file line", e);
                            }
                        }
                        globalItemsWithErrors.incrementAndGet();
                        // Set even when writing failed, so the header write is not retried.
                        hasErrors = true;
                        LOGGER.error("Purview Export Conversion Error handling " + docId + ", " + message, t);
                    }

                    @Override
                    public void onError(String docId, String message) {
                        // The two-argument form reports an error without a Throwable.
                        onError(docId, message, null, false);
                    }
                };

                // The destination may be missing, in which case it is created, or an existing
                // empty directory; a plain file or a non-empty directory stops the run with
                // CdsOperationException before anything is read.
                Path nliOutputFolder = Paths.get(resultingNliLocation);
                if (Files.exists(nliOutputFolder)) {
                    if (!Files.isDirectory(nliOutputFolder)) {
                        throw new CdsOperationException(iu.getString("ConvertPurviewExportOperation.Error.DestinationNotFolder"));
                    }
                    if (!FileUtils.isDirectoryEmpty(nliOutputFolder)) {
                        throw new CdsOperationException(iu.getString("ConvertPurviewExportOperation.Error.DestinationFolderNotEmpty"));
                    }
                }
                Files.createDirectories(nliOutputFolder);

                Path exportFolderPath = Paths.get(purviewExportLocation);
                // scanForCdsExports turns problems with single entries into warnings and returns
                // the report files it could open.
                purviewReportFiles.addAll(scanForCdsExports(exportFolderPath));

                // No report file means nothing to convert, so the run fails here.
                if (purviewReportFiles.isEmpty()) {
                    throw new CdsOperationException(iu.getFormattedString("ConvertPurviewAdvancedOperation.Error.UnableToDetectReportFiles", purviewExportLocation, purviewReportZipRegex));
                }
                // Only the first report file is checked for item exports here.
                if (purviewReportFiles.get(0).getItemsHandler().getPurviewExports().isEmpty()) {
                    throw new CdsOperationException(iu.getFormattedString("ConvertPurviewAdvancedOperation.Error.UnableToDetectExportFiles", purviewExportLocation, purviewItemsZipRegex));
                }

                // Track all headers we are aware of for filtering out
                Set<String> userProvidedColumns = new HashSet<>(Arrays.asList(
                        docIdColumn,
                        immutableIdColumn,
                        familyIdColumn,
                        parentIdColumn,
                        pathColumn,
                        locationColumn,
                        locationNameColumn,
                        custodianColumn,
                        inputPathColumn,
                        fileClassColumn,
                        itemClassColumn,
                        nativeFileColumn,
                        dateColumn,
                        modernParentIdColumn,
                        fileExtensionColumn,
                        conversationIdColumn,
                        conversationTypeColumn,
                        senderColumn,
                        recipientsColumn,
                        recipientCountColumn,
                        subjectColumn,
                        documentLastModifiedDateColumn,
                        documentCreatedDateColumn,
                        teamNameColumn,
                        channelNameColumn,
                        messageKindColumn,
                        hashColumn
                ));

                // A report file is kept only if it yields headers and custodians; dropped files
                // are removed through the iterator, so later loops and
                // parseCdsExportLoadfileHeaders only see kept files.
                Iterator<PurviewReportFile> exportFileIterator = purviewReportFiles.iterator();
                while (exportFileIterator.hasNext()) {
                    PurviewReportFile purviewReportFile = exportFileIterator.next();
                    purviewFileName = purviewReportFile.getName();

                    // Reads the CSV headers and the distinct values of custodianColumn, which the
                    // checks below rely on.
                    purviewReportFile.populateHeadersAndCustodians(custodianColumn);

                    if (purviewReportFile.getHeaders() == null || purviewReportFile.getHeaders().isEmpty()) {
                        // We couldn't get any headers from the export - essentially there's no information
                        // in it
                        addWarning(iu.getFormattedString("ConvertPurviewAdvancedOperation.Error.ExportMissingHeaders", purviewReportFile.getPath()));
                        exportFileIterator.remove();
                    } else if (purviewReportFile.getCustodians() == null || purviewReportFile.getCustodians().isEmpty()) {
                        // We couldn't find the custodian column - this would mean the user provided
                        // a value for the custodianColumn argument that doesn't match anything in the export
                        addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Error.CouldNotFindCustodianColumn", purviewReportFile.getPath()));
                        exportFileIterator.remove();
                    } else {
                        // Check if necessary headers exist before continuing:
                        Set<String> missingUserProvidedColumns = new HashSet<>(userProvidedColumns);
                        // Each header first tries an exact removal from the missing set; failing
                        // that, the remaining configured names are tried as regular expressions
                        // and the first one it matches is removed. For example, a configured
                        // column Cust.* is satisfied by the header Custodian.
                        for (String header : purviewReportFile.getHeaders()) {
                            if (!missingUserProvidedColumns.remove(header)) {
                                // If there was no exact match, check if we were provided with a regex
                                for (String userHeader : missingUserProvidedColumns) {
                                    if (header.matches(userHeader)) {
                                        missingUserProvidedColumns.remove(userHeader);
                                        break;
                                    }
                                }
                            }
                        }
                        // Missing columns only warn: the file still contributes custodians and
                        // rows, and absent values read as empty strings.
                        if (!missingUserProvidedColumns.isEmpty()) {
                            String missingColumnNames = String.join(", ", missingUserProvidedColumns);
                            addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Warning.ExportMissingColumns", purviewReportFile.getPath(), missingColumnNames));
                        }
                        // Custodians from all kept files are merged, so one custodian pass spans
                        // every file.
                        custodians.addAll(purviewReportFile.getCustodians());
                        totalRowCount.addAndGet(purviewReportFile.getRecordCount());
                    }
                }

                // Both JSON parameters must be present for any mapping. Mappings use putIfAbsent,
                // so the first email found for a key wins, and UPN mappings, added first, take
                // precedence over data source mappings for the same key.
                if (normalizeCustodianColumnToEmail) {
                    Map purviewCustodians = executionContext.evalJsonParameter("{purview_custodians}", Map.class, this);
                    Map purviewCustodialDataSources = executionContext.evalJsonParameter("{purview_custodial_data_sources}", Map.class, this);
                    if (purviewCustodians != null && purviewCustodialDataSources != null) {
                        for (Object value : purviewCustodians.values()) {
                            // Each custodian entry is read as a string map with email and upn
                            // keys; an entry lacking either is skipped.
                            Map<String, String> custodian = (Map<String, String>) value;
                            String custodianEmail = custodian.get("email");
                            String upn = custodian.get("upn");
                            if (custodianEmail != null && upn != null) {
                                custodianColumnToNormalizedValue.putIfAbsent(upn, custodianEmail);
                            }
                        }

                        // Keys of the data source map are custodian ids that also key
                        // purview_custodians; each data source id of a custodian with an email is
                        // mapped to that email.
                        for (Object custodianId : purviewCustodialDataSources.keySet()) {
                            Map<String, String> custodian = (Map<String, String>) purviewCustodians.get(custodianId);
                            String custodianEmail = custodian.get("email");
                            if (custodianEmail != null) {
                                Map<String, Map> dataSources = (Map<String, Map>) purviewCustodialDataSources.get(custodianId);
                                for (Map dataSource : dataSources.values()) {
                                    String dataSourceId = (String) dataSource.get("id");
                                    if (dataSourceId != null) {
                                        custodianColumnToNormalizedValue.putIfAbsent(dataSourceId, custodianEmail);
                                    }
                                }
                            }
                        }

                        // Custodian values are swapped for their mapped emails, so a UPN and a
                        // data source id of the same person merge into one pass; if U maps to E
                        // and E is also present, the set holds E once.
                        Set<String> normalizedCustodians = new HashSet<>();
                        for (String custodian : custodians) {
                            String normalizedCustodian = custodianColumnToNormalizedValue.getOrDefault(custodian, custodian);
                            normalizedCustodians.add(normalizedCustodian);
                        }
                        custodians.clear();
                        custodians.addAll(normalizedCustodians);
                    }
                }

                addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.Log.FoundCustodians",
                        custodians.size()));
                // Created once here, not per custodian.
                custodianMissingNativeFiles = new AtomicLong();
                // Each pass re-reads all report files and keeps only its own rows, so the shared
                // per-custodian fields are reset first.
                for (String custodian : custodians) {
                    LOGGER.info("Converting Purview export for custodian: " + custodian);

                    currentRowCount = new AtomicLong();
                    custodianRecordsCount = new AtomicLong();
                    custodianTlItemsCount = new AtomicLong();
                    custodianTlItemsProcessed = new AtomicLong();
                    purviewExportsWithErrors = new HashSet<>();
                    loadFileItems = new LinkedHashMap<>();
                    attachmentLoadFileItems = new LinkedHashMap<>();
                    attachedAttachments = new HashSet<>();
                    parentIdToAttachmentItemIds = new LinkedHashMap<>();
                    modernParentIdToAttachmentItemIds = new LinkedHashMap<>();
                    familyIdToAttachmentItemIds = new LinkedHashMap<>();
                    conversationParents = new LinkedHashMap<>();
                    channelLoadfileItems = new HashMap<>();

                    // Built after the state reset; its fields come from the first report file's
                    // headers.
                    loadfileHandler = initializeLoadfile();
                    stageNumber = 1;

                    // An IOException from one file marks it with errors and moves on; other
                    // failures are handled per row inside convertCdsExport.
                    for (PurviewReportFile purviewReportFile : purviewReportFiles) {
                        try {
                            LOGGER.info("Converting export: " + purviewReportFile.getPath());
                            convertCdsExport(purviewReportFile, custodian);
                        } catch (IOException e) {
                            purviewExportsWithErrors.add(purviewReportFile.getName());
                            LOGGER.error("Error converting CDS export: " + purviewReportFile.getPath(), e);
                        }
                    }

                    // A stop request leaves before families are built, so no NLI is written for
                    // this custodian.
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }

                    // Counts children attached during family building, for logging only.
                    AtomicLong childrenCount = new AtomicLong();

                    stageNumber = 2;
                    // Runs only after every report file is parsed, since the attachment indexes
                    // and conversations must be complete before children can be linked.
                    buildLoadFileFamilies(loadfileHandler, childrenCount);

                    // This top-level count is the denominator of export progress.
                    custodianTlItemsCount.set(loadfileHandler.getTopLevelItem().size());

                    LOGGER.info("TL items: " + custodianTlItemsCount.get());
                    LOGGER.info("Children items: " + childrenCount.get());
                    LOGGER.info("Warnings: " + globalItemsWithErrors.get());

                    // Splits the top-level items into Loadfile parts when exportSplit is set, with
                    // exportSplitAt passed through.
                    loadfileHandler.splitLoadfiles(exportSplit, exportSplitAt);

                    // One NLI is written per part, and the stop flag is checked before each part.
                    for (int i = 0; i < loadfileHandler.getLoadFiles().size(); i++) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        Loadfile loadfile = loadfileHandler.getLoadFiles().get(i);

                        Path nliPath;
                        try {
                            // The export folder name is only used as the NLI name when the
                            // custodian is null.
                            String exportFolderName = exportFolderPath.getFileName().toString();
                            nliPath = getNliOutputPath(nliOutputFolder, custodian, exportFolderName, i);
                        } catch (FileTraversalException e) {
                            LOGGER.error("File traversal error when getting NLI path for custodian: " + custodian, e);
                            custodiansWithErrors.add(custodian);
                            continue;
                        }
                        exportNli(loadfile, nliPath);

                        // The record count is logged once per custodian, with the first part.
                        if (i == 0) {
                            addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.Log.CustodianRecords",
                                    custodianRecordsCount.get()));
                        }

                        addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.NliOutputLocation", nliPath));
                    }
                    // Marked completed even when a part was skipped, so progress moves on to the
                    // next custodian.
                    custodiansCompleted.add(custodian);
                }

                // globalItemsWithErrors spans all custodians, so this warning appears once per
                // run.
                if (globalItemsWithErrors.get() > 0) {
                    addWarning(iu.getNumeralString("ConvertPurviewExportOperation.Log.CustodianRecordErrors", globalItemsWithErrors.get()));
                    if (writeErrorLog) {
                        addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.ErrorLogFile", errorLogFileLocation));
                    }
                }

                // Reports the number of report files that were kept.
                addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Loadfiles", purviewReportFiles.size()));
                // A state set to ERROR elsewhere during the run suppresses the finished
                // transition.
                if (executionState != ExecutionState.ERROR) {
                    trackFinished();
                }

            } catch (CdsOperationException e) {
                // Validation failures and unexpected errors are both stored rather than thrown,
                // since they happen on the worker thread.
                LOGGER.error("Error during CDS conversion", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            } finally {
                // Every kept report file is closed; a failure closing one is logged and the rest
                // are still closed.
                if (purviewReportFiles != null) {
                    for (PurviewReportFile purviewReportFile : purviewReportFiles) {
                        try {
                            purviewReportFile.close();
                        } catch (Exception e) {
                            LOGGER.error("Error closing cdsExportFile", e);
                        }
                    }
                }
            }
        });
        // join makes startTriggered wait for the worker; an interrupt while waiting propagates as
        // InterruptedException.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();

        //This is the key to our blocking behavior
        //Block on the actual execution thread
        startTriggerThread.join();
    }

    /**
     * Lists the direct entries of the export folder and keeps directories or .zip files whose
     * names match the report regex. For each match it finds the load file with
     * purviewReportItemsRegex and the item exports with the items and PST regexes; a failure for
     * one entry becomes a warning and scanning continues. A stop request ends the scan with the
     * files found so far.
     */
    private List<PurviewReportFile> scanForCdsExports(Path folderPath) throws IOException {
        try (Stream<Path> exportFileStream = Files.list(folderPath)) {
            String zipRegex;
            String extractedFolderRegex;

            // The regex is normalized both ways: with Reports.* the zip regex becomes
            // Reports.*\.zip and the folder regex stays Reports.*; with Reports.*\.zip the folder
            // regex drops the last five characters.
            if (purviewReportZipRegex.endsWith(ESCAPED_ZIP_EXTENSION)) {
                zipRegex = purviewReportZipRegex;
                extractedFolderRegex = purviewReportZipRegex.substring(0, purviewReportZipRegex.length() - ESCAPED_ZIP_EXTENSION.length());
            } else {
                zipRegex = purviewReportZipRegex + ESCAPED_ZIP_EXTENSION;
                extractedFolderRegex = purviewReportZipRegex;
            }

            List<PurviewReportFile> exportFiles = new ArrayList<>();
            // The listing is collected first, so the loop can break or throw while the stream is
            // still closed by try-with-resources.
            for (Path exportFilePath : exportFileStream.collect(Collectors.toList())) {
                if (stopRequested) {
                    trackStopped();
                    break;
                }

                try {
                    String fileName = exportFilePath.getFileName().toString();

                    // Check if this is a directory or zip file that matches our criteria
                    String fileExtension = FileUtils.getFileExtension(fileName);

                    PurviewReportFile purviewExportFile = null;

                    // Plain files with other extensions are skipped; directories and zips are both
                    // matched against zipRegex, so both need a name it accepts.
                    if (Files.isDirectory(exportFilePath) || fileExtension.equalsIgnoreCase("zip")) {
                        if (fileName.matches(zipRegex)) {
                            addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DetectedZip", fileName));
                            purviewExportFile = new PurviewReportFile(exportFilePath);
                        }
                    } else {
                        continue;
                    }

                    if (purviewExportFile != null) {

                        exportFiles.add(purviewExportFile);
                        // A null load file name after the search becomes an IOException, caught
                        // below as a warning for this entry.
                        purviewExportFile.findAndSetLoadfileName(purviewReportItemsRegex);
                        addExecutionLog("Found load file " + purviewExportFile.getLoadfileName());
                        if (purviewExportFile.getLoadfileName() == null) {
                            throw new IOException(iu.getFormattedString("ConvertPurviewExportOperation.Error.CannotDetectZipLoadfile", exportFilePath));
                        }
                        purviewExportFile.scanForItemExports(purviewItemsZipRegex, purviewPstZipRegex);
                        if (purviewExportFile.getItemsHandler().getPurviewExports().isEmpty()) {
                            throw new IOException(iu.getFormattedString("ConvertPurviewExportOperation.Error.UnableToDetectPurviewExportFiles",
                                    exportFilePath.getParent()));
                        }

                        // Report files last modified at or before a fixed UTC cutoff still convert
                        // but raise a warning; a null file time skips the check.
                        FileTime loadfileLastModifiedTime = purviewExportFile.getFileTime();
                        Calendar staleLoadfileDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        staleLoadfileDate.set(2024, 5, 1, 0, 0, 0);

                        if (loadfileLastModifiedTime != null && loadfileLastModifiedTime.toMillis() <= staleLoadfileDate.getTimeInMillis()) {
                            // Older exports are still converted, only a warning is given
                            addWarning(iu.getFormattedString("ConvertPurviewCdsOperation.Warning.DetectedOldExport",
                                    exportFilePath, loadfileLastModifiedTime.toString()));
                        }
                    }
                } catch (Exception e) {
                    // The warning names the parent folder and the exception's message; scanning
                    // continues with the next entry.
                    LOGGER.error("Cannot handle zip file " + exportFilePath, e);
                    addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Log.CannotReadPurviewExport",
                            exportFilePath.getParent(), ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            }

            return exportFiles;
        }
    }

    /**
     * Builds the load file field list: 39 fixed metadata fields at offsets 0 to 38, then one Text
     * field per CSV header of the first report file starting at offset 39. Offsets follow list
     * order, so inserting or moving a field shifts every later offset.
     */
    private LoadfileHandler initializeLoadfile() {
        int fieldOffset = 0;

        List<LoadFileField> loadFileFields = new ArrayList<>();
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.MIME_TYPE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.NATIVE_HOLDS_ITEM_TEXT, "Boolean", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CONVERSATION_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CHAT_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.REACTION_TYPE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.COMMUNICATION_PARTICIPANTS, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.COMMUNICATION_DATE, "DateTime", fieldOffset++));

        // FROM and TO use the constructor with an extra boolean argument, unlike the fields around
        // them.
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.FROM, "Text", true, fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.TO, "Text", true, fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.FLAG_DELETED, "Boolean", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.ITEM_DATE, "DateTime", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CREATED_DATE_TIME, "DateTime", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.LAST_MODIFIED_DATE_TIME, "DateTime", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CONVERSATION_REFERENCE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.MESSAGE_REFERENCES, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.MESSAGE_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.SYSTEM_MESSAGE_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CDS_FILE_TYPE, "Text", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.NUMBER_OF_PARTICIPANTS, "Integer", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.SENDER, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.SUBJECT_LINE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.ATTACHMENT_TYPE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.COPILOT_APPLICATION, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.DELETED_DATE_TIME, "DateTime", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.ORIGINAL_MESSAGE_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.MESSAGE_REVISION, "Text", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CALL_START_TIME, "DateTime", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CALL_END_TIME, "DateTime", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CALL_ID, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CALL_DURATION, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.RECORDING_URL, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.TRANSCRIPT_URL, "Text", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.RECORDING_DURATION, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.RECORDING_EXPORT_URL, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.RECORDING_NAME, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.RECORDING_FILE_NAME, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.CHAT_PARTICIPANTS, "Text", fieldOffset++));

        loadFileFields.add(new LoadFileField(CdsCustomMetadata.FAILURE_MESSAGE, "Text", fieldOffset++));
        loadFileFields.add(new LoadFileField(CdsCustomMetadata.FAILURE_DETAIL, "Text", fieldOffset++));

        // Now add CSV loadfile columns as fields
        List<LoadFileField> loadFileHeaders = parseCdsExportLoadfileHeaders(fieldOffset);
        // Header fields continue from fieldOffset, so CSV columns always sit after the fixed
        // fields.
        loadFileFields.addAll(loadFileHeaders);

        return new LoadfileHandler(loadFileFields);
    }

    /**
     * Reads one report CSV, rejoins rows split across lines, keeps rows of the given custodian,
     * sorts them by the date column and passes each to parseCdsLoadfileRowValues. Row-level
     * failures go to the error listener and mark the file in purviewExportsWithErrors, while an
     * IOException from opening or reading the CSV propagates. The finally block logs the physical
     * line count even on stop or failure.
     */
    private void convertCdsExport(PurviewReportFile purviewReportFile, String custodian) throws IOException {
        long rowNumber = 0;

        try (CSVReader csvReader = CdsUtils.buildCsvReader(purviewReportFile.getLoadfileInputStream())) {
            Map<Integer, String> indexToColumnName = new HashMap<>();

            List<String> partialPreviousRowValuesList = null;
            // The first record is the header row; its length is the expected column count for
            // every later row.
            String[] headers = csvReader.readNext();
            final int columnsCount = headers.length;

            int custodianColumnIndex = -1;
            // The custodian column index needs an exact name match, unlike the regex lookups used
            // for other columns; with no match it stays -1 and every row's custodian is null.
            for (int i = 0; i < headers.length; i++) {
                String columnName = headers[i];
                indexToColumnName.put(i, columnName);
                if (columnName.equals(custodianColumn)) {
                    custodianColumnIndex = i;
                }
            }

            String[] rowValues;

            List<List<String>> rows = new ArrayList<>();
            // Rows are buffered in memory so they can be sorted before any is parsed.
            while ((rowValues = csvReader.readNext()) != null) {
                try {

                    if (stopRequested) {
                        trackStopped();
                        return;
                    }

                    // rowNumber and currentRowCount count physical lines, including lines that are
                    // later merged into one record.
                    rowNumber++;
                    currentRowCount.incrementAndGet();

                    List<String> rowValuesList = Arrays.asList(rowValues);

                    // Merge row data when a column value containing a newline was split across lines
                    if (partialPreviousRowValuesList != null) {
                        // A short row is joined with the next line, the last value of the first
                        // and the first value of the second joined by a newline. With five header
                        // columns, [a, b, c1] followed by [c2, d, e] becomes [a, b, c1\nc2, d, e].
                        String lastItem = partialPreviousRowValuesList.get(partialPreviousRowValuesList.size() - 1);
                        lastItem += "\n" + rowValuesList.get(0);

                        List<String> mergedRowValuesList = new ArrayList<>();
                        for (int i = 0; i < partialPreviousRowValuesList.size() - 1; i++) {
                            mergedRowValuesList.add(partialPreviousRowValuesList.get(i));
                        }
                        mergedRowValuesList.add(lastItem);

                        for (int i = 1; i < rowValuesList.size(); i++) {
                            mergedRowValuesList.add(rowValuesList.get(i));
                        }

                        rowValuesList = mergedRowValuesList;
                    }

                    // A row that is still short, including a merged one, is held and merged with
                    // the following line again.
                    if (rowValuesList.size() < columnsCount) {
                        partialPreviousRowValuesList = rowValuesList;
                        LOGGER.warn("Row " + rowNumber + " has " + rowValues.length + " columns instead of " + columnsCount + ", merging with next line");
                        continue;
                    }

                    partialPreviousRowValuesList = null;

                    // Get the row custodian value and apply any mappings to normalize it if necessary
                    String rowCustodian = null;
                    // The normalized custodian is written back into the row, so the custodian
                    // column in rowValueMap matches the pass custodian.
                    if (custodianColumnIndex >= 0 && custodianColumnIndex < rowValuesList.size()) {
                        rowCustodian = rowValuesList.get(custodianColumnIndex);
                        if (rowCustodian != null) {
                            rowCustodian = custodianColumnToNormalizedValue.getOrDefault(rowCustodian, rowCustodian);
                            rowValuesList.set(custodianColumnIndex, rowCustodian);
                        }
                    }

                    // Only process rows that match the current custodian
                    boolean parseRow = false;
                    // A null custodian takes every row; otherwise the match ignores case, and a
                    // blank custodian also takes rows with no custodian value.
                    if (custodian == null) {
                        parseRow = true; // Process all records if custodian is null
                    } else {
                        // For non-null custodian, only process if values match (case insensitive)
                        if (custodian.equalsIgnoreCase(rowCustodian)) {
                            parseRow = true;
                        }
                        // Also process rows without a custodian when the current custodian is blank
                        if (rowCustodian == null && custodian.trim().isEmpty()) {
                            parseRow = true;
                        }
                    }

                    if (parseRow) {
                        rows.add(rowValuesList);
                    }
                } catch (Exception e) {
                    // A failure on one line is logged under doc id N/A and the rest of the file is
                    // still read.
                    this.docIdErrorListener.onError("N/A", "Cannot parse CSV record " + rowNumber, e, false);
                    purviewExportsWithErrors.add(purviewReportFile.getName());
                }
            }

            try {
                // Rows are ordered by the text of the first column whose header equals dateColumn,
                // compared as strings, so the date format decides the order; with no such header
                // in range, shorter rows come first. Because getOrBuildConversationParent clones a
                // conversation's first row as its root, the root comes from the earliest row by
                // that text.
                rows.sort((o1, o2) -> {
                    int length = Math.min(o1.size(), o2.size());

                    for (int columnIndex = 0; columnIndex < length; columnIndex++) {
                        String headerName = headers[columnIndex];
                        if (headerName != null && headerName.equals(dateColumn)) {
                            return o1.get(columnIndex).compareTo(o2.get(columnIndex));
                        }
                    }
                    return Integer.compare(o1.size(), o2.size());
                });

                // Sorting and parsing share one try, so an exception in either stops the remaining
                // rows of this file.
                for (List<String> rowValuesList : rows) {
                    final Map<String, String> rowValueMap = buildRowValueMap(indexToColumnName, rowValuesList);
                    parseCdsLoadfileRowValues(purviewReportFile, rowValueMap);
                }
            } catch (Exception e) {
                this.docIdErrorListener.onError("N/A", "Cannot sort records", e, false);
                purviewExportsWithErrors.add(purviewReportFile.getName());
            }
        } finally {
            LOGGER.info("Read " + rowNumber + " rows");
        }
    }

    /**
     * Turns one CSV row into a CdsItem and routes it by file class: conversations go to
     * handleCdsConversationItem, emails are parsed from their MSG for conversation fields and
     * reactions, calls become call event messages in a conversation, and everything else is added
     * as a plain item. addedLoadfile records whether the row already produced an item, so the
     * catch block adds a failure-marked item only when nothing was added. Ignorable attachments
     * and noise files produce no item.
     */
    @SuppressWarnings({"squid:S3776", "squid:S2095"})
    private void parseCdsLoadfileRowValues(PurviewReportFile purviewReportFile, Map<String, String> rowValueMap) throws IOException {
        boolean addedLoadfile = false;
        CdsItem cdsItem = new CdsItem();
        try {
            cdsItem.setItemClass(getRowValueOrDefault(rowValueMap, itemClassColumn));
            cdsItem.setImmutableId(getRowValueOrDefault(rowValueMap, immutableIdColumn));
            cdsItem.setInputPath(getRowValueOrDefault(rowValueMap, inputPathColumn));
            cdsItem.setFileClass(CdsFileClassType.getFileClassFromValue(getRowValueOrDefault(rowValueMap, fileClassColumn), cdsItem.getItemClass()));

            CdsFileClassType fileClass = cdsItem.getFileClass();

            // Ignorable attachments are dropped before the document id is read, so they never
            // reach any index.
            if (cdsItem.isIgnorableAttachment()) {
                return;
            }

            cdsItem.setDocumentId(getRowValueOrDefault(rowValueMap, docIdColumn));
            // Only the document id loses a leading byte order mark; the file id below is read from
            // the same column without stripping.
            if (cdsItem.getDocumentId().startsWith("\uFEFF")) {
                // Remove the byte order mark
                cdsItem.setDocumentId(cdsItem.getDocumentId().substring(1));
            }
            cdsItem.setFamilyId(getRowValueOrDefault(rowValueMap, familyIdColumn));
            cdsItem.setFileId(getRowValueOrDefault(rowValueMap, docIdColumn));
            cdsItem.setParentId(getRowValueOrDefault(rowValueMap, parentIdColumn));
            cdsItem.setPath(getRowValueOrDefault(rowValueMap, pathColumn));
            cdsItem.setFileLocation(getRowValueOrDefault(rowValueMap, locationColumn));
            cdsItem.setLocationName(getRowValueOrDefault(rowValueMap, locationNameColumn));
            cdsItem.setCustodian(getRowValueOrDefault(rowValueMap, custodianColumn));

            String nativeExtension = getRowValueOrDefault(rowValueMap, nativeExtensionColumn);
            cdsItem.setNativeExportPath(getRowValueOrDefault(rowValueMap, nativeFileColumn));
            cdsItem.setFileExtension(getRowValueOrDefault(rowValueMap, fileExtensionColumn));
            cdsItem.setModernParentId(getRowValueOrDefault(rowValueMap, modernParentIdColumn));
            cdsItem.setInternetMessageId(getRowValueOrDefault(rowValueMap, internetMessageId));
            cdsItem.setHash(getRowValueOrDefault(rowValueMap, hashColumn));

            // Noise filtering needs all four conditions. With noiseExtensions [.png], a row with
            // file extension png, native extension msg, input path in and path in/x/y.png is
            // skipped: png is listed, differs from msg, the path starts with in, and the suffix
            // /x/y.png holds a folder separator.
            if (reduceNoise) {
                Set<String> uniqueExtensions = new HashSet<>();
                for (final String extension : noiseExtensions) {
                    uniqueExtensions.add(extension.toLowerCase().replace(".", ""));
                }

                // getRowValueOrDefault returns empty strings for missing columns, so these string
                // calls do not get null.
                boolean isNoiseFile = uniqueExtensions.contains(cdsItem.getFileExtension().toLowerCase().replace(".", ""));
                boolean isExtensionDifferent = !cdsItem.getFileExtension().replace(".", "").equalsIgnoreCase(nativeExtension.replace(".", ""));
                boolean compoundPathStartsWithInputPath = cdsItem.getPath().startsWith(cdsItem.getInputPath());

                String suffixPath = cdsItem.getPath().replace(cdsItem.getInputPath(), "");
                boolean suffixPathHasFolders = suffixPath.contains("/") || suffixPath.contains("\\");

                if (isNoiseFile && isExtensionDifferent && compoundPathStartsWithInputPath && suffixPathHasFolders) {
                    LOGGER.warn("Skipped processing noise item " + cdsItem.getFileId());
                    return;
                }
            }

            // The native stream is opened only to test that it exists and is closed at once.
            // Unless ignoreMissingNativeFiles is set or the row names no native path, a missing
            // native is reported and recorded on the item, but the item is still converted.
            try (InputStream is = getPurviewFileInputStream(purviewReportFile, cdsItem)) {
                if (is == null && !ignoreMissingNativeFiles && cdsItem.getNativeExportPath() != null && !cdsItem.getNativeExportPath().isEmpty()) {
                    this.docIdErrorListener.onError(cdsItem.getFileId(), "Missing native file " + cdsItem.getNativeExportPath(), null, false);
                    custodianMissingNativeFiles.incrementAndGet();
                    cdsItem.setFailureMessage("Missing native file");
                    cdsItem.setFailureDetail("Native file does not exist: " + cdsItem.getNativeExportPath());
                }
            }

            // Load file/conversation information
            {
                // Conversation id, type, team and channel come from the row here; MSG properties
                // can replace team, channel and type later in updateConversationFromMsg.
                cdsItem.formatAndSetConversationId(getRowValueOrDefault(rowValueMap, conversationIdColumn));
                cdsItem.setConversationType(getRowValueOrDefault(rowValueMap, conversationTypeColumn));
                cdsItem.setTeamAndChannelName(getRowValueOrDefault(rowValueMap, teamNameColumn),
                        getRowValueOrDefault(rowValueMap, channelNameColumn));
                cdsItem.setMessageKind(getRowValueOrDefault(rowValueMap, messageKindColumn));

                String emailSender = getRowValueOrDefault(rowValueMap, senderColumn);
                cdsItem.setSender(AddressUtils.parseAddress(emailSender));
                // Copilot items get their application set, and a sender text starting with Copilot
                // in is replaced by the Copilot address for that application.
                if (cdsItem.isCopilotItem()) {
                    cdsItem.updateCopilotApplication();

                    if (emailSender != null && emailSender.startsWith("Copilot in")) {
                        cdsItem.setSender(AddressUtils.getCopilotAddress(cdsItem.getCopilotApplication()));
                    }
                }

                String emailRecipients = getRowValueOrDefault(rowValueMap, recipientsColumn);
                cdsItem.setRecipients(AddressUtils.parseAddresses(emailRecipients));

                cdsItem.setSubjectLine(getRowValueOrDefault(rowValueMap, subjectColumn));
                // A missing or negative date falls back to officeDateLastModified when that parses
                // to a time after the epoch.
                cdsItem.setDate(getRowValueOrDefault(rowValueMap, dateColumn));
                if (cdsItem.getDate() == null || cdsItem.getDate().isBefore(0L)) {
                    String lastModifiedDate = getRowValueOrDefault(rowValueMap, officeDateLastModified);
                    DateTime dateTime = CdsUtils.parseDateFromLoadFile(lastModifiedDate);
                    if (dateTime != null && dateTime.isAfter(0)) {
                        cdsItem.setDate(dateTime);
                    }
                }

                // Created and modified document dates are read only for documents and attachments.
                if (cdsItem.getFileClass() == CdsFileClassType.DOCUMENT || cdsItem.getFileClass() == CdsFileClassType.ATTACHMENT) {
                    cdsItem.setDocumentCreatedDateTime(getRowValueOrDefault(rowValueMap, documentCreatedDateColumn));
                    cdsItem.setDocumentLastModified(getRowValueOrDefault(rowValueMap, documentLastModifiedDateColumn));
                }

                // The location is recomputed after the fields it depends on have been set.
                cdsItem.updateItemLocation();
            }

            // Participants are the sender followed by the recipients, in order and without
            // duplicates.
            Set<InternetAddress> participants = new LinkedHashSet<>();
            if (cdsItem.getSender() != null) {
                participants.add(cdsItem.getSender());
            }
            participants.addAll(cdsItem.getRecipients());

            // addedLoadfile is set only after handleCdsConversationItem returns, so a failure
            // inside it reaches the catch block, which adds the row as a plain failed item.
            if (fileClass == CdsFileClassType.CONVERSATION) {
                handleCdsConversationItem(purviewReportFile, cdsItem, rowValueMap, participants);
                addedLoadfile = true;

                return;
            } else if (fileClass == CdsFileClassType.DOCUMENT) {
                cdsItem.setTeamsMessageType(CdsTeamsMessageType.DOCUMENT);
            } else if (fileClass == CdsFileClassType.ATTACHMENT) {
                cdsItem.setTeamsMessageType(CdsTeamsMessageType.ATTACHMENT);

                // The attachment type is taken from CdsItem.isModernAttachment.
                if (cdsItem.isModernAttachment()) {
                    cdsItem.setAttachmentType(CdsAttachmentType.MODERN);
                } else {
                    cdsItem.setAttachmentType(CdsAttachmentType.REGULAR);
                }
            } else if (fileClass == CdsFileClassType.EMAIL) {
                cdsItem.setTeamsMessageType(CdsTeamsMessageType.EMAIL);

                // The stream is opened again for parsing; mapiMessage is closed in the finally
                // block on every path, including the early returns.
                MapiMessage mapiMessage = null;
                try (InputStream is = getPurviewFileInputStream(purviewReportFile, cdsItem)) {
                    if (!cdsItem.isMeetingOrCall()) {
                        // A regular email message
                        mapiMessage = CdsUtils.loadEmail(is);
                        // A null MAPI message skips the property updates, but the email is still
                        // added with its native.
                        if (mapiMessage != null) {
                            MapiPropertyCollection namedProperties = mapiMessage.getNamedProperties();
                            updateConversationFromMsg(cdsItem, namedProperties);

                            CdsTeamsMessageParser.getInstance()
                                    .parseMessageReactionFromMapi(cdsItem, namedProperties);

                        }
                        // Regular emails keep the report file, so their native is exported with
                        // the configured conversion and attachment options.
                        CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, purviewReportFile, convertEmailsToEmlRfc5322, detachRegularAttachments, stubModernAttachments);
                        addLoadFileItem(loadFileItem);
                        custodianRecordsCount.incrementAndGet();
                        addedLoadfile = true;

                        // Reactions generated from an email become separate items through
                        // addLoadFileItem, not children of the email as reactions on conversation
                        // messages are.
                        List<CdsItem> messageReactions = CdsTeamsMessageParser.getInstance().generateMessageReactions(loadFileItem, true);
                        for (final CdsItem messageReaction : messageReactions) {
                            final CdsLoadFileItem reactionLoadFileItem = buildLoadFileItem(messageReaction, rowValueMap, true, false, false);
                            addLoadFileItem(reactionLoadFileItem);
                            custodianRecordsCount.incrementAndGet();
                        }

                        return;
                    }

                    // A Teams call message
                    String conversationLocation = CdsUtils.getFormattedConversationLocation(cdsItem);
                    // Call events are placed under the conversation location followed by the
                    // rendered participant list; the conversation parent here is made without a
                    // root item.
                    String parentLocation = conversationLocation + "/" + LoadfileItem.encodeFs(AddressUtils.render(participants));
                    CdsConversation conversationParent = getOrBuildSimpleConversationParent(cdsItem.getConversationId());

                    String originalCustodian = cdsItem.getCustodian();
                    List<CdsItem> callEvents = new ArrayList<>();
                    // Without a native stream the event list stays empty and the call falls
                    // through to the generic add below.
                    if (is != null) {
                        callEvents = CdsTeamsMessageParser.getInstance()
                                .parseTeamsCallEvent(cdsItem, parentLocation, is);
                    }

                    // If the call message couldn't be parsed, it is added as an email below
                    if (callEvents != null && !callEvents.isEmpty()) {
                        for (final CdsItem eventItem : callEvents) {
                            final String eventConversationId = eventItem.getConversationId();

                            final CdsConversation eventConversationParent; // Call events can reference other conversations.
                            // An event whose conversation id is non-blank and differs, ignoring
                            // case, from the row's goes to that other conversation, created on
                            // demand.
                            if (eventConversationId != null && !eventConversationId.trim().isEmpty() && !eventConversationId.equalsIgnoreCase(cdsItem.getConversationId())) {
                                eventConversationParent = getOrBuildSimpleConversationParent(eventConversationId);
                            } else {
                                eventConversationParent = conversationParent;
                            }

                            // Event items carry no report file, so they have no native stream, CRC
                            // or size.
                            CdsLoadFileItem loadFileItem = buildLoadFileItem(eventItem, rowValueMap, true, false, false);

                            // Event messages are filed under the row's custodian and location
                            // name.
                            eventConversationParent.addMessage(loadFileItem, originalCustodian, cdsItem.getLocationName());
                            custodianRecordsCount.incrementAndGet();
                        }

                        return;
                    }
                } finally {
                    CdsUtils.closeMapiMessage(mapiMessage);
                }
            }

            // This should be an email, attachment or item that we couldn't handle yet.
            if (!addedLoadfile) {
                CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, purviewReportFile, convertEmailsToEmlRfc5322, detachRegularAttachments, stubModernAttachments);
                addLoadFileItem(loadFileItem);
                custodianRecordsCount.incrementAndGet();
                addedLoadfile = true;
            }

        } catch (Exception e) {
            // We attempt to add it if we cannot handle the custom handling. 
            if (!addedLoadfile) {
                // Only when no item came from this row; the failure detail carries the stack
                // trace, and the item keeps its report file reference.
                cdsItem.setFailureMessage("Cannot handle item details");
                cdsItem.setFailureDetail("Error handling item details, " + ExceptionUtils.getStackTrace(e));

                CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, purviewReportFile, convertEmailsToEmlRfc5322, detachRegularAttachments, stubModernAttachments);
                addLoadFileItem(loadFileItem);
                custodianRecordsCount.incrementAndGet();
            }
        }
    }


    /*
    Update the team name, channel name and conversation type from the MSG properties when available.
     */
    private void updateConversationFromMsg(CdsItem cdsItem, MapiPropertyCollection mapiProperties) {
        // Blank MAPI values leave the row values in place; updateItemLocation and
        // updateChannelNameIfGeneral run even when no property changed.
        if (mapiProperties != null) {
            String mapiTeamName = CdsTeamsMessageParser.getTeamNameFromMapiProperties(mapiProperties);
            if (mapiTeamName != null && !mapiTeamName.trim().isEmpty()) {
                cdsItem.setTeamName(mapiTeamName);
            }

            String mapiChannelName = CdsTeamsMessageParser.getChannelNameFromMapiProperties(mapiProperties);
            if (mapiChannelName != null && !mapiChannelName.trim().isEmpty()) {
                cdsItem.setChannelName(mapiChannelName);
            }

            String mapiConversationType = CdsTeamsMessageParser.getConversationTypeFromMapiProperties(mapiProperties);
            if (mapiConversationType != null && !mapiConversationType.trim().isEmpty()) {
                cdsItem.setConversationType(mapiConversationType);
            }

            cdsItem.updateItemLocation();
            cdsItem.updateChannelNameIfGeneral();
        }
    }

    /**
     * Adds one conversation row to its CdsConversation, creating the conversation and its root
     * item the first time the conversation id is seen. The conversation kind decides the root and
     * child MIME types and the Teams message type, and the row's file and immutable ids are
     * recorded for later attachment matching. Content then comes from HTML grouped messages, call
     * events from MSG properties, or the MSG itself; a row without a native adds a message built
     * from its fields.
     */
    private void handleCdsConversationItem(PurviewReportFile purviewReportFile, CdsItem cdsItem, Map<String, String> rowValueMap, Set<InternetAddress> participants) throws IOException {
        MapiMessage mapiMessage = null;
        MapiPropertyCollection mapiProperties = null;
        try (InputStream is = getPurviewFileInputStream(purviewReportFile, cdsItem)) {
            // MSG properties are read first, so team, channel and type are final before the
            // conversation kind and location are chosen.
            if (cdsItem.isMsg() && is != null) {
                mapiMessage = CdsUtils.loadEmail(is);
                if (mapiMessage != null) {
                    mapiProperties = mapiMessage.getNamedProperties();
                    updateConversationFromMsg(cdsItem, mapiProperties);
                }
            }

            CdsConversationMimeType parentConversationMimeType;
            CdsConversationMimeType childMessageMimeType;
            CdsTeamsMessageType teamsMessageType;

            // Yammer is checked before channel and channel before chat; a chat with more than two
            // participants, such as a sender and two recipients, is TEAMS_CONVERSATION_MANY.
            if (cdsItem.isYammerItem()) {
                parentConversationMimeType = CdsConversationMimeType.YAMMER_CONVERSATION;
                childMessageMimeType = CdsUtils.getYammerMessageType(cdsItem.getItemClass());
                teamsMessageType = CdsTeamsMessageType.YAMMER_CONVERSATION;
            } else if (cdsItem.isChannelItem()) {
                parentConversationMimeType = CdsConversationMimeType.CHANNEL_CONVERSATION;
                childMessageMimeType = CdsConversationMimeType.CHANNEL_MESSAGE;
                teamsMessageType = CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION;
            } else {
                parentConversationMimeType = CdsConversationMimeType.CHAT_CONVERSATION;
                childMessageMimeType = CdsConversationMimeType.CHAT_MESSAGE;
                if (participants.size() > 2) {
                    teamsMessageType = CdsTeamsMessageType.TEAMS_CONVERSATION_MANY;
                } else {
                    teamsMessageType = CdsTeamsMessageType.TEAMS_CONVERSATION_ONE;
                }
            }

            // Copilot overrides the Teams message type and adds the Copilot address as a
            // participant.
            if (cdsItem.isCopilotItem()) {
                teamsMessageType = CdsTeamsMessageType.COPILOT_CONVERSATION;
                cdsItem.updateCopilotApplication();

                participants.add(AddressUtils.getCopilotAddress(cdsItem.getCopilotApplication()));
            }

            cdsItem.setTeamsMessageType(teamsMessageType);
            cdsItem.setConversationMimeType(childMessageMimeType);
            // Only the first row of a conversation becomes its root item; later rows only add ids,
            // participants and messages.
            CdsConversation conversationParent = getOrBuildConversationParent(cdsItem, parentConversationMimeType);
            // These ids let buildLoadFileFamilies find attachments whose parent, modern parent or
            // family id names any row of the conversation.
            conversationParent.getFileIds().add(cdsItem.getDocumentId());
            conversationParent.getImmutableIds().add(cdsItem.getImmutableId());

            // remove system message address for conversations
            participants.removeAll(AddressUtils.getSystemEventAddresses());
            // System event addresses are removed before the participants are merged into the
            // conversation.
            conversationParent.appendParticipants(participants, cdsItem.getLocation());

            // Without a native file, a message without contents is added.
            if (is == null) {
                // With no native there is nothing to parse, so an item built from the row fields
                // alone is added.
                CdsLoadFileItem messageLoadFileItem = buildLoadFileItem(cdsItem, rowValueMap, true, false, false);
                conversationParent.addMessage(messageLoadFileItem, cdsItem);
            }

            // HTML natives are read fully as UTF-8 and split into grouped messages, each with its
            // reactions as children; nothing else is done for the row.
            if (cdsItem.isHtml()) {
                String contents = "";
                if (is != null) {
                    contents = IOUtils.toString(is, StandardCharsets.UTF_8);
                }
                List<CdsItem> messages = CdsTeamsMessageParser.getInstance().parseHtmlGroupedMessages(conversationParent, cdsItem, contents);
                for (final CdsItem groupedMessage : messages) {
                    CdsLoadFileItem messageLoadFileItem = buildLoadFileItem(groupedMessage, rowValueMap, true, false, false);
                    conversationParent.addMessage(messageLoadFileItem, cdsItem);

                    addReactionsAsLoadfileItems(messageLoadFileItem, rowValueMap);
                    custodianRecordsCount.incrementAndGet();
                }

                return;
            }

            // Rows that are neither HTML nor MSG stop here; with a native they add no message of
            // their own.
            if (!cdsItem.isMsg()) {
                return;
            }

            // Call contents come from the MAPI properties, which stay null when the MSG could not
            // be loaded.
            List<CdsItem> callEvents = CdsTeamsMessageParser.getInstance()
                    .getCallContentsFromMapi(cdsItem, mapiProperties);
            String parentLocation = conversationParent.getRootItem().getLocation();

            boolean callEventAdded = false;
            if (callEvents != null && !callEvents.isEmpty()) {
                for (final CdsItem eventItem : callEvents) {
                    String chatMessageName = CdsTeamsMessageParser.getChatMessageName(eventItem);
                    // Each event is placed under the conversation root's location with its chat
                    // message name.
                    eventItem.setLocation(parentLocation, chatMessageName);

                    CdsLoadFileItem loadFileItem = buildLoadFileItem(eventItem, rowValueMap, true, false, false);
                    final String eventConversationId = eventItem.getConversationId();

                    final CdsConversation eventConversationParent; // Call events can reference other conversations.
                    if (eventConversationId != null && !eventConversationId.trim().isEmpty() && !eventConversationId.equalsIgnoreCase(cdsItem.getConversationId())) {
                        eventConversationParent = getOrBuildSimpleConversationParent(eventConversationId);
                    } else {
                        eventConversationParent = conversationParent;
                    }

                    eventConversationParent.addMessage(loadFileItem, cdsItem);
                    custodianRecordsCount.incrementAndGet();
                    callEventAdded = true;
                }
            }

            // Without call events the MSG becomes a message itself, keeping the report file so its
            // native is exported; the custodian is captured before updateCdsItemFromMsg runs and
            // is the one used for the message.
            if(! callEventAdded) {
                String originalCustodian = cdsItem.getCustodian();
                CdsTeamsMessageParser.getInstance().updateCdsItemFromMsg(conversationParent, cdsItem, mapiMessage);
                CdsLoadFileItem cdsLoadFileItem = buildLoadFileItem(cdsItem, rowValueMap, purviewReportFile, true, false, false);

                conversationParent.addMessage(cdsLoadFileItem, originalCustodian, cdsItem.getLocationName());
                addReactionsAsLoadfileItems(cdsLoadFileItem, rowValueMap);

                custodianRecordsCount.incrementAndGet();
            }
        } finally {
            CdsUtils.closeMapiMessage(mapiMessage);
        }
    }

    /**
     * Turns the reactions generated for a message into its children and adds their doc ids to
     * attachedAttachments, so family building treats them as already placed. Each reaction counts
     * as one record.
     */
    private void addReactionsAsLoadfileItems(CdsLoadFileItem cdsLoadFileItem, final Map<String, String> rowValueMap) {
        final List<CdsItem> messageReactions = CdsTeamsMessageParser.getInstance()
                .generateMessageReactions(cdsLoadFileItem, false);

        for (CdsItem messageReaction : messageReactions) {
            CdsLoadFileItem reactionLoadFileItem = buildLoadFileItem(messageReaction, rowValueMap, true, false, false);

            attachedAttachments.add(reactionLoadFileItem.getDocId());
            cdsLoadFileItem.addChild(reactionLoadFileItem);

            custodianRecordsCount.incrementAndGet();
        }
    }

    /**
     * Writes one Loadfile as an uncompressed zip at nliPath; writeNli advances
     * custodianTlItemsProcessed for progress and reports item errors through docIdErrorListener.
     * java.util.zip requires STORED entries to carry their size and CRC before their data is
     * written.
     */
    @SuppressWarnings({"squid:S2095", "squid:S3776"})
    public void exportNli(Loadfile loadfile, Path nliPath) throws IOException, ParserConfigurationException, TransformerException {
        AtomicLong zipItemsWithErrors = new AtomicLong(0);
        try (ZipOutputStream outputZip = new ZipOutputStream(Files.newOutputStream(nliPath))) {
            outputZip.setLevel(ZipOutputStream.STORED);
            outputZip.setMethod(ZipOutputStream.STORED);

            loadfile.writeNli(outputZip, custodianTlItemsProcessed, zipItemsWithErrors, docIdErrorListener);
        }

        LOGGER.info("Wrote NLI: " + nliPath);
    }

    /**
     * Names the NLI after the custodian, after the export folder for a null custodian, or with the
     * localized unassigned name for a blank one, then sanitizes it. Part 0 ends in .nli and later
     * parts in _partN.nli when exportSplit is set, so part 2 of custodian C gives C_part2.nli. A
     * name already taken gets 8 UUID characters inserted, as in C-1a2b3c4d.nli, repeated until
     * free.
     */
    private Path getNliOutputPath(Path nliOutputFolder, String custodian, String exportFolderName, int i) throws FileTraversalException {

        String nliName;
        if (custodian == null) {
            nliName = exportFolderName;
        } else if (custodian.trim().isEmpty()) {
            nliName = iu.getString("ConvertPurviewExportOperation.UnassignedCustodian");
        } else {
            nliName = custodian;
        }
        nliName = FormattingUtils.sanitizeFilename(nliName);

        String suffix = ".nli";
        if (exportSplit && i > 0) {
            suffix = "_part" + i + ".nli";
        }

        Path nliOutputPath = FileUtils.safeResolveParent(nliOutputFolder, nliName + suffix);
        while (Files.exists(nliOutputPath)) {
            nliOutputPath = FileUtils.safeResolveParent(nliOutputFolder, nliName + '-' + UUID.randomUUID().toString().substring(0, 8) + suffix);
        }

        return nliOutputPath;
    }

    /**
     * Links the current custodian's items into families and registers top-level items. First, each
     * conversation with a root item gets one root per user, holding sorted messages, their matched
     * attachments and regular attachments. Then three passes attach children by parent id, modern
     * parent id and family id over messages, plain items and attachments, making a plain item
     * top-level the first time its doc id enters handledDocumentIds. Attachments never claimed
     * become top-level with a failure note; shared attachedAttachments keeps each attachment a
     * child at most once.
     */
    @SuppressWarnings("squid:S3776")
    public void buildLoadFileFamilies(LoadfileHandler loadfile, AtomicLong zipChildrenCount) {
        // Shared by all phases; top-level registration happens only when an id is first inserted.
        final Set<String> handledDocumentIds = new HashSet<>();
        // Conversation roots and their messages, visited again by the modern and family passes.
        final List<CdsLoadFileItem> conversationMessagesAndRoot = new ArrayList<>();

        for (final CdsConversation conversation : conversationParents.values()) {
            try {
                final Map<String, CdsLoadFileItem> conversationAttachmentLoadFileItems = new LinkedHashMap<>();
                // Attachments are matched to a conversation by any file id or immutable id of its
                // rows.
                final Set<String> attachmentParentIds = new HashSet<>(conversation.getImmutableIds());
                attachmentParentIds.addAll(conversation.getFileIds());
                Set<String> attachmentIds;

                // Pick up remaining attachments attached to the CDS conversation parent
                attachmentIds = getItemAttachmentItemIds(parentIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
                for (String attachmentId : attachmentIds) {
                    final CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
                    if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
                        conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
                    }
                }

                // Pick up remaining attachments attached to the CDS conversation parent
                attachmentIds = getItemAttachmentItemIds(modernParentIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
                for (String attachmentId : attachmentIds) {
                    final CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
                    if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
                        conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
                    }
                }

                // Pick up remaining attachments attached to the CDS conversation parent
                attachmentIds = getItemAttachmentItemIds(familyIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
                for (String attachmentId : attachmentIds) {
                    final CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
                    if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
                        conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
                    }
                }

                // One root is built per user key; a conversation without a root item, such as one
                // created only from a call event reference, adds nothing.
                for (final Map.Entry<String, List<CdsLoadFileItem>> entry : conversation.getUserMessages().entrySet()) {
                    if (conversation.getRootItem() == null || conversation.getUserMessages() == null || conversation.getUserMessages().isEmpty()) {
                        continue;
                    }

                    final List<CdsLoadFileItem> messages = entry.getValue();
                    // Messages sort by date with undated ones last; on equal dates system messages
                    // come first and a Copilot question comes before other Copilot items.
                    messages.sort((o1, o2) -> {
                        if (o1.getItem().getDate() == null && o2.getItem().getDate() == null) {
                            return 0;
                        } else if (o1.getItem().getDate() == null) {
                            return 1;
                        } else if (o2.getItem().getDate() == null) {
                            return -1;
                        }

                        int dateSortResult = o1.getItem().getDate().compareTo(o2.getItem().getDate());
                        if (dateSortResult == 0) {
                            if (o1.getItem().isSystemMessage() && o2.getItem().isSystemMessage()) {
                                return 0;
                            } else if (o1.getItem().isSystemMessage()) {
                                return -1;
                            } else if (o2.getItem().isSystemMessage()) {
                                return 1;
                            } else if (o1.getItem().isCopilotItem() && o2.getItem().isCopilotItem()) {
                                if (o1.getItem().getTeamsMessageType() == CdsTeamsMessageType.COPILOT_QUESTION) {
                                    return -1;
                                } else if (o2.getItem().getTeamsMessageType() == CdsTeamsMessageType.COPILOT_QUESTION) {
                                    return 1;
                                }
                            }
                        }

                        return dateSortResult;
                    });

                    final String user = entry.getKey();

                    // The root is built from the sorted list, so its date and channel name come
                    // from the earliest message.
                    final CdsLoadFileItem parentConversationLoadFileItem = createAndHandleUserMessageConversationRoot(conversation, user, messages);

                    conversationMessagesAndRoot.add(parentConversationLoadFileItem);
                    conversationMessagesAndRoot.addAll(messages);

                    // nameHashes is per user root, so duplicate name and hash attachments are
                    // dropped only among this root's messages.
                    final Set<String> nameHashes = new HashSet<>();
                    for (final CdsLoadFileItem message : messages) {
                        final CdsItem messageItem = message.getItem();
                        final CdsItem conversationItem = parentConversationLoadFileItem.getItem();
                        String chatMessageName = CdsTeamsMessageParser.getChatMessageName(messageItem);
                        // Messages are moved under the root, their field values rebuilt from the
                        // item, and counted together with their existing children such as
                        // reactions.
                        message.setLocation(conversationItem.getLocation(), chatMessageName);

                        Map<String, String> updatedFieldValues = CdsUtils.buildItemFieldValues(messageItem);
                        message.getFieldValueMap().putAll(updatedFieldValues);
                        parentConversationLoadFileItem.addChild(message);
                        zipChildrenCount.addAndGet(1 + message.getChildren().size());

                        // Attachment paths named in a message are matched against attachment input
                        // paths as stored, decoded as UTF-8 from Windows-1252 bytes, and the
                        // reverse, which covers paths stored in the other encoding.
                        if (!messageItem.getMessageAttachmentPaths().isEmpty()) {
                            for (String attachmentPath : messageItem.getMessageAttachmentPaths()) {
                                boolean attachmentHandled = false;

                                for (final CdsLoadFileItem attachment : conversationAttachmentLoadFileItems.values()) {
                                    final CdsItem attachmentItem = attachment.getItem();
                                    final String utfConvert = getUtf8Value(attachmentItem.getInputPath());
                                    final String windows1252Value = getWindows1252Value(attachmentItem.getInputPath());

                                    if (attachmentItem.getInputPath().equals(attachmentPath)
                                            || utfConvert.equals(attachmentPath)
                                            || windows1252Value.equals(attachmentPath)) {
                                        // An attachment is claimed only when new to both sets; a
                                        // claimed duplicate by name and hash is marked claimed
                                        // without being added as a child.
                                        if (handledDocumentIds.add(attachment.getItem().getDocumentId()) && attachedAttachments.add(attachment.getItem().getDocumentId())) {
                                            attachmentHandled = true;

                                            // Discard duplicate files with same name and hash in the family
                                            String nameHash = attachment.getName() + "-" + attachmentItem.getHash();
                                            if (nameHashes.add(nameHash)) {
                                                message.addChild(attachment);
                                                zipChildrenCount.incrementAndGet();
                                            }
                                        }
                                    }

                                    // Stops at the first attachment claimed for this path.
                                    if (attachmentHandled) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Regular attachments of each message use a fresh nameHashes set, so
                        // duplicate filtering does not cross messages.
                        Set<String> attachedParentIds = addRegularAttachments(loadfile, zipChildrenCount, message, new HashSet<>());
                        handledDocumentIds.addAll(attachedParentIds);
                    }

                    Set<String> attachedParentIds = addRegularAttachments(loadfile, zipChildrenCount, parentConversationLoadFileItem, new HashSet<>());
                    handledDocumentIds.addAll(attachedParentIds);
                }
            } catch (Exception e) {
                // A failing conversation is counted as a record and skipped; the other
                // conversations continue.
                custodianRecordsCount.incrementAndGet();
                LOGGER.warn("Error handling conversation", e);
            }
        }

        // Handle families from conversation messages, and add detected non-conversation files as top level items
        {
            // Find top level items based on regular attachment family relationship
            Set<String> nameHashes = new HashSet<>();
            {
                // We need to handle attachments differently, attachments carry the top-level information
                for (final CdsLoadFileItem attachment : attachmentLoadFileItems.values()) {
                    // Attachments take their own regular children first, before plain items are
                    // visited.
                    final Set<String> attachedParentIds = addRegularAttachments(loadfile, zipChildrenCount, attachment, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);
                }
                for (final CdsLoadFileItem loadFileItem : loadFileItems.values()) {
                    final Set<String> attachedParentIds = addRegularAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);

                    // A plain item becomes top-level once; the later passes skip it through
                    // handledDocumentIds.
                    if (handledDocumentIds.add(loadFileItem.getDocId())) {
                        loadfile.addTopLevelItem(loadFileItem);
                    }
                }
            }

            // Find top level items based on modern attachment family relationship
            nameHashes = new HashSet<>();
            {
                // The modern pass visits conversation roots and messages, then plain items, then
                // attachments, all sharing one nameHashes set.
                for (final CdsLoadFileItem message : conversationMessagesAndRoot) {
                    final Set<String> attachedParentIds = addModernAttachments(loadfile, zipChildrenCount, message, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);
                }
                for (final CdsLoadFileItem loadFileItem : loadFileItems.values()) {
                    final Set<String> attachedParentIds = addModernAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);

                    if (handledDocumentIds.add(loadFileItem.getDocId())) {
                        loadfile.addTopLevelItem(loadFileItem);
                    }
                }
                for (final CdsLoadFileItem attachment : attachmentLoadFileItems.values()) {
                    final Set<String> attachedParentIds = addModernAttachments(loadfile, zipChildrenCount, attachment, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);
                }
            }

            // Find top level items based on generic family relationship
            nameHashes = new HashSet<>();
            {
                // The family pass uses the same order with a fresh nameHashes set.
                for (final CdsLoadFileItem message : conversationMessagesAndRoot) {
                    final Set<String> attachedParentIds = addFamilyAttachments(loadfile, zipChildrenCount, message, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);
                }
                for (final CdsLoadFileItem loadFileItem : loadFileItems.values()) {
                    final Set<String> attachedParentIds = addFamilyAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);

                    if (handledDocumentIds.add(loadFileItem.getDocId())) {
                        loadfile.addTopLevelItem(loadFileItem);
                    }
                }
                for (final CdsLoadFileItem attachment : attachmentLoadFileItems.values()) {
                    final Set<String> attachedParentIds = addFamilyAttachments(loadfile, zipChildrenCount, attachment, nameHashes);
                    handledDocumentIds.addAll(attachedParentIds);
                }
            }

            // Search for any attachments which we could not handle in family groups, this implies broken parent-child relationships
            // These are the only items we can handle from the child perspective when we cannot build them from the parent perspective
            for (final CdsLoadFileItem attachment : attachmentLoadFileItems.values()) {
                // Attachments whose file id never entered attachedAttachments were claimed by no
                // parent and become top-level items with a failure note.
                if (attachment.getItem() != null
                        && attachment.getItem().getFileId() != null && !attachedAttachments.contains(attachment.getItem().getFileId())) {
                    attachment.getItem().setFailureMessage("Invalid family information");
                    attachment.getItem().setFailureDetail("Purview Export item "
                            + attachment.getItem().getDocumentId() + " references missing parrent " + attachment.getItem().getParentId());
                    LOGGER.info("Missing family information for Purview Export item "
                            + attachment.getItem().getDocumentId() + " with parent " + attachment.getItem().getParentId());
                    loadfile.addTopLevelItem(attachment);
                }
            }
        }
    }

    /**
     * Adds as children the attachments whose modern parent id equals this item's immutable id,
     * skipping conversation items. An attachment is added only if still unclaimed in
     * attachedAttachments; a repeat of a name and hash already in nameHashes is skipped only under
     * a Copilot parent and otherwise still added. Returns the ids it processed, which callers
     * merge into handledDocumentIds.
     */
    private Set<String> addModernAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount, CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
        final CdsItem cdsItem = cdsLoadFileItem.getItem();
        Set<String> attachmentIds = getItemAttachmentItemIds(modernParentIdToAttachmentItemIds, cdsItem.getImmutableId());
        Set<String> handledDocumentIds = new HashSet<>();

        // This should avoid having recursive attached attachments
        if (cdsLoadFileItem.getItem().isConversation()) {
            return handledDocumentIds;
        }

        for (String attachmentId : attachmentIds) {
            final CdsLoadFileItem attachmentLoadFileItem = attachmentLoadFileItems.get(attachmentId);
            if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && attachedAttachments.add(attachmentId)) {
                // Discard duplicate files with same name and hash in the family
                String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
                if (!nameHashes.add(nameHash)) {
                    // Effectively this would pick up duplicate attachments in COPILOT documents, neglect the duplicate
                    if (cdsLoadFileItem.getItem().isCopilotItem()) {
                        LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
                        continue;
                    }
                }

                cdsLoadFileItem.addChild(attachmentLoadFileItem);
                zipChildrenCount.incrementAndGet();
            }
        }
        return handledDocumentIds;
    }

    /**
     * Same pattern as addModernAttachments, but keyed by this item's file id in the parent id
     * index; an item that has a modern parent id takes no regular-parent children.
     */
    private Set<String> addRegularAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount, CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
        final CdsItem cdsItem = cdsLoadFileItem.getItem();
        Set<String> attachmentIds = getItemAttachmentItemIds(parentIdToAttachmentItemIds, cdsItem.getFileId());
        Set<String> handledDocumentIds = new HashSet<>();

        // This should avoid having recursive attached attachments
        if (cdsLoadFileItem.getItem().isConversation()) {
            return handledDocumentIds;
        }

        if (cdsItem.getModernParentId() != null && !cdsItem.getModernParentId().trim().isEmpty()) {
            return handledDocumentIds;
        }

        for (String attachmentId : attachmentIds) {
            final CdsLoadFileItem attachmentLoadFileItem = attachmentLoadFileItems.get(attachmentId);
            if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && attachedAttachments.add(attachmentId)) {
                // Discard duplicate files with same name and hash in the family
                String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
                if (!nameHashes.add(nameHash)) {
                    // Effectively this would pick up duplicate attachments in COPILOT documents, neglect the duplicate
                    if (cdsLoadFileItem.getItem().isCopilotItem()) {
                        LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
                        continue;
                    }
                }

                cdsLoadFileItem.addChild(attachmentLoadFileItem);
                zipChildrenCount.incrementAndGet();
            }
        }

        return handledDocumentIds;
    }

    /**
     * Same pattern keyed by this item's file id in the family id index; addLoadFileItem never
     * indexes an attachment under a family id equal to its own document id.
     */
    private Set<String> addFamilyAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount, CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
        final CdsItem cdsItem = cdsLoadFileItem.getItem();
        Set<String> attachmentIds = getItemAttachmentItemIds(familyIdToAttachmentItemIds, cdsItem.getFileId());
        Set<String> handledDocumentIds = new HashSet<>();

        // This should avoid having recursive attached attachments
        if (cdsLoadFileItem.getItem().isConversation()) {
            return handledDocumentIds;
        }

        for (String attachmentId : attachmentIds) {
            final CdsLoadFileItem attachmentLoadFileItem = attachmentLoadFileItems.get(attachmentId);
            if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && attachedAttachments.add(attachmentId)) {
                // Discard duplicate files with same name and hash in the family
                String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
                if (!nameHashes.add(nameHash)) {
                    // Effectively this would pick up duplicate attachments in COPILOT documents, neglect the duplicate
                    if (cdsLoadFileItem.getItem().isCopilotItem()) {
                        LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
                        continue;
                    }
                }

                cdsLoadFileItem.addChild(attachmentLoadFileItem);
                zipChildrenCount.incrementAndGet();
            }
        }

        return handledDocumentIds;
    }

    /**
     * Turns the conversation's root item into a load file item for one user and registers it. The
     * root gets a fresh 32-character hex document id, its previous document id moves to file id,
     * and its location, custodian, type, recipients, family id and date are set; missing fields
     * are copied from the first message's values. Channel roots go under a shared channel item,
     * other roots into loadFileItems, and both paths add a top-level item. messages must hold at
     * least one item.
     */
    private CdsLoadFileItem createAndHandleUserMessageConversationRoot(CdsConversation conversation,
                                                                       String user, List<CdsLoadFileItem> messages) {
        final Map<String, LoadFileField> loadfileFields = loadfileHandler.getLoadFileFields();
        final int participantsCount = conversation.getParticipants().size();

        final CdsItem conversationItem = conversation.getRootItem();
        conversationItem.setFileId(conversationItem.getDocumentId());
        // A UUID without dashes gives 32 hex characters; immutable id and family id follow it, so
        // the root heads its own family.
        conversationItem.setDocumentId(UUID.randomUUID().toString().replace("-", ""));
        conversationItem.setImmutableId(conversationItem.getDocumentId());
        String conversationParentLocation = CdsUtils.getFormattedConversationLocation(user, conversation);

        // Channel conversations are named after the date of their first message
        if (conversationItem.getConversationMimeType() == CdsConversationMimeType.CHANNEL_CONVERSATION) {
            // Naming uses the first message's epoch millis, so a first message at 1234 gives
            // Conversation-1234, and an undated one gives Conversation-Unknown.
            final String conversationName;
            if (!messages.isEmpty()) {
                if (messages.get(0).getItem() == null || messages.get(0).getItem().getDate() == null) {
                    conversationName = "Conversation-Unknown";
                } else {
                    conversationName = "Conversation-" + messages.get(0).getItem().getDate().getMillis();
                }
            } else {
                // this shouldn't happen, ever
                conversationName = "Conversation" + "-" + System.currentTimeMillis();
            }
            conversationItem.setLocation(conversationParentLocation, conversationName);
            // If we have team and channel properly set, the custodian is the channel name
            if (conversationItem.getTeamName() != null && conversationItem.getChannelName() != null) {
                conversationItem.setCustodian(conversationItem.getChannelName());
            } else {
                conversationItem.setCustodian(user);
            }
        } else {
            conversationItem.setLocation(conversationParentLocation, AddressUtils.render(conversation.getParticipants()));
            conversationItem.setCustodian(user);
        }

        // Chat roots are re-typed from the whole conversation's participant count: more than two
        // gives MANY, otherwise ONE.
        if (conversationItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_ONE
                || conversationItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_MANY) {
            if (participantsCount > 2) {
                conversationItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CONVERSATION_MANY);
            } else {
                conversationItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CONVERSATION_ONE);
            }
        }

        // The team name spelling is normalized before the location is copied into field values.
        normalizeTeamsLocation(conversationItem);

        conversationItem.setRecipients(conversation.getParticipants());
        conversationItem.setFamilyId(conversationItem.getDocumentId());

        // Get the 1st message and copy its information for input path, and other relevant fields
        final CdsLoadFileItem firstMessage = messages.get(0);
        conversationItem.setDate(firstMessage.getItem().getDate());

        final Map<String, String> firstMessageFieldValues = firstMessage.getFieldValueMap();
        final Map<String, String> conversationFieldValues = CdsUtils.buildItemFieldValues(conversationItem);
        // Fields the root does not produce are filled from the first message's values, so the root
        // carries the load file columns.
        CdsUtils.setMissingLoadfileFieldValues(loadfileFields, firstMessageFieldValues, conversationFieldValues);
        CdsLoadFileItem parentConversationLoadFileItem = buildLoadFileItem(conversationItem, conversationFieldValues, true, false, false);

        String conversationLocation = parentConversationLoadFileItem.getItem().getLocation();
        // If Channel messages, then group in a non-archivable item for each channel.
        if (conversationItem.getTeamsMessageType().equals(CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION)) {
            // Remove the last section of the location, for example where a Conversation-xxxxxxxx would exist
            int conversationNameLength = parentConversationLoadFileItem.getName().length();
            // The channel location is the root location minus its last segment when the name is
            // that segment: location A/B/Conversation-1234 with a 17-character name gives A/B.
            String channelLocation = conversationLocation.substring(0, conversationLocation.length() - conversationNameLength - 1);
            // One channel item per channel location; it has no input stream and only a MIME type
            // field.
            LoadfileItem channel = channelLoadfileItems.get(channelLocation);
            if (channel == null) {
                String docId = UidUtils.fromString(channelLocation);
                Map<String, String> fieldValues = new HashMap<>();
                fieldValues.put(CdsCustomMetadata.MIME_TYPE.toString(), CdsConversationMimeType.CHANNEL.getMimeType());

                channel = new LoadfileItem(docId, docId, channelLocation, CdsConversationMimeType.CHANNEL.getMimeType(), fieldValues, convertEmailsToEmlRfc5322) {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return null;
                    }
                };
                channelLoadfileItems.put(channelLocation, channel);
            }

            channel.addChild(parentConversationLoadFileItem);
            loadfileHandler.addTopLevelItem(channel);
        } else {
            // Non-channel roots are put in loadFileItems so the family passes can attach children
            // to them.
            loadFileItems.put(parentConversationLoadFileItem.getItem().getDocumentId(), parentConversationLoadFileItem);
            loadfileHandler.addTopLevelItem(parentConversationLoadFileItem);
        }

        return parentConversationLoadFileItem;
    }

    /**
     * Returns a new set holding the union of attachment ids indexed under any given id; null or
     * unknown ids add nothing, so the result may be empty but is never null.
     */
    private Set<String> getItemAttachmentItemIds(Map<String, Set<String>> idToAttachmentItemIds, String... ids) {
        final Set<String> attachmentIds = new HashSet<>();
        for (String id : ids) {
            if (id != null && idToAttachmentItemIds.containsKey(id)) {
                attachmentIds.addAll(idToAttachmentItemIds.get(id));
            }
        }

        return attachmentIds;
    }

    /**
     * Form with no report file: the item has no native stream, CRC or size.
     */
    private CdsLoadFileItem buildLoadFileItem(CdsItem cdsItem, Map<String, String> rowValueMap, boolean convertEmailsToEmlRfc5322, boolean detachRegularAttachments, boolean stubModernAttachments) {
        return buildLoadFileItem(cdsItem, rowValueMap, null, convertEmailsToEmlRfc5322, detachRegularAttachments, stubModernAttachments);
    }

    /**
     * Creates a CdsLoadFileItem whose doc id is the document id plus a random short id, so
     * repeated builds from one CdsItem do not reuse the bare document id. Native stream, CRC and
     * size are looked up from the report file on each call rather than stored. Embedded
     * attachments become children served from memory and are then cleared from the item, so a
     * later build from the same CdsItem does not add them again.
     */
    private CdsLoadFileItem buildLoadFileItem(CdsItem cdsItem, Map<String, String> rowValueMap, PurviewReportFile purviewReportFile, boolean convertEmailsToEmlRfc5322, boolean detachRegularAttachments, boolean stubModernAttachments) {
        final Map<String, String> fieldValueMap = CdsUtils.buildItemFieldValues(cdsItem, rowValueMap);
        final CdsLoadFileItem loadfileItem = new CdsLoadFileItem(cdsItem.getDocumentId() + "-" + UidUtils.getShortId(UidUtils.getRandom()),
                cdsItem, fieldValueMap, convertEmailsToEmlRfc5322, detachRegularAttachments, stubModernAttachments) {
            @Override
            public InputStream getInputStream() throws IOException {
                // The stream is opened on demand since these streams can be very large
                if (purviewReportFile != null) {
                    return getPurviewFileInputStream(purviewReportFile, cdsItem);
                }

                return null;
            }

            @Override
            public Long getCrc() throws IOException {
                if (purviewReportFile != null) {
                    return purviewReportFile.getCrc(cdsItem);
                }

                return null;
            }

            @Override
            public Long getSize() throws IOException {
                if (purviewReportFile != null) {
                    return purviewReportFile.getSize(cdsItem);
                }

                return null;
            }
        };

        if (cdsItem.getEmbeddedAttachments() != null) {
            for (final Map.Entry<String, byte[]> embeddedAttachmentData : cdsItem.getEmbeddedAttachments()) {
                final String filename = embeddedAttachmentData.getKey();
                final byte[] content = embeddedAttachmentData.getValue();
                String location;
                try {
                    // File names are URL-encoded into the location, so a b.png becomes a+b.png;
                    // every Java platform must support UTF-8.
                    location = loadfileItem.getLocation() + "/" + URLEncoder.encode(filename, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    location = loadfileItem.getLocation() + "/" + filename;
                }
                // Embedded attachments share the parent's family id and serve their bytes from
                // memory.
                final LoadfileItem embeddedAttachment = new LoadfileItem(
                        loadfileItem.getDocId() + "-attach" + UidUtils.getShortId(UidUtils.getRandom()),
                        loadfileItem.getFamilyId(),
                        location,
                        null,
                        new ArrayList<>()
                ) {
                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(content);
                    }
                };

                loadfileItem.addChild(embeddedAttachment);
            }
        }

        // Save a little memory
        cdsItem.setEmbeddedAttachments(null);

        return loadfileItem;
    }

    /**
     * Normalizes the Teams location, then stores the item: attachments go into
     * attachmentLoadFileItems and are indexed under each non-blank modern parent id, parent id and
     * family id, while other items go into loadFileItems. One attachment can sit in several
     * indexes; attachedAttachments later keeps it under a single parent.
     */
    public void addLoadFileItem(CdsLoadFileItem loadFileItem) {
        final CdsItem item = loadFileItem.getItem();
        normalizeTeamsLocation(loadFileItem);

        if (item.getFileClass() == CdsFileClassType.ATTACHMENT) {
            // Make special note for attachments
            final String modernParentId = item.getModernParentId();
            final String parentId = item.getParentId();
            final String familyId = item.getFamilyId();

            if (modernParentId != null && !modernParentId.trim().isEmpty()) {
                final Set<String> childLoadFileItems = modernParentIdToAttachmentItemIds.computeIfAbsent(modernParentId, k -> new LinkedHashSet<>());
                childLoadFileItems.add(item.getDocumentId());
            }

            if (parentId != null && !parentId.trim().isEmpty()) {
                final Set<String> childLoadFileItems = parentIdToAttachmentItemIds.computeIfAbsent(parentId, k -> new LinkedHashSet<>());
                childLoadFileItems.add(item.getDocumentId());
            }

            // An attachment whose family id is its own document id is not indexed as a child of
            // itself.
            if (familyId != null && !familyId.trim().isEmpty() && !familyId.equals(item.getDocumentId())) {
                final Set<String> childLoadFileItems = familyIdToAttachmentItemIds.computeIfAbsent(familyId, k -> new LinkedHashSet<>());
                childLoadFileItems.add(item.getDocumentId());
            }

            attachmentLoadFileItems.put(item.getDocumentId(), loadFileItem);
        } else {
            loadFileItems.put(item.getDocumentId(), loadFileItem);
        }
    }

    /**
     * Turns the first report file's headers into Text fields numbered from headerOffset; headers
     * of other report files are not added.
     */
    public List<LoadFileField> parseCdsExportLoadfileHeaders(int headerOffset) {
        List<LoadFileField> headers = new ArrayList<>();
        PurviewReportFile purviewReportFile = purviewReportFiles.get(0);
        for (String headerName : purviewReportFile.getHeaders()) {
            headers.add(new LoadFileField(headerName, "Text", headerOffset++, true));
        }

        return headers;
    }

    /**
     * Every native stream, including those opened later by load file items, is obtained through
     * the report file.
     */
    private InputStream getPurviewFileInputStream(PurviewReportFile purviewReportFile, CdsItem cdsItem) throws IOException {
        return purviewReportFile.getInputStream(cdsItem);
    }

    /**
     * Returns the conversation for an id, creating one without a root item if absent;
     * conversations made only here add nothing in buildLoadFileFamilies unless a later row gives
     * them a root.
     */
    private CdsConversation getOrBuildSimpleConversationParent(String conversationId) {
        CdsConversation conversationParent = conversationParents.get(conversationId);
        if (conversationParent == null) {
            conversationParent = new CdsConversation(conversationId);
            conversationParents.put(conversationId, conversationParent);
        }

        return conversationParent;
    }

    /**
     * A conversation's first item is cloned as its root and re-classed as CONVERSATION with the
     * parent MIME type; for channel conversations with recipients, the first recipient becomes the
     * team address.
     */
    private CdsConversation getOrBuildConversationParent(CdsItem cdsItem, CdsConversationMimeType conversationMimeType) {
        CdsConversation conversationParent = getOrBuildSimpleConversationParent(cdsItem.getConversationId());
        if (conversationParent.getRootItem() == null) {
            CdsItem rootItem = cdsItem.clone();
            rootItem.setFileClass(CdsFileClassType.CONVERSATION);
            rootItem.setConversationMimeType(conversationMimeType);

            if (cdsItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION && !cdsItem.getRecipients().isEmpty()) {
                rootItem.setTeamAddress(cdsItem.getRecipients().iterator().next());
            }

            conversationParent.setRootItem(rootItem);
        }

        return conversationParent;
    }

    private void normalizeTeamsLocation(CdsLoadFileItem loadFileItem) {
        normalizeTeamsLocation(loadFileItem.getItem());
    }

    /**
     * Only locations containing Teams/ are rewritten.
     */
    private void normalizeTeamsLocation(CdsItem cdsItem) {
        if (cdsItem.getLocation() != null && cdsItem.getLocation().contains("Teams/")) {
            String normalizedLocation = getNormalizedTeamsLocation(cdsItem.getLocation());
            cdsItem.setLocation(normalizedLocation);
        }
    }

    /**
     * Rewrites the segment after the first Teams segment, in any case, whose name normalizes to a
     * different spelling, then returns. After Teams/Sales Team has been seen,
     * X/Teams/SalesTeam/Chat becomes X/Teams/Sales Team/Chat. A Teams segment at the very end is
     * not considered.
     */
    private String getNormalizedTeamsLocation(String location) {
        // Split by slash to handle parts of the location
        String[] locationSplit = location.split("/");

        for (int i = 0; i < locationSplit.length - 1; i++) {
            // Find 'Teams/' part
            if (locationSplit[i].equalsIgnoreCase("Teams")) {
                String teamName = locationSplit[i + 1];
                // normalize for different cases, take their original value if nothing found
                String normalizedTeamName = getNormalizedTeamName(teamName);

                if (normalizedTeamName != null && !teamName.equals(normalizedTeamName)) {
                    // repair the path
                    locationSplit[i + 1] = normalizedTeamName;
                    // reconstruct the path
                    return String.join("/", locationSplit);
                }
            }
        }

        return location;
    }

    /**
     * Normalizes a team name by checking if there's an equivalent team name that only differs in spaces
     *
     * @param teamName The team name to check for duplicates
     * @return normalized team name
     */
    private String getNormalizedTeamName(String teamName) {
        // Null or empty names are returned unchanged and not recorded.
        if (teamName == null || teamName.isEmpty()) {
            return teamName;
        }

        // The space-free form is the key and the first spelling recorded for it wins, so Sales
        // Team and SalesTeam both resolve to whichever came first.
        String urlOrEmailFormat = teamName.replace(" ", "");
        String normalizedName = normalizedTeamNames.get(urlOrEmailFormat);
        if (normalizedName != null) {
            return normalizedName;
        }

        normalizedTeamNames.put(urlOrEmailFormat, teamName);

        return teamName;
    }

    /**
     * Pairs each value with its header by index; values beyond the header count and blank values
     * are left out, so blank cells read as missing.
     */
    private Map<String, String> buildRowValueMap(Map<Integer, String> indexToColumnName, List<String> rowValues) {
        final Map<String, String> rowValueMap = new HashMap<>();
        for (int i = 0; i < rowValues.size(); i++) {
            String columnName = indexToColumnName.get(i);
            String value = rowValues.get(i);

            if (columnName != null && value != null && !value.trim().isEmpty()) {
                rowValueMap.put(columnName, value);
            }
        }

        return rowValueMap;
    }

    /* Internal methods */
    private String getRowValueOrDefault(final Map<String, String> rowValueMap, String columnName) {
        // Missing columns read as empty strings, so callers can call string methods on the result.
        return getRowValueOrDefault(rowValueMap, columnName, "");
    }

    /**
     * columnName is tried as a regular expression against each key, and the first matching key in
     * HashMap order wins. The exact lookup finds names that do not match themselves as a regex,
     * such as Size (bytes), where the parentheses form a group.
     */
    private String getRowValueOrDefault(final Map<String, String> rowValueMap, String columnName, String defaultValue) {
        String value = null;

        for (String key : rowValueMap.keySet()) {
            if (key.matches(columnName)) {
                value = rowValueMap.get(key);
                break;
            }
        }

        // Fallback option, if no matches are found just check the column
        if (value == null) {
            value = rowValueMap.get(columnName);
        }

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Reads the text's Windows-1252 bytes as UTF-8, so Ã© becomes é; any failure returns the input
     * unchanged.
     */
    private String getUtf8Value(String value) {
        try {
            byte[] result = value.getBytes("Windows-1252");
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The reverse: UTF-8 bytes read as Windows-1252, so é becomes Ã©.
     */
    private String getWindows1252Value(String value) {
        try {
            byte[] result = value.getBytes(StandardCharsets.UTF_8);
            return new String(result, "Windows-1252");
        } catch (Exception e) {
            return value;
        }
    }

    /* Tracking methods */
    // 0% - 100% tracking
    // Custodian tracking 0% - 20% to parse the export
    // Custodian tracking 20% - 100% to NLI export
    @Override
    protected double getPercentageComplete() {
        // Each custodian gets an equal share: completed custodians count fully and the current one
        // adds its weighted stage progress. With 4 custodians, 1 completed and half the rows read,
        // the stage value is 0.2 × 0.5 = 0.1, scaled by 1/4 to 0.025, giving 0.25 + 0.025 = 0.275.
        int totalCdsExports = purviewReportFiles.size();
        int totalCustodians = custodians.size();

        double percentage = 0d;
        // With no report files or custodians progress stays 0; counters still null before the
        // first pass are skipped.
        if (totalCdsExports > 0 && totalCustodians > 0) {
            double stagePercentage = 0d;

            // Get internal stage percentage
            if (currentRowCount != null && totalRowCount != null && totalRowCount.get() > 0) {
                stagePercentage += 0.2d * ((double) currentRowCount.get() / (double) totalRowCount.get());
            }
            if (custodianTlItemsProcessed != null && custodianTlItemsCount != null && custodianTlItemsCount.get() > 0) {
                stagePercentage += 0.8d * ((double) custodianTlItemsProcessed.get() / (double) custodianTlItemsCount.get());
            }

            // Get final results, taking into account total stage percentage
            double basePercentage = (double) custodiansCompleted.size() / totalCustodians;
            double stageWeight = (1d / totalCustodians);
            stagePercentage = stagePercentage * stageWeight;
            percentage = basePercentage + stagePercentage;
        }

        return percentage;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Joins percentage, custodian number and stage text with slashes; the custodian shown is
        // the completed count plus one, stage 0 adds no stage text, and a NaN percentage is left
        // out.
        double percentageComplete = getNormalizedPercentageComplete();

        List<String> stageParts = new ArrayList<>();
        if (!Double.isNaN(percentageComplete)) {
            stageParts.add(String.format("%.2f%%", percentageComplete * 100.0));
        }

        stageParts.add(iu.getFormattedString("ConvertPurviewExportOperation.Stage.Custodian", (custodiansCompleted.size() + 1)));
        if (stageNumber == 1) {
            stageParts.add(iu.getNumeralString("ConvertPurviewExport.Stage.ParsingLoadFile", custodianRecordsCount.get()));
        } else if (stageNumber > 1) {
            // Only show exported items once some were processed
            if (custodianTlItemsProcessed != null && custodianTlItemsProcessed.get() > 0) {
                stageParts.add(iu.getNumeralString("ConvertPurviewExport.Stage.ExportingNli", custodianTlItemsProcessed.get()));
            }
        }

        return String.join(" / ", stageParts);
    }
}
