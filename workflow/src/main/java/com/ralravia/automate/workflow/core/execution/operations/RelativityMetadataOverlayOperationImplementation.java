/*
 * Exports metadata for the items matched by a Nuix case scope to a Concordance-style load file
 * keyed by production-set document numbers, then runs an external Relativity client process to
 * overlay that file into a workspace. startTriggered evaluates parameters on the calling thread
 * and hands the rest to a worker thread. That thread searches the scope, writes a settings JSON,
 * and calls exportItems once, or once per part when splitting is on. exportItems writes the header
 * and rows, launches the client, and parses its output on two reader threads. Rows the client
 * reports as failed are mapped back to items and can then be tagged.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.security.WinDPAPIEncyptor;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.apache.commons.io.FilenameUtils;

public class RelativityMetadataOverlayOperationImplementation extends RelativityMetadataOverlayOperation {
	/**
	 * The logger is keyed on the parent operation class, so log output is grouped under that name.
	 */
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityMetadataOverlayOperation.class);
	/**
	 * Concordance field separator written between every pair of columns in the header and data
	 * rows.
	 */
	private final transient String CONCORDANCE_SEPARATOR = "\u0014";
	/**
	 * Concordance quote character wrapped around each column value, the DOCID column included.
	 */
	private final transient String CONCORDANCE_QUOTES = "\u00FE";
	
	/**
	 * Relativity connection and import settings, filled from workflow parameters in startTriggered
	 * and passed as arguments to the client process in exportItems.
	 */
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;
	
	/**
	 * Output stream for the load file being written; writeHeader opens a new one for each part,
	 * and exportItems closes it before the client reads the file.
	 */
	private Writer writer;
	private List<MetadataItem> metadata;
	/**
	 * Total items matched by the scope; it stays 0 until the search finishes, which the progress
	 * methods read as still searching.
	 */
	private transient long itemsInScope;
	/**
	 * Running total of rows the client reports as loaded, summed across parts; readOutputStream
	 * only raises it.
	 */
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsSkippedDueToMissingDocId = new AtomicInteger();
	private transient AtomicInteger itemsWithMultipleDocIds = new AtomicInteger();
	private transient File settingsFile;
	private transient int exportPart;
	private transient double partStartPercentage;
	private transient double partSizePercentage;
	/**
	 * Items the client reported on error lines; a set, so an item with several failed rows is
	 * counted once.
	 */
	private transient Set<Item> failedItems;
	private transient Process relativityLoadProcess;
	private transient Set<String> rubyFieldNames;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;
	/**
	 * One entry per written data row, so an item with two document IDs appears twice; this keeps
	 * client line numbers aligned with items.
	 */
	private transient List<Item> loadFileRowItems;
	
	@Override
	public void startTriggered() throws Exception {
		//Evaluate parameters as necessary
		//Scope parameter
		scope = executionContext.evalParameters(scope, this);
		// A directory target gets loadfile.dat appended, and an existing file aborts the start so
		// earlier output is never overwritten.
		exportLocation = executionContext.evalParameters(exportLocation, this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
		
		File exportLocationFile = new File(exportLocation);
		if (exportLocationFile.isDirectory()) {
			exportLocation += "/loadfile.dat";
		}
		File exportFile = new File(exportLocation);
		if (exportFile.exists()) {
			throw new IOException("File " + exportFile.getAbsolutePath() + " already exists");
		}
		
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		
		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
		
		//Password is evaluated as a protected parameter
		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
			
		// The password is replaced by its DPAPI-encrypted form before it goes on the client
		// command line; if encryption throws an IOException, the evaluated value is kept.
		try {
			relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
		} catch (IOException e) {
			LOGGER.warn("Cannot encrypt password", e);
		}
		itemsLoadedMetadata = new AtomicInteger(0);
		itemsExportedMetadata = new AtomicInteger(0);
		
		String metadataProfileParameterName = "{metadata_profile}";
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
		// An unchanged placeholder means the parameter is not defined, so the configured profile
		// stays in effect; the overwrite mode below uses the same check.
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
		} else {
			addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.MetadataProfile", metadataProfile));
		}
		
		// A missing profile ends the operation in ERROR here, before any worker thread starts.
		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		if (mp == null) {
			exception = new Exception(iu.getFormattedString("RelativityMetadataOverlayOperation.Warning.CannotFindMetadataProfile", metadataProfile));
			executionState = ExecutionState.ERROR;
		} else {
			// All searching, exporting and loading runs on this thread so startTriggered returns
			// at once; failures are recorded in exception and executionState rather than thrown.
			startTriggerThread = new Thread(() -> {
				try {
					rubyFieldNames = new TreeSet<String>();
					// Names of Ruby-scripted fields are collected once and passed to every
					// metadata evaluation in writeItem.
					for (MetadataItem metadataItem : mp.getMetadata()) {
						if (MetadataItemUtils.isRubyScript(metadataItem)) {
							rubyFieldNames.add(metadataItem.getName());
							LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
						}
					}
					
					if (rubyFieldNames.size() > 0) {
						addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
					}
					
					List<Item> allItems = null;
					failedItems = new HashSet<Item>();
					partStartPercentage = 0.0;
					partSizePercentage = 1.0;
					allItems = executionContext.nuixCase.search(scope);
					itemsInScope = allItems.size();
					addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ScopeQuery", scope));
					addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.ScopeCount", itemsInScope));
					metadata = mp.getMetadata();
					
					// Overlay is the default; a defined relativity_overwrite_mode parameter
					// replaces it in the settings JSON.
					String overwriteMode = "Overlay";
					String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
					String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
					if (!relativityOverwriteMode.equals(relativityOverwriteModeParameterName)) {
						overwriteMode = relativityOverwriteMode;
						addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
					}
					
					settingsFile = FileUtils.createTempFile("AutomateRelativitySettings", ".json");
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()), StandardCharsets.UTF_8));
					String settings = "{\"OverwriteMode\":\"" + overwriteMode + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}";
					LOGGER.info("Relativity settings: " + settings);
					bufferedWriter.write(settings);
					bufferedWriter.close();
					
					// Splitting only applies when the scope is larger than the split size;
					// otherwise the whole scope goes into one load file.
					if (exportSplit && itemsInScope > exportSplitAt) {
						LOGGER.info("Overlaying in parts");
						int addedForExport = 0;
						exportPart = 0;
						// Each pass takes the next exportSplitAt items and then extends the part
						// while the following items share the last item's top-level GUID, so a
						// family is never split. Example: split size 100, 250 items, items 100 to
						// 102 in the same family as item 99, so part 1 covers 0 to 102 and the
						// next part starts at 103.
						while(addedForExport < allItems.size()) {
							if (stopRequested) {
								trackStopped();
								return;
							}
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException("Aborting");
							}
							List<Item> partProductionSetItems = new ArrayList<Item>();
							
							// partStartPercentage and partSizePercentage hold the fraction of the
							// scope before this part and the fraction this part covers.
							partStartPercentage = (double)addedForExport / (double)allItems.size();
							
							LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());
							exportPart++;
							int nextItemId = Math.min(addedForExport + exportSplitAt, allItems.size());
							partProductionSetItems.addAll(allItems.subList(addedForExport, nextItemId));
							
							LOGGER.info("Overlaying part from " + addedForExport + " to " + (nextItemId - 1));
							
							addedForExport = nextItemId;
							LOGGER.info("Added to overlay: " + addedForExport);
							String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size() - 1).getTopLevelItem().getGuid();
							LOGGER.info("Last TL Guid: " + lastTlGuid);
							while (allItems.size() > addedForExport) {
								Item nextItem = allItems.get(addedForExport);
								String nextTlGuid = nextItem.getTopLevelItem().getGuid();
								LOGGER.info("Next TL Guid: " + nextTlGuid);
								if (!lastTlGuid.equals(nextTlGuid)) {
									break;
								}
								partProductionSetItems.add(nextItem);
								addedForExport++;
								LOGGER.info("Adding to overlay, total: " + addedForExport + " of " + allItems.size());								
							}
							
							double trancheEndPercentage = (double)addedForExport / (double)allItems.size();
							partSizePercentage = trancheEndPercentage - partStartPercentage;
							
							LOGGER.info("Exporting part " + exportPart);
							String extension = FilenameUtils.getExtension(exportFile.getName());
							// The part number is inserted before the extension, so loadfile.dat
							// becomes loadfile_Part1.dat, loadfile_Part2.dat and so on.
							String partExportLocation = exportLocation.substring(0, exportLocation.length() - extension.length() - 1) +
									"_Part" + exportPart + "." + extension;
							exportItems(partExportLocation, partProductionSetItems);
						}
						LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());
					} else {
						exportItems(exportLocation, allItems);
					}
					
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Skipping deletion of temporary settings file " + settingsFile);
					}
					
					// Reached only after every exportItems call has returned, and each call joins
					// its reader threads first, so failedItems is complete here.
					if (failedItems.size() > 0) {
						addWarning(iu.getNumeralString("RelativityMetadataOverlayOperation.Warning.OverlayCouldNotBeFullyLoaded", failedItems.size()));
					}
					
					if (tagFailedItems && failedItems.size() > 0) {
						LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.addTag(failedItemTagName, failedItems);
						addExecutionLog(iu.getNumeralFormattedString("RelativityMetadataOverlayOperation.Log.TaggedFailedItems", failedItems.size(), failedItemTagName));
					}
					
					// Items in scope that still carry the failure tag from an earlier run but did
					// not fail this time have the tag removed.
					if (tagFailedItems && untagSuccessfulItems) {
						String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", scope);
						LOGGER.info("Searching: " + query);
						Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
						Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
						if (itemsToUntag.size() > 0) {
							LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
							BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
							bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
						}
					}
				} catch (InterruptedException interruptedException) {
					LOGGER.error("Aborting operation");
					stopLoad();
					exception = interruptedException;
					executionState = ExecutionState.ERROR;
				} catch (Throwable e) {
					LOGGER.error("Operation unchecked exception", e);
					String message = ExceptionUtils.getExceptionPrintableMessage(e);
					// The password is masked in the error message because it appears in the client
					// command line, which may show up in exception text.
					if (message != null && relativityPassword != null) {
						message = message.replace(relativityPassword, Parameter.MASKED_VALUE);
					}
					exception = new Exception(message);
					executionState = ExecutionState.ERROR;
					return;
				}
				// The folder of the export file is published as last_export_folder only on
				// success; the error paths return before this line.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", exportFile.getAbsoluteFile().getParentFile().getAbsolutePath())));
				trackFinished();
			});
			startTriggerThread.setName("Automate - Operation " + getOperationName());
			startTriggerThread.start();
		}
	}

	/**
	 * Parses client standard output for one load file. It updates progress, records failed items
	 * from error lines, raises warnings, and logs the transfer mode once. items must be the row
	 * list of the same load file.
	 */
	private void readOutputStream(BufferedReader standardInputReader, List<Item> items) throws IOException {
		// Captures the total from earlier parts, so the per-part progress count from the client is
		// added on top of it.
		int partItemsLoadedMetadata = itemsLoadedMetadata.get();
		String notMapped = "[NOT MAPPED";
		String ignoreNotMapped = "Source field [parent folder identifier]";
		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern loadfileRecordsCountPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;
		
		int lineNumber = 0;
		
		boolean enableVerboseLogging = Boolean.parseBoolean(System.getProperty("automate.relativity.verbose_logging"));
		
		String line;
		while ((line = standardInputReader.readLine()) != null) {
			
			// lineNumber counts only logged lines, so when verbose logging is off it stops at 1000
			// and the notice is printed once.
			if (enableVerboseLogging || lineNumber < 1000) {
				//Only the first 1000 lines are logged unless verbose logging is enabled
				LOGGER.info(line);
				lineNumber++;
				if (lineNumber == 1000 && !enableVerboseLogging) {
					LOGGER.info("Relativity verbose logging is disabled, to enable verbose logging use the command-line flag -Dautomate.relativity.verbose_logging=true");
				}
			}
			
			//Try to extract progress, store the *highest* value, last value is not necessarily highest value
			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					// Example: earlier parts loaded 500 and the line reads [Progress Info: 120,
					// giving 620 unless a higher value was already stored.
					itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), partItemsLoadedMetadata + Integer.parseInt(progressMatcher.group(1))));
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}
			
			//Keep track of items that failed to load into Relativity
			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find()) {
				try {
					// Reported line N is taken as row N - 1 of this part's load file. A value that
					// does not parse or is out of range is logged and ignored.
					int lineId = Integer.parseInt(errorMatcher.group(1));
					Item failedItem = items.get(lineId - 1);
					failedItems.add(failedItem);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}
			
			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
				addWarning(line);
			}
			
			if (!transferModePatternPrinted) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if (transferModeMatcher.find()) {
					addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}
			
			// Unmapped field lines become transient warnings, except those about the parent folder
			// identifier source field.
			if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
				addTransientWarning(line, false);
			}
		}
	}
	
	/**
	 * Every line the client writes to standard error becomes an operation warning.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while ((line = errorReader.readLine()) != null) {
			addWarning(line);
		}
	}

	/**
	 * Writes one load file for the given items, runs the client import on it, and waits until the
	 * process has exited and both of its output streams are drained.
	 */
	private void exportItems(String exportFileName, List<Item> items) throws IOException, InterruptedException, ParameterException {
		addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ExportLocation", exportFileName));
		
		writeHeader(exportFileName);
		
		// Each load file row records its item, so reported line numbers map back to items.
		loadFileRowItems = new ArrayList<Item>();
		for (Item item : items) {
			writeItem(item);
		}
		// The file is closed before the client starts, so all rows are flushed when the client
		// reads it.
		writer.close();
		// A local copy is captured because the reader thread's lambda needs an effectively final
		// reference to this part's rows.
		List<Item> rowItems = loadFileRowItems;
		
		if (itemsSkippedDueToMissingDocId.get() > 0) {
			addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.SkippedDueToMissingDocIDs", itemsSkippedDueToMissingDocId.get()));
		}
		
		if (itemsWithMultipleDocIds.get() > 0) {
			addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.DocumentsWithMultipleDocIDs", itemsWithMultipleDocIds.get()));
		}
		
		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
		
		ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;
		String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}", this);
		// An unparsable method is logged and the default is kept; only the OIDC authorization code
		// method changes the arguments, by sending none as the username.
		try {
			authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);
			if (authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
				relativityUsername ="none";
			}
		} catch (Exception e) {
			LOGGER.error("Failed to parse authentication method with value " + authenticationMethodString + " for relativity", e);
		}
		
		// Positional arguments for the client import command; the password and paths are wrapped
		// in double quotes, and an empty mapping location is sent as none.
		String [] relativityClientCommandArray = {
				RelativityUtils.getRelativityClientPath(relativityClientVersion),
				"import",
				relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint,
				relativityUsername,
				'"' + relativityPassword + '"',
				'"' + (relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none") + '"',
				'"' + settingsFile.getAbsolutePath() + '"',
				'"' + exportFileName + '"',
				relativityWorkspaceId,
				"0",
				relativityImportThreads,
				relativityImportThreadTimeout,
				relativityImportThreadRetries,
				relativityPatchInvalidEntries
		};
		String commandLine = String.join(" ", (CharSequence[]) relativityClientCommandArray);
		// The password is masked in the logged command line only; the real value is passed to the
		// process.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
		
		//Start the Relativity client process
		relativityLoadProcess = Runtime.getRuntime().exec(relativityClientCommandArray);
		
		//Used to read standard output from the process
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		
		//Used to read standard error from the process
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));
		
		// Output and error are drained on separate threads so that neither pipe can fill up and
		// block the client process.
		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader, rowItems);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard output stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardOutputThread.setName("Automate Relativity Standard Output Thread");
		readStandardOutputThread.start();
		
		readStandardErrorThread = new Thread(() -> {
			try {
				readErrorStream(errorReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard error stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardErrorThread.setName("Automate Relativity Standard Error Thread");
		readStandardErrorThread.start();
		
		// The reader threads are joined after the process exits, so every progress and error line
		// has been handled before failedItems is used.
		int returnCode = relativityLoadProcess.waitFor();
		readStandardOutputThread.join();
		readStandardErrorThread.join();

		if (returnCode != 0) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
		}
	}

	/**
	 * Creates the parent folder if needed, opens writer on the file, and writes the header row:
	 * DOCID, then each profile field's localised name, each quoted and separated.
	 */
	void writeHeader(String exportFileName) throws IOException {
		File exportFile = new File(exportFileName);
		File exportFolder = exportFile.getParentFile();
		if (!exportFolder.exists()) {
			LOGGER.info("Creating folder " + exportFolder.getAbsolutePath());
			exportFolder.mkdirs();
		}
		writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(exportFileName)), StandardCharsets.UTF_8);
		StringBuilder header = new StringBuilder();
		header.append(CONCORDANCE_QUOTES);
		header.append("DOCID");
		header.append(CONCORDANCE_QUOTES);
		for (MetadataItem metadataItem : metadata) {
			// The header already holds DOCID at this point, so a separator is written before every
			// field name.
			if (header.length() > 0) {
				header.append(CONCORDANCE_SEPARATOR);
			}
			header.append(CONCORDANCE_QUOTES);
			header.append(metadataItem.getLocalisedName());
			header.append(CONCORDANCE_QUOTES);
		}
		header.append("\r\n"); //New line
		writer.write(header.toString());
	}
	
	/**
	 * Writes one row per distinct production-set document number of the item, with the same field
	 * values on each row. Items without any document number are counted and skipped, and the
	 * exported counter rises once per item, not once per row.
	 */
	void writeItem(Item item) throws IOException {
		Set<String> documentIds = new HashSet<String>();
		for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
			documentIds.add(productionSetItem.getDocumentNumber().toString());
		}
		
		if (documentIds.size() == 0) {
			//There are no document IDs, this document could not have been loaded into Relativity!
			itemsSkippedDueToMissingDocId.incrementAndGet();
			return;
		}
		
		if (documentIds.size() > 1) {
			itemsWithMultipleDocIds.incrementAndGet();
		}
		
		for (String documentId : documentIds) {
			StringBuilder itemMetadataRepresentation = new StringBuilder();
			itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
			itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(documentId));
			itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
			
			// This flag is never set to true, so a separator is written before every field; that
			// places one after the DOCID column.
			boolean firstItem = false;
			for (MetadataItem metadataItem : metadata) {
				String metadataItemRepresentation = null;
				try {
					metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
				} catch (Exception e) {
					// An evaluation failure does not stop the export; the exception message is
					// written as the field value.
					metadataItemRepresentation = e.getMessage();
				}
				if (firstItem) {
					firstItem = false;
				} else {
					itemMetadataRepresentation.append(CONCORDANCE_SEPARATOR);
				}
				itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
				itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(metadataItemRepresentation));
				itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
			}
			itemMetadataRepresentation.append("\r\n"); //New line
			
			// The row write and its entry in loadFileRowItems are done together under the writer's
			// lock, so row order and item order stay the same.
			synchronized (writer) {
				writer.write(itemMetadataRepresentation.toString());
				if (loadFileRowItems != null) {
					loadFileRowItems.add(item);
				}
			}
		}
		itemsExportedMetadata.incrementAndGet();
	}

	@Override
	public void resumeTriggered() {}
	@Override
	public void pauseTriggered() {}
	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Automate - Operation " + getOperationName() + " Stop request");
		thread.start();
	}
	@Override
	public void updateState() {}
	
	/**
	 * Forcibly ends the client process and calls trackStopped once it is no longer alive; it does
	 * nothing if no process has started.
	 */
	private void stopLoad() {
		if (relativityLoadProcess != null) {
			LOGGER.info("Attempting to destroy Relativity load process");
			try {
				relativityLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy Relativity load process", e);
			}
			if (!relativityLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}
	
	@Override
	protected double getPercentageComplete() {
		if (itemsInScope == 0) {
			return 0.0001;
		}
		double result =
				(((double)itemsLoadedMetadata.get() * 0.5) +
				((double)itemsExportedMetadata.get() * 0.5))
				/ (double)itemsInScope;
		return result;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = -1.0d;
		
		percentageComplete = getNormalizedPercentageComplete();
		
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete*100);
		}
		
		if (result.length() > 0) {
			result += " / ";
		}
		
		if (itemsInScope == 0) {
			result += "Searching for items";
		} else if (itemsLoadedMetadata != null) {
			result += iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.ExportedItems", itemsExportedMetadata.get());
			result += iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.LoadingItems", itemsLoadedMetadata.get());
		}
		
		return result;
	}
}
