/*
 * Converts a folder of export packages, each a zip archive or an extracted folder holding a CSV
 * load file and native files, into NLI zip archives, one or more per custodian. startTriggered
 * does the whole job on a worker thread. It finds and validates the exports and optionally maps
 * custodian values to email addresses. Then, for each custodian, it re-reads every export's CSV,
 * turns that custodian's rows into CdsLoadFileItem objects and conversation groups, links
 * attachments into families in buildLoadFileFamilies, and splits and writes the NLI files. The
 * per-custodian maps and counters are re-created at the top of that loop and shared by the
 * parsing, family and progress methods, so those methods are only valid inside it.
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
import com.ralravia.automate.workflow.core.utils.cds.CdsExportFile;
import com.ralravia.automate.workflow.core.utils.cds.CdsExportFolder;
import com.ralravia.automate.workflow.core.utils.cds.CdsExportZip;
import com.ralravia.automate.workflow.core.utils.cds.CdsFileClassType;
import com.ralravia.automate.workflow.core.utils.cds.CdsItem;
import com.ralravia.automate.workflow.core.utils.cds.CdsOperationException;
import com.ralravia.automate.workflow.core.utils.cds.CdsTeamsMessageParser;
import com.ralravia.automate.workflow.core.utils.cds.CdsTeamsMessageType;
import com.ralravia.automate.workflow.core.utils.cds.CdsUtils;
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
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

/**
 * Runs the conversion as an operation, keeping the whole job's working state in transient fields.
 * Some fields are filled once per run and the rest are reset for each custodian.
 */
public class ConvertPurviewCdsOperationImplementation extends ConvertPurviewCdsOperation {

	/**
	 * The logger is keyed on the parent operation class, so this subclass's messages appear under
	 * the parent's name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertPurviewCdsOperation.class);
	
	/**
	 * A regex-escaped ".zip" suffix, used by scanForCdsExports to build both the zip-file pattern
	 * and the extracted-folder pattern from purviewZipRegex.
	 */
	private static final String ESCAPED_ZIP_EXTENSION = "\\.zip";
	
	/**
	 * Distinct custodian values gathered from every export that passed validation. When custodian
	 * normalization is on, they are replaced by their mapped email values. The outer loop of
	 * startTriggered walks this set in hash order.
	 */
	private final transient Set<String> custodians = new HashSet<>();
	/**
	 * Custodians whose NLI files have all been written. Its size is the completed fraction in
	 * getPercentageComplete and the custodian index shown by getPrintablePercentageComplete.
	 */
	private final transient Set<String> custodiansCompleted = new HashSet<>();
	/**
	 * Custodians for which an NLI output path could not be resolved, so at least one of their
	 * parts was skipped.
	 */
	private final transient Set<String> custodiansWithErrors = new HashSet<>();
	/**
	 * Exports found by scanForCdsExports, minus those dropped during header and custodian
	 * validation. Every entry is closed in the worker thread's finally block, whatever the
	 * outcome.
	 */
	private final transient List<CdsExportFile> cdsExportFiles = new ArrayList<>();
	/**
	 * 1 while CSV rows are being read and 2 once family building and NLI writing start.
	 * getPrintablePercentageComplete reads it to pick the stage label.
	 */
	private transient int stageNumber;
	/**
	 * Rebuilt by initializeLoadfile for each custodian. It collects that custodian's top-level
	 * items and is split into Loadfile parts before writing.
	 */
	private transient LoadfileHandler loadfileHandler;
	// Progress tracking
	private final transient AtomicLong totalRowCount = new AtomicLong();
	/**
	 * Rows read for the current custodian across all exports, matching or not. It is reset per
	 * custodian, so it climbs toward totalRowCount again for every custodian.
	 */
	private transient AtomicLong currentRowCount;
	/**
	 * Items produced for the current custodian, including generated reactions and call events. It
	 * feeds the execution log and the parsing-stage label.
	 */
	private transient AtomicLong custodianRecordsCount;
	/**
	 * Number of top-level items after buildLoadFileFamilies. It is the denominator for the export
	 * share of progress.
	 */
	private transient AtomicLong custodianTlItemsCount;
	/**
	 * Advanced by Loadfile.writeNli as top-level items are written, and read by the progress
	 * methods.
	 */
	private transient AtomicLong custodianTlItemsProcessed;
	// Error tracking
	private transient AtomicLong globalItemsWithErrors;
	/**
	 * Created once before the custodian loop and incremented whenever a referenced native file
	 * cannot be opened.
	 */
	private transient AtomicLong custodianMissingNativeFiles;
	
	// Per custodian data
	private transient Set<String> cdsExportsWithErrors;
	/**
	 * Non-attachment items keyed by document id. Insertion order is kept, so top-level order
	 * follows the date-sorted row order. A later item with the same document id replaces the
	 * earlier value but keeps the first position.
	 */
	private transient Map<String, CdsLoadFileItem> loadFileItems;
	/**
	 * Document ids already placed under a parent. The add calls in the attach methods guarantee an
	 * attachment is attached at most once, and anything still absent at the end is reported as an
	 * orphan.
	 */
	private transient Set<String> attachedAttachments;
	/**
	 * Attachment items keyed by document id. They are not made top-level directly and are linked
	 * to parents during buildLoadFileFamilies.
	 */
	private transient Map<String, CdsLoadFileItem> attachmentLoadFileItems;
	/**
	 * Parent id to the attachment document ids that name it, filled by addLoadFileItem and read by
	 * the regular-attachment pass.
	 */
	private transient Map<String, Set<String>> parentIdToAttachmentItemIds;
	/**
	 * Modern parent id to attachment document ids. Looked up by the parent's immutable id in the
	 * modern-attachment pass.
	 */
	private transient Map<String, Set<String>> modernParentIdToAttachmentItemIds;
	/**
	 * Family id to attachment document ids, excluding an attachment whose family id is its own id.
	 * Looked up by the parent's file id in the family pass.
	 */
	private transient Map<String, Set<String>> familyIdToAttachmentItemIds;
	/**
	 * Team name with spaces removed, mapped to the first spelling seen. It is never cleared, so
	 * the first spelling persists across custodians.
	 */
	private final transient Map<String, String> normalizedTeamNames = new HashMap<>();
	/**
	 * Conversation groups keyed by conversation id. Each gathers the messages and participants
	 * that become one or more conversation roots.
	 */
	private transient Map<String, CdsConversation> conversationParents;
	/**
	 * Synthetic channel container items keyed by channel location path, so each channel path gets
	 * exactly one container for the custodian.
	 */
	private transient Map<String, LoadfileItem> channelLoadfileItems;
	
	/**
	 * Maps a raw custodian value (a upn or a data source id) to an email. It is filled only when
	 * normalizeCustodianColumnToEmail is set and is applied to every parsed row's custodian cell.
	 */
	private transient Map<String, String> custodianColumnToNormalizedValue = new HashMap<>();
	
	// Error logging
	private transient DocIdErrorListener docIdErrorListener;
	/**
	 * Set to each export's name while it is validated. The error listener writes its current value
	 * as the first column of every error-log line.
	 */
	private transient String cdsFileName;
	
	/**
	 * Runs the job on a named thread and joins it, so the caller blocks until conversion ends.
	 * Failures inside are stored in exception and executionState rather than thrown to the caller.
	 */
	@Override
	protected void startTriggered() throws Exception {
		LOGGER.info("Starting execution");
		startTriggerThread = new Thread(() -> {
			try {
				try {
					
					// The license is applied before any MapiMessage is loaded from a native file.
					AsposeUtils.applyAsposeEmailLicense();
					
					// Ignore Aspose Email parser exceptions
					try {
						// Makes the email parser log its internal exceptions through the handler
						// instead of throwing them, so one damaged message does not abort a row.
						// If the call itself fails, the run continues with only a warning.
						ExceptionManager.setIgnoreAll(true);
						ExceptionManager.setIgnoreExceptionsLogHandler(message -> {
							LOGGER.warn("Ignored Aspose exception: " + message);
						});
					} catch (Throwable t) {
						LOGGER.warn("Unable to disable Aspose Email parser exceptions");
					}
					
					/**********************************************************************
					 * Step n°0 - Evaluate variables / map errors
					 *********************************************************************/
					
					// Evaluate variables and log relevant parameters
					this.purviewExportLocation = executionContext.evalParameters(this.purviewExportLocation, this);
					this.resultingNliLocation = executionContext.evalParameters(this.resultingNliLocation, this);
					this.errorLogFileLocation = executionContext.evalParameters(this.errorLogFileLocation, this);
					addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.SourceLocation", purviewExportLocation));
					addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DestinationLocation", resultingNliLocation));
					if (ignoreMissingNativeFiles) {
						addExecutionLog(iu.getString("ConvertPurviewExportOperation.Log.IgnoreMissingNativeFiles"));
					}
								
					// Created here, before the listener that increments it is built.
					globalItemsWithErrors = new AtomicLong();
					
					docIdErrorListener = new DocIdErrorListener() {
					
						// Lets the first reported error write the header row of the error log
						// before its line is appended. Later errors only append.
						boolean hasErrors = false; 
						
						@Override
						public synchronized void onError(String docId, String message, Throwable t, boolean printToExecutionLog) {
							
							if (writeErrorLog) {
								if (!hasErrors) {
									try {
										FileUtils.writeToFile("CDS,DocID,Error Message,Exception\n", Paths.get(errorLogFileLocation));
									} catch (IOException e) {
										LOGGER.error("Cannot write error log file header", e);
									}
								}
			
								try {
									// Each value is CSV-encoded, and the exception column is left
									// empty when no throwable is given. For example, doc id "D1"
									// with message "Missing native file x" and no throwable yields
									// an export name, "D1", the message, and an empty fourth
									// column.
									String line = FormattingUtils.encodeForCsv(cdsFileName) + "," + FormattingUtils.encodeForCsv(docId) + "," + FormattingUtils.encodeForCsv(message) + ",";
									if (t != null) {
										line += FormattingUtils.encodeForCsv(ExceptionUtils.getStackTrace(t));
									}
									FileUtils.appendToFile(line + "\n", Paths.get(errorLogFileLocation));
								} catch (IOException e) {
									LOGGER.error("Cannot write error log file line", e);
								}
							}
							
							globalItemsWithErrors.incrementAndGet();
							hasErrors = true;
							LOGGER.error("CDS Conversion Error handling " + docId + ", " + message, t);
						}
						
						@Override
						public void onError(String docId, String message) {
							// Short form used for errors without a throwable; it never prints to
							// the execution log.
							onError(docId, message, null, false);
						}
					};
					
					// The destination may be absent, or it must be an empty directory. A file or a
					// non-empty folder raises CdsOperationException, which the outer catch turns
					// into the ERROR state.
					Path nliOutputFolder = Paths.get(resultingNliLocation);
					
					// Validate the destination folder
					if (Files.exists(nliOutputFolder)) {
						if (!Files.isDirectory(nliOutputFolder)) {
							throw new CdsOperationException(iu.getString("ConvertPurviewExportOperation.Error.DestinationNotFolder"));
						}
			
						if (!FileUtils.isDirectoryEmpty(nliOutputFolder)) {
							throw new CdsOperationException(iu.getString("ConvertPurviewExportOperation.Error.DestinationFolderNotEmpty"));
						}
					}
			
					Files.createDirectories(nliOutputFolder);
					
					/**********************************************************************
					 * Step n°1 - Scanning content to convert
					 *********************************************************************/
					
					Path exportFolderPath = Paths.get(purviewExportLocation);
					// The scan adds exports in directory-listing order; the first one later
					// supplies the dynamic load file fields.
					this.cdsExportFiles.addAll(this.scanForCdsExports(exportFolderPath));
			
					// No recognizable export at all aborts the run before validation.
					if (this.cdsExportFiles.isEmpty()) {
						throw new CdsOperationException(iu.getFormattedString("ConvertPurviewExportOperation.Error.UnableToDetectCdsFiles", this.purviewExportLocation));
					}
					
					// Configured column names, some of which may be regular expressions. Equal
					// names collapse into one entry.
					Set<String> userProvidedColumns = new HashSet<>(Arrays.asList(
						this.docIdColumn,
						this.immutableIdColumn,
						this.familyIdColumn,
						this.parentIdColumn,
						this.pathColumn,
						this.locationColumn,
						this.locationNameColumn,
						this.custodianColumn,
						this.inputPathColumn,
						this.fileClassColumn,
						this.itemClassColumn,
						this.nativeFileColumn,
						this.dateColumn,
						this.modernParentIdColumn,
						this.fileExtensionColumn,
						this.conversationIdColumn,
						this.conversationTypeColumn,
						this.senderColumn,
						this.recipientsColumn,
						this.recipientCountColumn,
						this.subjectColumn,
						this.documentLastModifiedDateColumn,
						this.documentCreatedDateColumn,
						this.teamNameColumn,
						this.channelNameColumn,
						this.messageKindColumn,
						this.hashColumn
					));
					
					/**********************************************************************
					 * Step n°2 - Validating discovered exports
					 *********************************************************************/
					
					Iterator<CdsExportFile> exportFileIterator = cdsExportFiles.iterator();
					// An explicit iterator is used so that exports without headers or custodians
					// can be removed in place during the loop.
					while (exportFileIterator.hasNext()) {
						CdsExportFile cdsExportFile = exportFileIterator.next();
						cdsFileName = cdsExportFile.getName();
						
						// Reads the CSV header and the distinct custodian values using the
						// configured custodian column.
						cdsExportFile.populateHeadersAndCustodians(this.custodianColumn);
						if (cdsExportFile.getHeaders() == null || cdsExportFile.getHeaders().isEmpty()) {
							this.addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Error.ExportMissingHeaders", cdsExportFile.getPath()));
							exportFileIterator.remove();
							continue;
						}
						if (cdsExportFile.getCustodians() == null || cdsExportFile.getCustodians().isEmpty()) {
							this.addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Error.CouldNotFindCustodianColumn", cdsExportFile.getPath()));
							exportFileIterator.remove();
							continue;
						}
						
						// A configured column counts as present if a header equals it exactly or
						// matches it as a regex. For example, configured "Custodian.*" is
						// satisfied by header "CustodianName". Missing columns only raise a
						// warning, and their values later fall back to empty strings.
						Set<String> missingUserProvidedColumns = new HashSet<>(userProvidedColumns);
						
						for (String header : cdsExportFile.getHeaders()) {
							if (!missingUserProvidedColumns.remove(header)) {
								for (String userHeader : missingUserProvidedColumns) {
									if (header.matches(userHeader)) {
										missingUserProvidedColumns.remove(userHeader);
										break;
									}
								}	
							}
						}
						
						if (!missingUserProvidedColumns.isEmpty()) {
							String missingColumnNames = String.join(", ", missingUserProvidedColumns);
							this.addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Warning.ExportMissingColumns", cdsExportFile.getPath(), missingColumnNames));
						}
						
						// Only exports that passed both checks add custodians and count toward
						// totalRowCount.
						this.custodians.addAll(cdsExportFile.getCustodians());
						this.totalRowCount.addAndGet(cdsExportFile.getRecordCount());
					}
					
					// Builds the custodian normalization map from two JSON parameters. The first
					// pass maps each custodian upn to its email. The second maps every data source
					// id of a custodian to that custodian's email. putIfAbsent keeps the first
					// mapping seen. For example, a custodian with upn "u1", email "e1" and data
					// source id "d9" yields u1→e1 and d9→e1, so rows tagged "u1" or "d9" land in
					// one NLI.
					if (normalizeCustodianColumnToEmail) {
						Map purviewCustodians = executionContext.evalJsonParameter("{purview_custodians}", Map.class, this);
						Map purviewCustodialDataSources = executionContext.evalJsonParameter("{purview_custodial_data_sources}", Map.class, this);
						
						if (purviewCustodians != null && purviewCustodialDataSources != null) {
							for (Object value : purviewCustodians.values()) {
								Map<String, String> custodian = (Map<String, String>) value;
								String custodianEmail = custodian.get("email");
								String upn = custodian.get("upn");
								if (custodianEmail != null && upn != null) {
									custodianColumnToNormalizedValue.putIfAbsent(upn, custodianEmail);
								}
							}
							
							for (Object custodianId : purviewCustodialDataSources.keySet()) {
								// A data-source key with no entry in the custodian map leaves this
								// lookup null, and the resulting exception ends the run in the
								// ERROR state through the outer catch.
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
							
							// Values without a mapping are kept as they are, and values mapping to
							// the same email merge into one custodian.
							Set<String> normalizedCustodians = new HashSet<>();
							for (String custodian : this.custodians) {
								String normalizedCustodian = custodianColumnToNormalizedValue.getOrDefault(custodian, custodian);
								normalizedCustodians.add(normalizedCustodian);
							}
							
							this.custodians.clear();
							this.custodians.addAll(normalizedCustodians);
						}
					}
					
					/**********************************************************************
					 * Step n°3 - Looping over custodians / vaults
					 *********************************************************************/
					
					addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.Log.FoundCustodians", custodians.size()));
					
					custodianMissingNativeFiles = new AtomicLong();
					
					// Every export is read again for each custodian and only that custodian's rows
					// are kept, so CSV reading is repeated once per custodian.
					for (String custodian : this.custodians) {
						
						LOGGER.info("Converting CDS export for custodian: " + custodian);

						// All per-custodian state must be fresh before convertCdsExport and
						// buildLoadFileFamilies run; otherwise items and attachment indexes from
						// the previous custodian would leak into this NLI.
						currentRowCount = new AtomicLong();
						custodianRecordsCount = new AtomicLong();
						custodianTlItemsCount = new AtomicLong();
						custodianTlItemsProcessed = new AtomicLong();
						cdsExportsWithErrors = new HashSet<>();
						loadFileItems = new LinkedHashMap<>();
						attachmentLoadFileItems = new LinkedHashMap<>();
						attachedAttachments = new HashSet<>();
						parentIdToAttachmentItemIds = new LinkedHashMap<>();
						modernParentIdToAttachmentItemIds = new LinkedHashMap<>();
						familyIdToAttachmentItemIds = new LinkedHashMap<>();
						conversationParents = new LinkedHashMap<>();
						channelLoadfileItems = new HashMap<>();
						
						// Field layout is rebuilt per custodian but always comes from the first
						// export's headers.
						loadfileHandler = initializeLoadfile();
						
						// Loadfile parsing
						stageNumber = 1;
						
						// Handle each zip or folder file input
						for (CdsExportFile cdsExportFile : this.cdsExportFiles) {
							try {
								LOGGER.info("Converting export: " + cdsExportFile.getPath());
								// An IOException from one export only marks that export and moves
								// on to the next. Other exceptions reach the outer catch and end
								// the run.
								convertCdsExport(cdsExportFile, custodian);
							} catch (IOException e) {
								this.cdsExportsWithErrors.add(cdsExportFile.getName());
								LOGGER.error("Error converting CDS export: " + cdsExportFile.getPath(), e);
							}
						}
						
						// Returning here skips the NLI writing for this custodian. The finally
						// block still closes all exports.
						if (stopRequested) {
							trackStopped();
							return;
						}
						
						AtomicLong childrenCount = new AtomicLong();
						
						stageNumber = 2;
						// Must run after all exports for this custodian are parsed, because
						// attachments are linked across the full item, attachment and conversation
						// maps.
						buildLoadFileFamilies(loadfileHandler, childrenCount);
						
						// Read after family building, since only then are the top-level items
						// final.
						this.custodianTlItemsCount.set(loadfileHandler.getTopLevelItem().size());
						
						LOGGER.info("TL items: " + this.custodianTlItemsCount.get());
						LOGGER.info("Children items: " + childrenCount.get());
						LOGGER.info("Warnings: " + globalItemsWithErrors.get());
						
						// Splits the top-level items into one or more Loadfile parts according to
						// the split settings.
						loadfileHandler.splitLoadfiles(this.exportSplit, this.exportSplitAt);
						
						for (int i = 0; i < loadfileHandler.getLoadFiles().size(); i++) {
							
							if (stopRequested) {
								trackStopped();
								return;
							}
							
							Loadfile loadfile = loadfileHandler.getLoadFiles().get(i);
							
							Path nliPath = null;
			
							try {
								String exportFolderName = exportFolderPath.getFileName().toString();
								// A path that fails the traversal check marks the custodian and
								// skips only this part; other parts are still written.
								nliPath = getNliOutputPath(nliOutputFolder, custodian, exportFolderName, i);
							} catch (FileTraversalException e) {
								LOGGER.error("File traversal error when getting NLI path for custodian: " + custodian, e);
								this.custodiansWithErrors.add(custodian);
								continue;
							}
				
							this.exportNli(loadfile, nliPath);
							
							// The custodian's record count is logged once, with the first part.
							if (i == 0) {
								this.addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.Log.CustodianRecords", this.custodianRecordsCount.get()));
							}
							this.addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.NliOutputLocation", nliPath));
						}
						
						this.custodiansCompleted.add(custodian);
					}
					
					// The error total covers all custodians; the log file location is reported
					// only when it was written.
					if (globalItemsWithErrors.get() > 0) {
						this.addWarning(iu.getNumeralString("ConvertPurviewExportOperation.Log.CustodianRecordErrors", globalItemsWithErrors.get()));
						if (writeErrorLog) {
							this.addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.ErrorLogFile", errorLogFileLocation));
						}
					}
					
					this.addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Loadfiles", cdsExportFiles.size()));
					
					// trackFinished is skipped when some other step already set the ERROR state.
					if (this.executionState != ExecutionState.ERROR) {
						this.trackFinished();
					}
				} catch (CdsOperationException e) {
					LOGGER.error("Error during CDS conversion", e);
					this.exception = e;
					this.executionState = ExecutionState.ERROR;
				} catch (Throwable e) {
					LOGGER.error("Operation unchecked exception", e);
					this.exception = e;
					this.executionState = ExecutionState.ERROR;
				}
			} finally {
				// Every export is closed here whatever happened above, including stop requests and
				// failures, and a failing close is only logged.
				if (this.cdsExportFiles != null) {
					for (CdsExportFile cdsExportFile : this.cdsExportFiles) {
						try {
							cdsExportFile.close();
						} catch (Exception e) {
							LOGGER.error("Error closing cdsExportFile", e);
						}
					}
				}
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());

		startTriggerThread.start();
		// The caller waits for the worker thread, so startTriggered returns only once conversion
		// has ended.
		startTriggerThread.join();
	}
	
	/**
	 * Lists the immediate children of the export folder and keeps directories and .zip files whose
	 * names fit the configured pattern. From purviewZipRegex it derives a zip pattern and a folder
	 * pattern. For example, "Exp_.*" gives zip "Exp_.*\.zip" and folder "Exp_.*", while
	 * "Exp_.*\.zip" gives the same zip pattern and folder "Exp_.*". A match on the zip pattern
	 * creates a CdsExportZip and a match on the folder pattern a CdsExportFolder.
	 */
	private List<CdsExportFile> scanForCdsExports(Path folderPath) throws IOException {
		try (Stream<Path> exportFileStream = Files.list(folderPath)) {
			String zipRegex;
			String extractedFolderRegex;
	
			if (this.purviewZipRegex.endsWith(ESCAPED_ZIP_EXTENSION)) {
				zipRegex = this.purviewZipRegex;
				extractedFolderRegex = this.purviewZipRegex.substring(0, this.purviewZipRegex.length() -  ESCAPED_ZIP_EXTENSION.length());
			} else {
				zipRegex = this.purviewZipRegex + ESCAPED_ZIP_EXTENSION;
				extractedFolderRegex = this.purviewZipRegex;
			}
	
			List<CdsExportFile> exportFiles = new ArrayList<>();
	
			// The listing is collected first, so the stream is fully read before entries are
			// opened.
			for (Path exportFilePath : exportFileStream.collect(Collectors.toList())) {
				// A stop request ends the scan and returns whatever was found so far.
				if (!stopRequested) {
					try {
						String fileName = exportFilePath.getFileName().toString();
						String fileExtension = FileUtils.getFileExtension(fileName);
						
						CdsExportFile cdsExportFile = null;
						
						// Plain files other than zips are skipped without a warning.
						if (Files.isDirectory(exportFilePath) || fileExtension.equalsIgnoreCase("zip")) {
							if (fileName.matches(zipRegex)) {
								this.addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DetectedZip", fileName));
								cdsExportFile = new CdsExportZip(exportFilePath);
							} else if (fileName.matches(extractedFolderRegex)) {
								this.addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DetectedExport", fileName));
								cdsExportFile = new CdsExportFolder(exportFilePath);
							}
						} else {
							continue;
						}
					
						
	
						if (cdsExportFile != null) {
							exportFiles.add(cdsExportFile);
							cdsExportFile.findAndSetLoadfile(this.purviewLoadfileRegex);
							if (cdsExportFile.getLoadfileName() == null) {
								throw new IOException(iu.getFormattedString("ConvertPurviewExportOperation.Error.CannotDetectZipLoadfile", exportFilePath));
							}
							
							// Exports whose load file time is at or before a fixed UTC cutoff only
							// get a warning; they are still converted.
							FileTime loadfileLastModifiedTime = cdsExportFile.getFileTime();
							Calendar staleLoadfileDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							staleLoadfileDate.set(2024, Calendar.JUNE, 1, 0, 0, 0);
							
							if (loadfileLastModifiedTime != null && (loadfileLastModifiedTime.toMillis() <= staleLoadfileDate.getTimeInMillis())) {
								this.addWarning(iu.getFormattedString("ConvertPurviewCdsOperation.Warning.DetectedOldExport", exportFilePath, loadfileLastModifiedTime.toString()));
							}
						}
					} catch (Exception e) {
						LOGGER.error("Cannot handled zip file " + exportFilePath, e);
						this.addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Log.CannotReadPurviewExport", exportFilePath, ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				} else {
					trackStopped();
					break;
				}
			}
	
			return exportFiles;
		}
	}
	
	/**
	 * Builds the load file field layout. The 39 fixed custom fields take offsets 0 to 38 in the
	 * order listed, then each header of the first export becomes a Text field from offset 39 on.
	 * Reordering or inserting a fixed field shifts every later offset.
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
		
		List<LoadFileField> loadFileHeaders = parseCdsExportLoadfileHeaders(fieldOffset);
		loadFileFields.addAll(loadFileHeaders);
		
		return new LoadfileHandler(loadFileFields);
	}
	
	/**
	 * Reads one export's CSV for one custodian in two phases. First it collects the custodian's
	 * rows, repairing records split across lines. Then it sorts them by the date column and parses
	 * each into items. A stop request returns early without parsing the collected rows.
	 */
	private void convertCdsExport(CdsExportFile cdsExportFile, final String custodian)
			throws IOException {

		long rowNumber = 0;
		try (CSVReader csvReader = CdsUtils.buildCsvReader(cdsExportFile.getLoadfileInputStream())){
			
			Map<Integer, String> indexToColumnName = new HashMap<>();
			List<String> partialPreviousRowValuesList = null;
			// The first record is the header; its column count is what every data row must reach.
			String[] headers = csvReader.readNext();
			int columnsCount = headers.length;

			// Build index to loadfile column name map
			int custodianColumnIndex = -1;
			for (int i = 0; i < headers.length; i++) {
				String columnName = headers[i];
				indexToColumnName.put(i, columnName);
				if (columnName.equals(this.custodianColumn)) {
					custodianColumnIndex = i;
				}
			}
			
			// Validate and map the csv values to the loadfile columns
			String[] rowValues;
			List<List<String>> rows = new ArrayList<>();
			while ((rowValues = csvReader.readNext()) != null) {
				try {
					if (stopRequested) {
						trackStopped();
						return;
					}
	
					// Counts physical CSV records, so a record merged with the next one is counted
					// twice.
					rowNumber++;
					currentRowCount.incrementAndGet();
					
					List<String> rowValuesList = Arrays.asList(rowValues);
					// A short previous record is joined to this one by putting a newline between
					// its last value and this record's first value. For example, with 5 headers,
					// [a,b,c1] followed by [c2,d,e] becomes [a,b,"c1\nc2",d,e], which has 5
					// values.
					if (partialPreviousRowValuesList != null) {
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
					
					// A still-short row waits for the next record. A row with more values than
					// headers is accepted, and its extra values are dropped later by
					// buildRowValueMap.
					if (rowValuesList.size() < columnsCount) {
						partialPreviousRowValuesList = rowValuesList;
						LOGGER.warn("Row " + rowNumber + " has " + rowValues.length + " columns instead of " + columnsCount + ", merging with next line");
						continue;
					}
					
					partialPreviousRowValuesList = null;
					
					String rowCustodian = null;
					// The normalized custodian is written back into the row so the item's
					// custodian field carries the mapped value.
					if (custodianColumnIndex >= 0 && custodianColumnIndex < rowValuesList.size()) {
						rowCustodian = rowValuesList.get(custodianColumnIndex);
						if (rowCustodian != null) {
							rowCustodian = this.custodianColumnToNormalizedValue.getOrDefault(rowCustodian, rowCustodian); 
							rowValuesList.set(custodianColumnIndex, rowCustodian);
						}
					}
					
					// A null custodian keeps every row, and otherwise the match ignores case. A
					// blank custodian also takes rows with no custodian value, which is how
					// unassigned rows get their own NLI.
					boolean parseRow = false;
					if (custodian == null) {
						parseRow = true;
					} else {
						if (custodian.equalsIgnoreCase(rowCustodian)) {
							parseRow = true;
						}
						
						if (rowCustodian == null && custodian.trim().isEmpty()) {
							parseRow = true;
						}
					}
					
					if (parseRow) {
						rows.add(rowValuesList);
					}
				} catch (Exception e) {
					this.docIdErrorListener.onError("N/A", "Cannot parse CSV record " + rowNumber, e, false);
					this.cdsExportsWithErrors.add(cdsExportFile.getName());
					continue;
				}
			}
	
			// Sort rows by date and then fill structures
			try {
				// Picks the first header within both rows' length that equals dateColumn and
				// compares the two values as plain strings. The order is chronological only when
				// the date text sorts that way, as ISO 8601 text does. Rows without that column
				// compare by length. List.sort is stable, so equal dates keep file order.
				rows.sort((o1, o2) -> {
					int length = Math.min(o1.size(), o2.size());
					
					for (int i = 0; i < length; i++) {
						String headerName = headers[i];
						if (headerName != null && headerName.equals(this.dateColumn)) {
							return o1.get(i).compareTo(o2.get(i));
						}			
					}
					
					return Integer.compare(o1.size(), o2.size());
				});
			
				// Items are created in sorted order, which fixes insertion order in the linked
				// maps and so the order of top-level items.
				for (List<String> rowValuesList : rows) {
					Map<String, String> rowValueMap = this.buildRowValueMap(indexToColumnName, rowValuesList);
			
					parseCdsLoadfileRowValues(cdsExportFile, rowValueMap);
				}
			} catch (Exception e) {
				this.docIdErrorListener.onError("N/A", "Cannot sort records", e, false);
				this.cdsExportsWithErrors.add(cdsExportFile.getName());
			}
		} finally {
			LOGGER.info("Read " + rowNumber + " rows");
		}
	}
	
	/**
	 * Turns one CSV row into one or more items. Ignorable attachments and likely noise are
	 * dropped. Conversation rows go to handleCdsConversationItem. Email rows may expand into call
	 * events or reactions. Everything else becomes one default item. addedLoadfile ensures that if
	 * an exception escapes before any item was stored, a single item carrying the failure details
	 * is still added, so the row is not lost.
	 */
	private void parseCdsLoadfileRowValues(CdsExportFile cdsExportFile, Map<String, String> rowValueMap) throws IOException {
		CdsItem cdsItem = new CdsItem();
		boolean addedLoadfile = false;
		try {
			cdsItem.setItemClass(this.getRowValueOrDefault(rowValueMap, this.itemClassColumn));
			cdsItem.setImmutableId(this.getRowValueOrDefault(rowValueMap, this.immutableIdColumn));
			cdsItem.setInputPath(this.getRowValueOrDefault(rowValueMap, this.inputPathColumn));
			// The file class depends on both the file class cell and the item class, and it must
			// be set before isIgnorableAttachment is checked.
			cdsItem.setFileClass(CdsFileClassType.getFileClassFromValue(this.getRowValueOrDefault(rowValueMap, this.fileClassColumn), cdsItem.getItemClass()));
			
			CdsFileClassType fileClass = cdsItem.getFileClass();
			
			/**********************************************************************
			 * Ignoring non-required files
			 *********************************************************************/
			
			if (cdsItem.isIgnorableAttachment()) {
				return;
			}
			
			/**********************************************************************
			 * Extracting information from the loadfile record's metadata
			 *********************************************************************/
			
			cdsItem.setDocumentId(this.getRowValueOrDefault(rowValueMap, this.docIdColumn));
			cdsItem.setFamilyId(this.getRowValueOrDefault(rowValueMap, this.familyIdColumn));
			// The file id starts equal to the document id. Conversation roots later reassign it,
			// and the regular and family passes look up attachments by it.
			cdsItem.setFileId(this.getRowValueOrDefault(rowValueMap, this.docIdColumn));
			cdsItem.setParentId(this.getRowValueOrDefault(rowValueMap, this.parentIdColumn));
			cdsItem.setPath(this.getRowValueOrDefault(rowValueMap, this.pathColumn));
			cdsItem.setFileLocation(this.getRowValueOrDefault(rowValueMap, this.locationColumn));
			cdsItem.setLocationName(this.getRowValueOrDefault(rowValueMap, this.locationNameColumn));
			cdsItem.setCustodian(this.getRowValueOrDefault(rowValueMap, this.custodianColumn));
		
			// Native extension, compared with the file extension by the noise filter
			String nativeExtension = this.getRowValueOrDefault(rowValueMap, this.nativeExtensionColumn);
			
			cdsItem.setNativeExportPath(this.getRowValueOrDefault(rowValueMap, this.nativeFileColumn));
			cdsItem.setFileExtension(this.getRowValueOrDefault(rowValueMap, this.fileExtensionColumn));
			cdsItem.setModernParentId(this.getRowValueOrDefault(rowValueMap, this.modernParentIdColumn));
			cdsItem.setHash(this.getRowValueOrDefault(rowValueMap, this.hashColumn));

			// Evaluate noise filter
			if (this.reduceNoise) {
				// Skips an item only when all four tests hold. The extension set is rebuilt for
				// every row. For example, noise extensions [".png"], file extension "png", native
				// extension "msg", input path "Box", and path "Box/Inbox/a.png" give suffix
				// "/Inbox/a.png", which has a folder separator, so the item is skipped.
				Set<String> uniqueExtensions = new HashSet<>();
				for (String extension : this.noiseExtensions) {
					uniqueExtensions.add(extension.toLowerCase().replace(".", ""));
				}
				
				boolean isNoiseFile = uniqueExtensions.contains(cdsItem.getFileExtension().toLowerCase().replace(".", ""));
				boolean isExtensionDifferent = !cdsItem.getFileExtension().replace(".", "").equalsIgnoreCase(nativeExtension.replace(".", ""));
				boolean compoundPathStartsWithInputPath = cdsItem.getPath().startsWith(cdsItem.getInputPath());
				String suffixPath = cdsItem.getPath().replace(cdsItem.getInputPath(), "");
				boolean suffixPathHasFolders = suffixPath.contains("/") || suffixPath.contains("\\");
				
				if (isNoiseFile && isExtensionDifferent && compoundPathStartsWithInputPath && suffixPathHasFolders) {
					// If it's very likely to be noise - skip creating a loadfile item
					LOGGER.warn("Skipped processing noise item " + cdsItem.getFileId());
					return;
				}
			}
			
			// This open only checks that the native file exists, and the stream is closed at once.
			// A missing file with a non-empty path is reported and recorded on the item, and the
			// item is still produced. With ignoreMissingNativeFiles set, nothing is reported.
			try (InputStream is = this.getCdsFileInputStream(cdsExportFile, cdsItem)) {
				if (is == null && !this.ignoreMissingNativeFiles) {
					if (cdsItem.getNativeExportPath() != null && !cdsItem.getNativeExportPath().isEmpty()) {
						this.docIdErrorListener.onError(cdsItem.getFileId(), "Missing native file " + cdsItem.getNativeExportPath());
						this.custodianMissingNativeFiles.incrementAndGet();
						
						cdsItem.setFailureMessage("Missing native file");
						cdsItem.setFailureDetail("Native file does not exist: " + cdsItem.getNativeExportPath());
					}
				}
			}

			cdsItem.formatAndSetConversationId(this.getRowValueOrDefault(rowValueMap, this.conversationIdColumn));
			cdsItem.setConversationType(this.getRowValueOrDefault(rowValueMap, this.conversationTypeColumn));
			cdsItem.setTeamAndChannelName(this.getRowValueOrDefault(rowValueMap, this.teamNameColumn), this.getRowValueOrDefault(rowValueMap, this.channelNameColumn));
			cdsItem.setMessageKind(this.getRowValueOrDefault(rowValueMap, this.messageKindColumn));

			String emailSender = this.getRowValueOrDefault(rowValueMap, this.senderColumn);
			cdsItem.setSender(AddressUtils.parseAddress(emailSender));
			
			// For items flagged by isCopilotItem, the application is resolved first, so a raw
			// sender with the prefix tested here can be swapped for the generated address of that
			// application.
			if (cdsItem.isCopilotItem()) {
				cdsItem.updateCopilotApplication();
				if (emailSender != null && emailSender.startsWith("Copilot in")) {
					cdsItem.setSender(AddressUtils.getCopilotAddress(cdsItem.getCopilotApplication()));
				}
			}
			
			String emailRecipients = this.getRowValueOrDefault(rowValueMap, this.recipientsColumn);
			cdsItem.setRecipients(AddressUtils.parseAddresses(emailRecipients));
			cdsItem.setSubjectLine(this.getRowValueOrDefault(rowValueMap, this.subjectColumn));
			cdsItem.setDate(this.getRowValueOrDefault(rowValueMap, this.dateColumn));
			
			
			// A missing date or one before the epoch falls back to the configured last-modified
			// column. That value is used only if it parses to a time after the epoch.
			if (cdsItem.getDate() == null || cdsItem.getDate().isBefore(0)) {
				String lastModifiedDate = this.getRowValueOrDefault(rowValueMap, this.officeDateLastModified);
				DateTime dateTime = CdsUtils.parseDateFromLoadFile(lastModifiedDate);
				if (dateTime != null && dateTime.isAfter(0)) {
					cdsItem.setDate(dateTime);
				}
			}
			
			// Created and modified dates are copied only for documents and attachments.
			if (cdsItem.getFileClass() == CdsFileClassType.DOCUMENT || cdsItem.getFileClass() == CdsFileClassType.ATTACHMENT) {
				cdsItem.setDocumentCreatedDateTime(getRowValueOrDefault(rowValueMap, this.documentCreatedDateColumn));
				cdsItem.setDocumentLastModified(getRowValueOrDefault(rowValueMap, this.documentLastModifiedDateColumn));
			}
			
			// Location is recomputed only after the custodian, team, channel and conversation
			// fields are all set.
			cdsItem.updateItemLocation();
			
			// The sender comes first and duplicates collapse. Conversation handling uses the count
			// to choose between the one-to-one and many-participant types.
			Set<InternetAddress> participants = new LinkedHashSet<>();
			if (cdsItem.getSender() != null) {
				participants.add(cdsItem.getSender());
			}
			participants.addAll(cdsItem.getRecipients());
			
			/**********************************************************************
			 * Handling loadfile records by type
			 *********************************************************************/
	
			if (fileClass == CdsFileClassType.CONVERSATION) {
				this.handleCdsConversationItem(cdsExportFile, cdsItem, rowValueMap, participants);
				addedLoadfile = true;
				return;
			}
			
			if (fileClass == CdsFileClassType.DOCUMENT) {
				cdsItem.setTeamsMessageType(CdsTeamsMessageType.DOCUMENT);
			} else if (fileClass == CdsFileClassType.ATTACHMENT) {
				cdsItem.setTeamsMessageType(CdsTeamsMessageType.ATTACHMENT);
				if (cdsItem.isModernAttachment()) {
					cdsItem.setAttachmentType(CdsAttachmentType.MODERN);
				} else {
					cdsItem.setAttachmentType(CdsAttachmentType.REGULAR);
				}
			} else if (fileClass == CdsFileClassType.EMAIL) {
				cdsItem.setTeamsMessageType(CdsTeamsMessageType.EMAIL);
				
				// A second open of the native file, this time to read the email or call contents.
				try (InputStream is = this.getCdsFileInputStream(cdsExportFile, cdsItem)) {
					// Handle Teams call events as chat messages
					if (cdsItem.isMeetingOrCall()) {
						String conversationLocation = CdsUtils.getFormattedConversationLocation(cdsItem);
						String parentLocation = conversationLocation + "/" + LoadfileItem.encodeFs(AddressUtils.render(participants));
						CdsConversation conversationParent = this.getOrBuildSimpleConversationParent(cdsItem.getConversationId());
						
						String originalCustodian = cdsItem.getCustodian();
						List<CdsItem> callEvents = new ArrayList<>();
						if (is != null) {
							callEvents = CdsTeamsMessageParser.getInstance().parseTeamsCallEvent(cdsItem, parentLocation, is);
						}
						
						if (callEvents != null && !callEvents.isEmpty()) {
							for (CdsItem eventItem : callEvents) {
								String eventConversationId = eventItem.getConversationId(); 
								CdsConversation eventConversationParent;
								if (eventConversationId != null && !eventConversationId.trim().isEmpty() && !eventConversationId.equalsIgnoreCase(cdsItem.getConversationId())) {
									eventConversationParent = getOrBuildSimpleConversationParent(eventConversationId);
								} else {
									eventConversationParent = conversationParent;
								}
								
								CdsLoadFileItem loadFileItem = buildLoadFileItem(eventItem, rowValueMap, true, false, false);
								eventConversationParent.addMessage(loadFileItem, originalCustodian, cdsItem.getLocationName());
								this.custodianRecordsCount.incrementAndGet();
							}
							return;
						}
						// Calls without events fall back to a default loadfile record
					} else {
						// Emails
						MapiMessage mapiMessage = CdsUtils.loadEmail(is);
						
						if (mapiMessage != null) {
							MapiPropertyCollection namedProperties = mapiMessage.getNamedProperties();
							this.updateConversationFromMsg(cdsItem, namedProperties);
							CdsTeamsMessageParser.getInstance().parseMessageReactionFromMapi(cdsItem, namedProperties);
						}
						
						CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, cdsExportFile, this.convertEmailsToEmlRfc5322, this.detachRegularAttachments, this.stubModernAttachments);
						addLoadFileItem(loadFileItem);
						this.custodianRecordsCount.incrementAndGet();
						addedLoadfile = true;
						
						// Reactions of an email become separate items through addLoadFileItem, not
						// children of the message. addReactionsAsLoadfileItems instead attaches
						// them as children.
						List<CdsItem> messageReactions = CdsTeamsMessageParser.getInstance().generateMessageReactions(loadFileItem, true);
						// Convert reactions into real CDS items
						for (CdsItem messageReaction : messageReactions) {
							CdsLoadFileItem reactionLoadFileItem = buildLoadFileItem(messageReaction, rowValueMap, true, false, false);
							addLoadFileItem(reactionLoadFileItem);
							this.custodianRecordsCount.incrementAndGet();
						}
					}
				}
			}
			
			/**********************************************************************
			 * Generating default loadfile record rows and updating item content
			 *********************************************************************/
			
			if (!addedLoadfile) {
				CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, cdsExportFile, this.convertEmailsToEmlRfc5322, this.detachRegularAttachments, this.stubModernAttachments);
				addLoadFileItem(loadFileItem);
				this.custodianRecordsCount.incrementAndGet();
				addedLoadfile = true;
			}
		} catch (Exception e) {
			if (!addedLoadfile) {
				cdsItem.setFailureMessage("Cannot handle item details");
				cdsItem.setFailureDetail("Error handling item details, " + ExceptionUtils.getStackTrace(e));
				
				CdsLoadFileItem loadFileItem = buildLoadFileItem(cdsItem, rowValueMap, cdsExportFile, this.convertEmailsToEmlRfc5322, this.detachRegularAttachments, this.stubModernAttachments);
				addLoadFileItem(loadFileItem);
				this.custodianRecordsCount.incrementAndGet();
			}
		} 
	}
	
	/**
	 * Overwrites team, channel and conversation type only with non-blank values read from the
	 * message properties, then recomputes the location and channel name. Null properties leave the
	 * item unchanged.
	 */
	private void updateConversationFromMsg(CdsItem cdsItem, MapiPropertyCollection mapiProperties) {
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
	 * Files one conversation row under its conversation group. The message is loaded only for MSG
	 * content that exists, and it is closed in the finally block even when parsing fails. HTML
	 * content can expand into several grouped messages, and MSG content into call events or a
	 * single message.
	 */
	private void handleCdsConversationItem(CdsExportFile cdsExportFile, CdsItem cdsItem, Map<String, String> rowValueMap, Set<InternetAddress> participants) throws IOException {
		MapiMessage mapiMessage = null;
		MapiPropertyCollection mapiProperties = null;
		try {
			try (InputStream is = this.getCdsFileInputStream(cdsExportFile, cdsItem)) {
				if (cdsItem.isMsg() && is != null) {
					mapiMessage = CdsUtils.loadEmail(is);
					
					if (mapiMessage != null) {
						mapiProperties = mapiMessage.getNamedProperties();
						this.updateConversationFromMsg(cdsItem, mapiProperties);
					}
				}
				
				CdsConversationMimeType parentConversationMimeType;
				CdsConversationMimeType childMessageMimeType;
				CdsTeamsMessageType teamsMessageType;
				
				// The parent type checks isYammerItem first, then isChannelItem, and otherwise
				// falls back to chat. A chat with more than two participants is "many": sender
				// plus two recipients gives 3, so many, while sender plus one gives 2, so one.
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
	
				// Overrides the type chosen above and adds the generated application address as a
				// participant.
				if (cdsItem.isCopilotItem()) {
					teamsMessageType = CdsTeamsMessageType.COPILOT_CONVERSATION;
					cdsItem.updateCopilotApplication();
					participants.add(AddressUtils.getCopilotAddress(cdsItem.getCopilotApplication()));
				}
				
				// The message type must be set before getOrBuildConversationParent, which reads it
				// to decide whether the root gets a team address.
				cdsItem.setTeamsMessageType(teamsMessageType);
				cdsItem.setConversationMimeType(childMessageMimeType);
				
				// The first row of a conversation becomes its root. Both its file id and immutable
				// id are recorded so buildLoadFileFamilies can find attachments that reference
				// either id.
				CdsConversation conversationParent = this.getOrBuildConversationParent(cdsItem, parentConversationMimeType);
				conversationParent.getFileIds().add(cdsItem.getDocumentId());
				conversationParent.getImmutableIds().add(cdsItem.getImmutableId());
				// System event addresses are dropped before participants are merged into the
				// group.
				participants.removeAll(AddressUtils.getSystemEventAddresses());
				conversationParent.appendParticipants(participants, cdsItem.getLocation());
				
				// If no content, simple add message without contents
				if (is == null) {
					CdsLoadFileItem messageLoadFileItem = this.buildLoadFileItem(cdsItem, rowValueMap, true, false, false);
					conversationParent.addMessage(messageLoadFileItem, cdsItem);
				}
				
				// The whole HTML body is read as UTF-8 and split into grouped messages. Each one
				// is added with its reactions as children.
				if (cdsItem.isHtml()) {
					String contents = "";
					if (is != null) {
						contents = IOUtils.toString(is, StandardCharsets.UTF_8);
					}
				
					List<CdsItem> messages = CdsTeamsMessageParser.getInstance().parseHtmlGroupedMessages(conversationParent, cdsItem, contents);
					for (CdsItem groupedMessage : messages) {
						CdsLoadFileItem messageLoadFileItem = this.buildLoadFileItem(groupedMessage, rowValueMap, true, false, false);
						conversationParent.addMessage(messageLoadFileItem, cdsItem);
						
						addReactionsAsLoadfileItems(messageLoadFileItem, rowValueMap);
						this.custodianRecordsCount.incrementAndGet();
					}
				} else if (cdsItem.isMsg()) {
					// MSG contents hold either call events or a single message
					List<CdsItem> callEvents = CdsTeamsMessageParser.getInstance().getCallContentsFromMapi(cdsItem, mapiProperties);
					// Call events are placed under the location of the conversation root.
					String parentLocation = conversationParent.getRootItem().getLocation();
					boolean callEventAdded = false;
					if (callEvents != null && !callEvents.isEmpty()) {
						for (CdsItem eventItem : callEvents) {
							String chatMessageName = CdsTeamsMessageParser.getChatMessageName(eventItem);
							eventItem.setLocation(parentLocation, chatMessageName);
							
							CdsLoadFileItem loadFileItem = buildLoadFileItem(eventItem, rowValueMap, true, false, false);
							String eventConversationId = eventItem.getConversationId(); 
							CdsConversation eventConversationParent;
							if (eventConversationId != null && !eventConversationId.trim().isEmpty() && !eventConversationId.equalsIgnoreCase(cdsItem.getConversationId())) {
								eventConversationParent = getOrBuildSimpleConversationParent(eventConversationId);
							} else {
								eventConversationParent = conversationParent;
							}
							
							eventConversationParent.addMessage(loadFileItem, cdsItem);
							this.custodianRecordsCount.incrementAndGet();
							callEventAdded = true;
						}
					}
					
					// Without call events, the MSG becomes one message. The custodian is read
					// before updateCdsItemFromMsg runs, so the value filed with the message is the
					// row's own.
					if (!callEventAdded) {
						String originalCustodian = cdsItem.getCustodian();
						CdsTeamsMessageParser.getInstance().updateCdsItemFromMsg(conversationParent, cdsItem, mapiMessage);
						// This overload keeps the export, so the message's content stream reads
						// its native file. The other message builds above pass none and have no
						// content.
						CdsLoadFileItem cdsLoadFileItem = buildLoadFileItem(cdsItem, rowValueMap, cdsExportFile, true, false, false);
						conversationParent.addMessage(cdsLoadFileItem, originalCustodian, cdsItem.getLocationName());
						addReactionsAsLoadfileItems(cdsLoadFileItem, rowValueMap);
						this.custodianRecordsCount.incrementAndGet();
					}
				}
			}
		} finally {
			CdsUtils.closeMapiMessage(mapiMessage);
		}
	}
	
	/**
	 * Attaches each generated reaction to the message as a child and marks its id as attached, so
	 * the family passes never make it top-level.
	 */
	private void addReactionsAsLoadfileItems(CdsLoadFileItem cdsLoadFileItem, Map<String, String> rowValueMap) {
		// Convert reactions into real CDS items
		List<CdsItem> messageReactions = CdsTeamsMessageParser.getInstance().generateMessageReactions(cdsLoadFileItem, false);
		for (CdsItem messageReaction : messageReactions) {
			CdsLoadFileItem reactionLoadFileItem = buildLoadFileItem(messageReaction, rowValueMap, true, false, false);
			this.attachedAttachments.add(reactionLoadFileItem.getDocId());
			cdsLoadFileItem.addChild(reactionLoadFileItem);
			this.custodianRecordsCount.incrementAndGet();
		}
	}
	
	/**
	 * Writes one Loadfile part as a zip with STORED entries and no compression. writeNli advances
	 * custodianTlItemsProcessed for progress reporting and reports item errors to the listener.
	 * The zip is closed even if writing fails.
	 */
	public void exportNli(Loadfile loadfile, Path nliPath)
			throws IOException, ParserConfigurationException, TransformerException {

		AtomicLong zipItemsWithErrors = new AtomicLong(0);

		try (ZipOutputStream outputZip = new ZipOutputStream(Files.newOutputStream(nliPath))) {
			outputZip.setLevel(Deflater.NO_COMPRESSION);
			outputZip.setMethod(ZipOutputStream.STORED);
			loadfile.writeNli(outputZip, this.custodianTlItemsProcessed, zipItemsWithErrors, this.docIdErrorListener);
		}
		
		LOGGER.info("Wrote NLI: " + nliPath);
	}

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
		if (this.exportSplit && i > 0) {
			suffix = "_part" + i + ".nli";
		}
		Path nliOutputPath = FileUtils.safeResolveParent(nliOutputFolder, nliName + suffix);

		while (Files.exists(nliOutputPath)) {
			nliOutputPath = FileUtils.safeResolveParent(nliOutputFolder, nliName + "-" + UUID.randomUUID().toString().substring(0, 8) + suffix);
		}

		return nliOutputPath;
	}
	
	/**
	 * Links items into families and fills the top-level list. Conversations go first: their
	 * attachments are found through all three indexes and matched to messages by input path. Then
	 * regular, modern and family attachments are attached to conversations, items and other
	 * attachments, in that order. Attachments still unattached are finally added as top-level
	 * items with a failure message. handledDocumentIds keeps an item from being added top-level
	 * more than once.
	 */
	public void buildLoadFileFamilies(final LoadfileHandler loadfile, final AtomicLong zipChildrenCount) {

		loadfile.getLoadFileFields();
		Set<String> handledDocumentIds = new HashSet<>();
		List<CdsLoadFileItem> conversationMessagesAndRoot = new ArrayList<>();
		
		for (CdsConversation conversation : conversationParents.values()) {
			try {
				Map<String, CdsLoadFileItem> conversationAttachmentLoadFileItems = new LinkedHashMap<>();
				// Attachments may reference the conversation by either immutable id or file id, so
				// both are looked up.
				Set<String> attachmentParentIds = new HashSet<>(conversation.getImmutableIds());
				attachmentParentIds.addAll(conversation.getFileIds());
				
				// Collects attachments from the parent, modern parent and family indexes. Only
				// items of class ATTACHMENT are kept, keyed by doc id so one found through several
				// indexes is kept once.
				Set<String> attachmentIds = this.getItemAttachmentItemIds(this.parentIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
				for (String attachmentId : attachmentIds) {
					CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
					if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
						conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
					}
				}
				
				attachmentIds = this.getItemAttachmentItemIds(this.modernParentIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
				for (String attachmentId : attachmentIds) {
					CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
					if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
						conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
					}
				}
				
				attachmentIds = this.getItemAttachmentItemIds(this.familyIdToAttachmentItemIds, attachmentParentIds.toArray(new String[0]));
				for (String attachmentId : attachmentIds) {
					CdsLoadFileItem attachment = attachmentLoadFileItems.get(attachmentId);
					if (attachment != null && attachment.getItem().getFileClass() == CdsFileClassType.ATTACHMENT) {
						conversationAttachmentLoadFileItems.putIfAbsent(attachment.getDocId(), attachment);
					}
				}
				
				for (Map.Entry<String, List<CdsLoadFileItem>> entry : conversation.getUserMessages().entrySet()) {
					// Groups created only through getOrBuildSimpleConversationParent, such as
					// those of call events, have no root item and are skipped here.
					if (conversation.getRootItem() == null || conversation.getUserMessages() == null || conversation.getUserMessages().isEmpty()) {
						continue;
					}

					// Sort messages by date, undated messages last
					List<CdsLoadFileItem> messages = entry.getValue();
					// Undated messages go last. On equal dates, system messages come first, and
					// between two isCopilotItem messages a COPILOT_QUESTION comes first.
					messages.sort((o1, o2) -> {

						if (o1.getItem().getDate() == null && o2.getItem().getDate() == null) {
							return 0;
						}

						if (o1.getItem().getDate() == null) {
							return 1;
						}

						if (o2.getItem().getDate() == null) {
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
					
					String user = entry.getKey();
					
					// Create a loadfile item as a root message 
					CdsLoadFileItem parentConversationLoadFileItem = this.createAndHandleUserMessageConversationRoot(conversation, user, messages);
					conversationMessagesAndRoot.add(parentConversationLoadFileItem);
					conversationMessagesAndRoot.addAll(messages);
					
					Set<String> nameHashes = new HashSet<>();
					for (CdsLoadFileItem message : messages) {
						CdsItem messageItem = message.getItem();
						CdsItem conversationItem = parentConversationLoadFileItem.getItem();
						
						String chatMessageName = CdsTeamsMessageParser.getChatMessageName(messageItem);
						// Messages are relocated under the root, and their field values are
						// rebuilt afterwards so the stored fields reflect the new location.
						message.setLocation(conversationItem.getLocation(), chatMessageName);
						
						Map<String, String> updatedFieldValues = CdsUtils.buildItemFieldValues(messageItem);
						message.getFieldValueMap().putAll(updatedFieldValues);
						
						// Add message as child item
						parentConversationLoadFileItem.addChild(message);
						// Counts the message plus the children it already has, such as reactions.
						zipChildrenCount.addAndGet(1 + message.getChildren().size());
						
						// An attachment matches a message path exactly, or after its input path is
						// re-decoded between Windows-1252 and UTF-8 in either direction, which
						// covers paths stored with mismatched encodings. A repeated name-and-hash
						// pair within one conversation user is marked handled without being added
						// again.
						if (!messageItem.getMessageAttachmentPaths().isEmpty()) {
							for (String attachmentPath : messageItem.getMessageAttachmentPaths()) {
								boolean attachmentHandled = false;
								
								for (CdsLoadFileItem attachment : conversationAttachmentLoadFileItems.values()) {
									CdsItem attachmentItem = attachment.getItem();
									
									String utfConvert = getUtf8Value(attachmentItem.getInputPath());
									String windows1252Value = getWindows1252Value(attachmentItem.getInputPath());
									
									if (attachmentItem.getInputPath().equals(attachmentPath) || utfConvert.equals(attachmentPath) || windows1252Value.equals(attachmentPath)) {
										if (handledDocumentIds.add(attachment.getItem().getDocumentId()) && this.attachedAttachments.add(attachment.getItem().getDocumentId())) {
											attachmentHandled = true;
											String nameHash = attachment.getName() + "-" + attachmentItem.getHash();
											if (nameHashes.add(nameHash)) {
												message.addChild(attachment);
												zipChildrenCount.incrementAndGet();
											}
										}
									}
									
									if (attachmentHandled) {
										break;
									}
								}
							}
						}
						
						// Each message gets a fresh name-hash set, so duplicate skipping does not
						// reach across messages here.
						handledDocumentIds.addAll(addRegularAttachments(loadfile, zipChildrenCount, message, new HashSet<>()));
					}
					
					// Regular attachments of the conversation parent
					handledDocumentIds.addAll(addRegularAttachments(loadfile, zipChildrenCount, parentConversationLoadFileItem, new HashSet<>()));
				}
			} catch (Exception e) {
				this.custodianRecordsCount.incrementAndGet();
				LOGGER.warn("Error handling conversation", e);
			}
		}

		// One name-hash set is shared across the whole regular pass, so the duplicate skip for
		// isCopilotItem parents applies across items.
		Set<String> nameHashes = new HashSet<>();
		
		// Attachments are processed before top-level items, so nested attachments are linked to
		// their attachment parents first.
		for (CdsLoadFileItem attachment : this.attachmentLoadFileItems.values()) {
			handledDocumentIds.addAll(addRegularAttachments(loadfile, zipChildrenCount, attachment, nameHashes));
		}
		
		for (CdsLoadFileItem loadFileItem : this.loadFileItems.values()) {
			handledDocumentIds.addAll(addRegularAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes));
			// The same doc ids are offered in all three passes, so each item becomes top-level in
			// the first pass and later passes only add children.
			if (handledDocumentIds.add(loadFileItem.getDocId())) {
				loadfile.addTopLevelItem(loadFileItem);
			}
		}
		
		//
		// Modern attachment processing
		//
		nameHashes = new HashSet<>();
		
		// Modern attachments of conversation messages and roots are linked before those of
		// ordinary items.
		for (CdsLoadFileItem message : conversationMessagesAndRoot) {
			handledDocumentIds.addAll(addModernAttachments(loadfile, zipChildrenCount, message, nameHashes));
		}
		
		for (CdsLoadFileItem loadFileItem : this.loadFileItems.values()) {
			handledDocumentIds.addAll(addModernAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes));
			if (handledDocumentIds.add(loadFileItem.getDocId())) {
				loadfile.addTopLevelItem(loadFileItem);
			}
		}
		
		for (CdsLoadFileItem attachment : this.attachmentLoadFileItems.values()) {
			handledDocumentIds.addAll(addModernAttachments(loadfile, zipChildrenCount, attachment, nameHashes));
		}
		
		//
		// Family attachment processing
		//
		
		nameHashes = new HashSet<>();
		
		for (CdsLoadFileItem message : conversationMessagesAndRoot) {
			handledDocumentIds.addAll(addFamilyAttachments(loadfile, zipChildrenCount, message, nameHashes));
		}
		
		for (CdsLoadFileItem loadFileItem : this.loadFileItems.values()) {
			handledDocumentIds.addAll(addFamilyAttachments(loadfile, zipChildrenCount, loadFileItem, nameHashes));
			if (handledDocumentIds.add(loadFileItem.getDocId())) {
				loadfile.addTopLevelItem(loadFileItem);
			}
		}
		
		for (CdsLoadFileItem attachment : this.attachmentLoadFileItems.values()) {
			handledDocumentIds.addAll(addFamilyAttachments(loadfile, zipChildrenCount, attachment, nameHashes));
		}
		
		// Generate missing family errors
		for (CdsLoadFileItem attachment : this.attachmentLoadFileItems.values()) {
			// Attachments never attached by any pass keep their data but become top-level items
			// carrying the invalid-family failure.
			if (attachment.getItem() != null && attachment.getItem().getFileId() != null && !this.attachedAttachments.contains(attachment.getItem().getFileId())) {
				attachment.getItem().setFailureMessage("Invalid family information");
				attachment.getItem().setFailureDetail("CDS item " + attachment.getItem().getDocumentId() + " references missing parrent " + attachment.getItem().getParentId());
				
				LOGGER.info("Missing family information for CDS item " + attachment.getItem().getDocumentId() + " with parent " + attachment.getItem().getParentId());
				loadfile.addTopLevelItem(attachment);
			}
		}
	}

	/**
	 * Finds attachments whose modern parent id equals this item's immutable id. Conversation items
	 * take none. Each attachment is attached at most once across all passes through
	 * attachedAttachments. If the parent is an isCopilotItem and the name-hash pair was already
	 * seen, the attachment is counted as handled but not attached. Returns the ids handled by this
	 * call.
	 */
	private Set<String> addModernAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount,
			CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
		CdsItem cdsItem = cdsLoadFileItem.getItem();
		Set<String> attachmentIds = this.getItemAttachmentItemIds(this.modernParentIdToAttachmentItemIds, cdsItem.getImmutableId());
		Set<String> handledDocumentIds = new HashSet<>();
		
		if (cdsLoadFileItem.getItem().isConversation()) {
			return handledDocumentIds;
		}
		
		for (String attachmentId : attachmentIds) {
			CdsLoadFileItem attachmentLoadFileItem = this.attachmentLoadFileItems.get(attachmentId);
			if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && this.attachedAttachments.add(attachmentId)) {
				String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
				
				// if CoPilot and duplicate contents, skip attachment
				if (!nameHashes.add(nameHash) && cdsLoadFileItem.getItem().isCopilotItem()) {
					LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
					continue;
				}
				
				cdsLoadFileItem.addChild(attachmentLoadFileItem);
				zipChildrenCount.incrementAndGet();
			}
		}
		
		return handledDocumentIds;
	}

	/**
	 * Finds attachments whose parent id equals this item's file id. Conversation items, and items
	 * that have a modern parent id themselves, receive no regular children. Duplicate handling and
	 * the returned ids follow the same rules as addModernAttachments.
	 */
	private Set<String> addRegularAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount, CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
		CdsItem cdsItem = cdsLoadFileItem.getItem();
		Set<String> attachmentIds = this.getItemAttachmentItemIds(this.parentIdToAttachmentItemIds, cdsItem.getFileId());
		Set<String> handledDocumentIds = new HashSet<>();
		
		if (cdsLoadFileItem.getItem().isConversation()) {
			return handledDocumentIds;
		}
		
		if (cdsItem.getModernParentId() != null && !cdsItem.getModernParentId().trim().isEmpty()) {
			return handledDocumentIds;
		}
		
		for (String attachmentId : attachmentIds) {
			CdsLoadFileItem attachmentLoadFileItem = this.attachmentLoadFileItems.get(attachmentId);
			if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && this.attachedAttachments.add(attachmentId)) {
				String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
				
				// if CoPilot and duplicate contents, skip attachment
				if (!nameHashes.add(nameHash) && cdsLoadFileItem.getItem().isCopilotItem()) {
					LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
					continue;
				}
				
				cdsLoadFileItem.addChild(attachmentLoadFileItem);
				zipChildrenCount.incrementAndGet();
			}
		}
		
		return handledDocumentIds;
	}

	/**
	 * Finds attachments whose family id equals this item's file id. An attachment is never indexed
	 * under its own id, so an item cannot become its own child. The other rules match
	 * addModernAttachments.
	 */
	private Set<String> addFamilyAttachments(LoadfileHandler loadfile, AtomicLong zipChildrenCount, CdsLoadFileItem cdsLoadFileItem, Set<String> nameHashes) {
		CdsItem cdsItem = cdsLoadFileItem.getItem();
		Set<String> attachmentIds = this.getItemAttachmentItemIds(this.familyIdToAttachmentItemIds, cdsItem.getFileId());
		Set<String> handledDocumentIds = new HashSet<>();
		
		if (cdsLoadFileItem.getItem().isConversation()) {
			return handledDocumentIds;
		}
		
		for (String attachmentId : attachmentIds) {
			CdsLoadFileItem attachmentLoadFileItem = this.attachmentLoadFileItems.get(attachmentId);
			if (attachmentLoadFileItem != null && handledDocumentIds.add(attachmentId) && this.attachedAttachments.add(attachmentId)) {
				String nameHash = attachmentLoadFileItem.getName() + "-" + attachmentLoadFileItem.getItem().getHash();
				
				// if CoPilot and duplicate contents, skip attachment
				if (!nameHashes.add(nameHash) && cdsLoadFileItem.getItem().isCopilotItem()) {
					LOGGER.info("Skipping duplicate CoPilot attachment " + attachmentLoadFileItem.getItem().getFileId());
					continue;
				}
				
				cdsLoadFileItem.addChild(attachmentLoadFileItem);
				zipChildrenCount.incrementAndGet();
			}
		}
		
		return handledDocumentIds;
	}
	
	
	/**
	 * Turns the conversation's root item into one user's parent item, placed either under a
	 * synthetic channel container or registered directly as top-level. It needs at least one
	 * message. An empty list throws at the first-message lookup, and the caller's catch then skips
	 * the conversation.
	 */
	private CdsLoadFileItem createAndHandleUserMessageConversationRoot(CdsConversation conversation, final String user, final List<CdsLoadFileItem> messages) {
		final Map<String, LoadFileField> loadfileFields = this.loadfileHandler.getLoadFileFields();
		int participantsCount = conversation.getParticipants().size(); 
		
		CdsItem conversationItem = conversation.getRootItem();
		// Reassign the doc id with a random value
		conversationItem.setFileId(conversationItem.getDocumentId());
		conversationItem.setDocumentId(UUID.randomUUID().toString().replace("-", ""));
		conversationItem.setImmutableId(conversationItem.getDocumentId());
		
		String conversationParentLocation = CdsUtils.getFormattedConversationLocation(user, conversation);
		
		// A channel conversation is named after its first message's date in milliseconds; for
		// example, 12345 gives "Conversation-12345". Its custodian becomes the channel name when
		// both team and channel are known.
		if (conversationItem.getConversationMimeType() == CdsConversationMimeType.CHANNEL_CONVERSATION) {
			String conversationName;
			if (!messages.isEmpty()) {
				if (messages.get(0).getItem() != null && messages.get(0).getItem().getDate() != null) {
					conversationName = "Conversation-" + messages.get(0).getItem().getDate().getMillis();
				} else {
					conversationName = "Conversation-Unknown";
				}
			} else {
				conversationName = "Conversation-" + System.currentTimeMillis(); 
			}
			conversationItem.setLocation(conversationParentLocation, conversationName);
			
			if (conversationItem.getTeamName() != null && conversationItem.getChannelName() != null) {
				conversationItem.setCustodian(conversationItem.getChannelName());
			} else {
				conversationItem.setCustodian(user);
			}
		} else {
			conversationItem.setLocation(conversationParentLocation, AddressUtils.render(conversation.getParticipants()));
			conversationItem.setCustodian(user);
		}
		
		// The one-to-one or many type is recomputed from the conversation's full participant
		// count, which may have grown after the first row set it.
		if (conversationItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_ONE || conversationItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CONVERSATION_MANY) {
			
			if (participantsCount > 2) {
				conversationItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CONVERSATION_MANY);
			} else {
				conversationItem.setTeamsMessageType(CdsTeamsMessageType.TEAMS_CONVERSATION_ONE);
			}
		}
		
		this.normalizeTeamsLocation(conversationItem);
		
		conversationItem.setRecipients(conversation.getParticipants());
		
		conversationItem.setFamilyId(conversationItem.getDocumentId());
		
		// parent conversation inherits the date and missing field values from the first message
		CdsLoadFileItem firstMessage = messages.get(0);
		conversationItem.setDate(firstMessage.getItem().getDate());
		
		Map<String, String> firstMessageFieldValues = firstMessage.getFieldValueMap();
		Map<String, String> conversationFieldValues = CdsUtils.buildItemFieldValues(conversationItem);
		
		CdsUtils.setMissingLoadfileFieldValues(loadfileFields, firstMessageFieldValues, conversationFieldValues);
		
		CdsLoadFileItem parentConversationLoadFileItem = buildLoadFileItem(conversationItem, conversationFieldValues, true, false, false);

		String conversationLocation = parentConversationLoadFileItem.getItem().getLocation();
		// The channel path is the root location minus "/" and the root name. For example,
		// "A/B/Conv-5" with name "Conv-5" (6 characters) removes 7 characters and gives "A/B". The
		// channel's doc id is derived from that path, it has no content stream, and it is cached
		// per path.
		if (conversationItem.getTeamsMessageType().equals(CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION)) {
			int conversationNameLength = parentConversationLoadFileItem.getName().length();
			String channelLocation = conversationLocation.substring(0, conversationLocation.length() - conversationNameLength - 1);
			
			LoadfileItem channel = channelLoadfileItems.get(channelLocation);
			if (channel == null) {
				String docId = UidUtils.fromString(channelLocation);
				Map<String, String> fieldValues = new HashMap<>();

				fieldValues.put(CdsCustomMetadata.MIME_TYPE.toString(), CdsConversationMimeType.CHANNEL.getMimeType());

				channel = new LoadfileItem(docId, docId, channelLocation, CdsConversationMimeType.CHANNEL.getMimeType(), fieldValues, this.convertEmailsToEmlRfc5322) {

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
			loadFileItems.put(parentConversationLoadFileItem.getItem().getDocumentId(), parentConversationLoadFileItem);
			loadfileHandler.addTopLevelItem(parentConversationLoadFileItem);
		}
		return parentConversationLoadFileItem;
	}

	/**
	 * Returns the union of the attachment ids indexed under the given ids. Null ids and unknown
	 * ids add nothing, so the result can be empty.
	 */
	private Set<String> getItemAttachmentItemIds(Map<String, Set<String>> idToAttachmentItemIds, String... ids) {
		Set<String> attachmentIds = new HashSet<>();
		for (String id : ids) {
			if (id != null && idToAttachmentItemIds.containsKey(id)) {
				attachmentIds.addAll(idToAttachmentItemIds.get(id));
			}
		}
		return attachmentIds;
	}	
	
	/**
	 * Builds an item with no export attached, so its content stream is null.
	 */
	private CdsLoadFileItem buildLoadFileItem(CdsItem cdsItem, Map<String, String> rowValueMap, boolean convertEmailsToEmlRfc5322, boolean detachRegularAttachments, boolean stubModernAttachments) {
		return buildLoadFileItem(cdsItem, rowValueMap, null, convertEmailsToEmlRfc5322, detachRegularAttachments,stubModernAttachments);
	}
	
	/**
	 * The doc id is the document id plus a short random suffix, so building twice from one row
	 * gives distinct ids. Content is opened lazily on each getInputStream call. Embedded
	 * attachments become in-memory children whose file names are URL-encoded into the location,
	 * and they are then cleared from the item so a later build from it does not add them again.
	 */
	private CdsLoadFileItem buildLoadFileItem(CdsItem cdsItem, Map<String, String> rowValueMap, CdsExportFile cdsExportFile, boolean convertEmailsToEmlRfc5322, boolean detachRegularAttachments, boolean stubModernAttachments) {
		Map<String, String> fieldValueMap = CdsUtils.buildItemFieldValues(cdsItem, rowValueMap);
		
		CdsLoadFileItem loadfileItem = new CdsLoadFileItem(cdsItem.getDocumentId() + "-" + UidUtils.getShortId(UidUtils.getRandom()), cdsItem, fieldValueMap, convertEmailsToEmlRfc5322, detachRegularAttachments,stubModernAttachments) {
			@Override
			public InputStream getInputStream() throws IOException {
				if (cdsExportFile != null) {
					return getCdsFileInputStream(cdsExportFile, cdsItem);
				}
				
				return null;
			}

			@Override
			public Long getCrc() throws IOException {
				if (cdsItem.getNativeExportPath() != null) {
					return cdsExportFile.getCrc(cdsItem.getNativeExportPath());
				}
				return null;
			}

			@Override
			public Long getSize() throws IOException {
				if (cdsItem.getNativeExportPath() != null) {
					return cdsExportFile.getSize(cdsItem.getNativeExportPath());
				}
				return null;
			}
		};
		
		if (cdsItem.getEmbeddedAttachments() != null) {
			for (Map.Entry<String, byte[]> embeddedAttachmentData : cdsItem.getEmbeddedAttachments()) {
				String filename = embeddedAttachmentData.getKey();
				byte[] content = embeddedAttachmentData.getValue();
				String location;
				try {
					location = loadfileItem.getLocation() + "/" + URLEncoder.encode(filename, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					location = loadfileItem.getLocation() + "/" + filename;
				}

				LoadfileItem embeddedAttachment = new LoadfileItem(loadfileItem.getDocId() + "-attach" + UidUtils.getShortId(UidUtils.getRandom()),
						loadfileItem.getFamilyId(),
						location,
						null,
						new ArrayList<>())
				{
					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(content);
					}
					

				};
				loadfileItem.addChild(embeddedAttachment);
			}
		}
		cdsItem.setEmbeddedAttachments(null);
		return loadfileItem;
	}
	
	/**
	 * Normalizes the team location first. An attachment is then indexed under each of its
	 * non-blank modern parent, parent and family ids, but a family id equal to its own id is
	 * skipped. Attachments go into attachmentLoadFileItems and everything else into loadFileItems.
	 * A repeated document id replaces the earlier entry.
	 */
	public void addLoadFileItem(CdsLoadFileItem loadFileItem) {
		CdsItem item = loadFileItem.getItem();
		this.normalizeTeamsLocation(loadFileItem);
		
		if (item.getFileClass() == CdsFileClassType.ATTACHMENT) {
			String modernParentId = item.getModernParentId();
			String parentId = item.getParentId();
			String familyId = item.getFamilyId();
			
			if (modernParentId != null && !modernParentId.trim().isEmpty()) { 
				Set<String> childLoadFileItems = modernParentIdToAttachmentItemIds.computeIfAbsent(modernParentId, k -> new LinkedHashSet<>());
				childLoadFileItems.add(item.getDocumentId());
			}
			
			if (parentId != null && !parentId.trim().isEmpty()) { 
				Set<String> childLoadFileItems = parentIdToAttachmentItemIds.computeIfAbsent(parentId, k -> new LinkedHashSet<>());
				childLoadFileItems.add(item.getDocumentId());
			}
			
			if (familyId != null && !familyId.trim().isEmpty() && !familyId.equals(item.getDocumentId()) ) { 
				Set<String> childLoadFileItems = familyIdToAttachmentItemIds.computeIfAbsent(familyId, k -> new LinkedHashSet<>());
				childLoadFileItems.add(item.getDocumentId());
			}
			
			attachmentLoadFileItems.put(item.getDocumentId(), loadFileItem);
		} else {
			this.loadFileItems.put(item.getDocumentId(), loadFileItem);
		}
	}
	
	/**
	 * Header fields come from the first export only. It is called only inside the custodian loop,
	 * which runs only when at least one export passed validation, so the list is not empty there.
	 */
	public List<LoadFileField> parseCdsExportLoadfileHeaders(int headerOffset) {
		List<LoadFileField> headers = new ArrayList<>();
		CdsExportFile cdsExportFile = this.cdsExportFiles.get(0);
		for (String headerName : cdsExportFile.getHeaders()) {
			headers.add(new LoadFileField(headerName, "Text", headerOffset++, true));
		}
		return headers;
	}
	
	
	private InputStream getCdsFileInputStream(CdsExportFile cdsExportFile, CdsItem cdsItem) throws IOException {
		return getCdsFileInputStream(cdsExportFile, cdsItem.getNativeExportPath());
	}
	
	/**
	 * A blank path yields null. Otherwise the exact entry is tried, then the same name with
	 * ".html" appended. Exceptions from the second lookup are ignored, but those from the first
	 * propagate. The caller must close the returned stream.
	 */
	private InputStream getCdsFileInputStream(CdsExportFile cdsExportFile, String fileName) throws IOException {
		if (fileName != null && !fileName.trim().isEmpty()) {
			InputStream inputStream = cdsExportFile.getInputStream(fileName);
			try {
				if (inputStream == null) {
					inputStream = cdsExportFile.getInputStream(fileName + ".html");
				}
			} catch (Exception e) {
				// Could have a folder structure
			}
			if (inputStream != null) {
				return inputStream;
			}
		}
		
		return null;
	}
	

	/**
	 * A group created here has no root item until getOrBuildConversationParent gives it one.
	 */
	private CdsConversation getOrBuildSimpleConversationParent(String conversationId) {
		CdsConversation conversationParent = this.conversationParents.get(conversationId);
		if (conversationParent == null) {
			conversationParent = new CdsConversation(conversationId);
			this.conversationParents.put(conversationId, conversationParent);
		}
		return conversationParent;
	}
	
	
	/**
	 * The first item seen for a conversation is cloned as its root and switched to the
	 * CONVERSATION class. For channel conversations, its first recipient becomes the team address.
	 */
	private CdsConversation getOrBuildConversationParent(CdsItem cdsItem, CdsConversationMimeType conversationMimeType) {
		CdsConversation conversationParent = this.getOrBuildSimpleConversationParent(cdsItem.getConversationId());
		
		if (conversationParent.getRootItem() == null) {
			CdsItem rootItem = cdsItem.clone();
			rootItem.setFileClass(CdsFileClassType.CONVERSATION);
			rootItem.setConversationMimeType(conversationMimeType);
			if (cdsItem.getTeamsMessageType() == CdsTeamsMessageType.TEAMS_CHANNEL_CONVERSATION) {
				if (!cdsItem.getRecipients().isEmpty()) {
					rootItem.setTeamAddress(cdsItem.getRecipients().iterator().next());
				}
			}
			conversationParent.setRootItem(rootItem);
		}
		
		return conversationParent;
	}
	
	private void normalizeTeamsLocation(CdsLoadFileItem loadFileItem) {
		this.normalizeTeamsLocation(loadFileItem.getItem());
	}
	
	/**
	 * Only locations containing "Teams/" are rewritten.
	 */
	private void normalizeTeamsLocation(CdsItem cdsItem) {
			if (cdsItem.getLocation() != null && cdsItem.getLocation().contains("Teams/")) {
				String normalizedLocation = getNormalizedTeamsLocation(cdsItem.getLocation());
				cdsItem.setLocation(normalizedLocation);
			}
	}
	
	/**
	 * Replaces the first segment after a "Teams" segment (case-insensitive) whose normalized name
	 * differs. For example, after "My Team" is seen first, "x/Teams/MyTeam/Chan" becomes
	 * "x/Teams/My Team/Chan". A "Teams" segment in last position is not considered.
	 */
	private String getNormalizedTeamsLocation(String location) {
		String[] locationSplit = location.split("/");
		
		// Update TEAMS LOCATION folder with normalized team name
		for (int i = 0; i < locationSplit.length - 1; i++) {
			if (locationSplit[i].equalsIgnoreCase("Teams")) {			
				String teamName = locationSplit[i + 1];
				String normalizedTeamName = getNormalizedTeamName(teamName);
				if (normalizedTeamName != null && !teamName.equals(normalizedTeamName)) {
					locationSplit[i + 1] = normalizedTeamName;
					return String.join("/", locationSplit);
				}
			}
		}
		
		return location;
	}
	
	/**
	 * Names that are equal once spaces are removed share one spelling: the first one seen wins and
	 * is returned for later variants. Null or empty names are returned unchanged.
	 */
	private String getNormalizedTeamName(String teamName) {
		if (teamName != null && !teamName.isEmpty()) {
			// Teams or email format
			String urlOrEmailFormat = teamName.replace(" ", "");
			String normalizedName = normalizedTeamNames.get(urlOrEmailFormat);
			if (normalizedName == null) {
				normalizedTeamNames.put(urlOrEmailFormat, teamName);
			} else {
				return normalizedName;
			}
		}
		
		return teamName;
	}
	
	/**
	 * Blank values and values beyond the header count are dropped, so lookups for them return the
	 * default.
	 */
	private Map<String, String> buildRowValueMap(Map<Integer, String> indexToColumnName, List<String> rowValues) {
		Map<String, String> rowValueMap = new HashMap<>();
		for (int i = 0; i < rowValues.size(); i++) {
			String columnName = indexToColumnName.get(i);
			String value = rowValues.get(i);
			
			if (columnName != null && value != null) {
				if (!value.trim().isEmpty()) {
					rowValueMap.put(columnName, value);
				}
			}
		}
		return rowValueMap;
	}
	
	private String getRowValueOrDefault(Map<String, String> rowValueMap, String columnName) {
		return getRowValueOrDefault(rowValueMap, columnName, "");
	}
	
	/**
	 * The column name is first tried as a regex against every key; if several keys match, which
	 * one wins depends on hash order. The exact lookup covers names that do not match themselves
	 * as a regex. For example, "Size (KB)" as a regex matches "Size KB" but not itself. An empty
	 * map yields the default.
	 */
	private String getRowValueOrDefault(Map<String, String> rowValueMap, String columnName, String defaultValue) {
		String value = null;
		for (String key : rowValueMap.keySet()) {
			if (key.matches(columnName)) {
				value = rowValueMap.get(key);
				break;
			}
		}
		
		if (value == null) {
			value = rowValueMap.get(columnName);
		}
		
		if (value == null) {
			return defaultValue;
		}

		return value;
	}
	
	/**
	 * Re-encodes the text as Windows-1252 bytes and decodes them as UTF-8, undoing UTF-8 text that
	 * was misread as Windows-1252. For example, "Ã©" becomes "é". Characters with no Windows-1252
	 * byte become "?".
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
	 * The reverse mapping, producing the misread form. For example, "é" becomes "Ã©".
	 */
	private String getWindows1252Value(String value) {
		try {
			byte[] result = value.getBytes(StandardCharsets.UTF_8);
			return new String(result, "Windows-1252");
		} catch (Exception e) {
			return value;
		}
	}
	
	@Override
	protected double getPercentageComplete() {
		int totalCdsExports = cdsExportFiles.size();
		int totalCustodians = custodians.size();
		
		double percentage = 0d;
		
		if (totalCdsExports > 0 && totalCustodians > 0) {
			double stagePercentage = 0;
			
			// Row parsing weighs 20% and NLI export 80% of the current custodian
			if (currentRowCount != null && totalRowCount != null && totalRowCount.get() > 0) {
				stagePercentage += 0.2*(((double) currentRowCount.get()) / totalRowCount.get());
			}
			
			if (custodianTlItemsProcessed != null && custodianTlItemsCount != null && custodianTlItemsCount.get() > 0) {
				stagePercentage += 0.8*(((double) custodianTlItemsProcessed.get()) / custodianTlItemsCount.get());
			}
			
			double basePercentage = ((double) custodiansCompleted.size()) / totalCustodians;
			
			double stageWeight = 1d / totalCustodians;
	
			stagePercentage = stageWeight * stagePercentage;
	
			percentage = basePercentage + stagePercentage;
		}
		
		return percentage;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		double percentageComplete = getNormalizedPercentageComplete();
		List<String> stageParts = new ArrayList<>();

		if (!Double.isNaN(percentageComplete)) {
			stageParts.add(String.format("%.2f%%", percentageComplete*100));
		}
		
		stageParts.add(iu.getFormattedString("ConvertPurviewExportOperation.Stage.Custodian", custodiansCompleted.size() + 1));
		
		if (stageNumber == 1) {
			stageParts.add(iu.getNumeralString("ConvertPurviewExport.Stage.ParsingLoadFile", custodianRecordsCount.get()));
		} else if (stageNumber > 1 && custodianTlItemsProcessed != null && custodianTlItemsProcessed.get() > 0) {
			stageParts.add(iu.getNumeralString("ConvertPurviewExport.Stage.ExportingNli", custodianTlItemsProcessed.get()));
		}
		
		return String.join(" / ", stageParts);
	}
}
