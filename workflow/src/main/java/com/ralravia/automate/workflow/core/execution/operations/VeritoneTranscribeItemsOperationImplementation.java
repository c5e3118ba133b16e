/*
 * Runs one workflow step that transcribes the audio of Nuix case items through Veritone and stores
 * the text on each item. startTriggered drives the run in order: it resolves parameters and the
 * engine, searches the scope, tags the items with a temporary tag, exports their natives to a job
 * directory, runs one Veritone job per item on a thread pool, then tags failed items. Worker
 * threads share the concurrent transcribedItems and failedItems sets, the processedItems counter
 * and the job files directory. The export job also feeds progress, pause warnings and stop
 * handling through updateState, getPercentageComplete and stopTriggered, and cleanUp removes the
 * temporary tag afterwards.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneEngine;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranscriptionEngine;
import com.ralravia.automate.utils.models.internal.veritone.output.JobOutput;
import com.ralravia.automate.utils.models.internal.veritone.output.TranscriptionJobOutputContents;
import com.ralravia.automate.utils.models.internal.veritone.payload.FfmpegPayload;
import com.ralravia.automate.utils.models.internal.veritone.payload.WebStreamPayload;
import com.ralravia.automate.utils.models.internal.veritone.request.CreateJobRequest;
import com.ralravia.automate.utils.models.internal.veritone.response.CreateJobResponse;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.veritone.ItemVeritoneJob;
import com.ralravia.automate.workflow.core.execution.options.veritone.TranscriptionTextFormat;
import com.ralravia.automate.workflow.core.execution.options.veritone.VeritoneJobSaveAs;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;
import com.ralravia.automate.workflow.core.utils.veritone.VeritoneOperationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemEventInfo;
import nuix.LicenceException;

/**
 * Stage ids run 0, 0.1, 0.4 and 0.9 inside a stage count of 1, and the progress and printing
 * methods compare stageId against 0.1 and 0.4 to choose their data source.
 */
public class VeritoneTranscribeItemsOperationImplementation extends VeritoneTranscribeOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(VeritoneTranslateItemsOperation.class);
	/**
	 * Matches text whose final character is a punctuation mark; the timestamped formatter uses it
	 * to decide whether a pause may open a new timeframe.
	 */
	private final static Pattern endsWithPunctutationPattern = Pattern.compile(".*\\p{Punct}");

	public String scope;
	public String targetLanguage;
	public TranscriptionTextFormat resultFormat;
	public VeritoneJobSaveAs saveResultAs;
	public boolean replaceText;
	public String customMetadataName;
	public boolean tagFailedItems;
	public String failedItemTagName;
	public boolean untagSuccessfulItems;

	/**
	 * Taken from the batch exporter's worker settings during export and reported only when broker
	 * workers are configured.
	 */
	private transient Integer workerMemory = null;
	private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

	/**
	 * Random per-run tag put on every scope item, so later queries can be limited to this run's
	 * items; cleanUp removes and deletes it.
	 */
	private transient String tempTag;
	private transient String textSeparator;
	/**
	 * Concurrent sets because transcription pool threads and export item events add to them at the
	 * same time.
	 */
	private transient Set<Item> transcribedItems;
	private transient Set<Item> failedItems;
	/**
	 * Largest gap in milliseconds between one transcription series ending and the next starting
	 * that still keeps both on one timestamped line.
	 */
	private transient Long timestampedWordsGroupingMs;
	/**
	 * Maps each export stage name to its position 0 to 7, which getPercentageComplete turns into a
	 * fraction of the export stage.
	 */
	private transient Map<String, Integer> stageNameToId;
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Remembers whether the paused warning is showing, so each pause and each resume is reported
	 * once.
	 */
	private transient boolean isPaused;

	/**
	 * Runs the whole operation on the start thread; any early return, such as an empty scope or a
	 * stop request, skips the later stages, and the job files directory is always removed once the
	 * export has been attempted.
	 */
	@Override
	public void startTriggered() {
		runStartTriggeredThread(() -> {
			try {
				timestampedWordsGroupingMs = executionContext.evalLongParameter("{veritone_transcription_words_grouping_ms}", this);
			} catch(ParameterException e) {
				LOGGER.error(e);
			}
			// A missing or failing parameter falls back to 500 ms of allowed silence between
			// grouped series.
			if(timestampedWordsGroupingMs == null) {
				timestampedWordsGroupingMs = 500L;
			}

			// Keep ordering items from zero to 1
			stageCount = 1D;

			// Preparing items
			stageId = 0D;
			// initialize must run before veritoneService and targetLanguage are used below.
			stageName = iu.getString("VeritoneTranscribeItemsOperation.Stage.PreparingItems");

			transcribedItems = ConcurrentHashMap.newKeySet();
			failedItems = ConcurrentHashMap.newKeySet();
			initialize();
			targetLanguage = executionContext.evalParameters(targetLanguage, this);

			addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TargetLanguage", targetLanguage));

			// Engines are matched by key without regard to case; with no engine list or no match
			// the operation fails before any item is touched.
			String transcriptionEngineKey = VeritoneEngine.getKey(targetLanguage);
			VeritoneTranscriptionEngine transcriptionEngine = null;
			if(veritoneService.getTranscriptionEngines() != null) {
				for(VeritoneTranscriptionEngine engine : veritoneService.getTranscriptionEngines()) {
					if(engine.getKey().equalsIgnoreCase(transcriptionEngineKey)) {
						transcriptionEngine = engine;
						break;
					}
				}
			}
			if(transcriptionEngine == null) {
				throw new VeritoneOperationException(iu.getFormattedString("VeritoneTranscribeItemsOperation.Error.CouldNotFindTranscriptionEngineForLanguage", targetLanguage));
			}

			addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TranscriptionEngine", transcriptionEngine.getName(), transcriptionEngine.getId()));
			addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TranscriptionResultFormat", resultFormat.toLocalizedString()));
			addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TranscriptionSaveResultAs", saveResultAs.toLocalizedString()));

			try {
				textSeparator = executionContext.evalParametersIfSet("{veritone_transcription_append_separator}", this);
			} catch(ParameterException e) {}
			// A null result, either unset or a failed evaluation, falls back to a line holding
			// three dashes; combined with the newlines added around it, appended results are set
			// off by "---" on its own line between blank lines.
			if(textSeparator == null) {
				textSeparator = "\n---\n";
			} else {
				addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TranscriptionTextCustomAppendSeparator", textSeparator));
			}

			// Only the chosen storage target has its settings resolved, so customMetadataName
			// stays unevaluated when results go to item text.
			switch(saveResultAs) {
				case ITEM_TEXT:
					addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.TextModifications", replaceText ? "Overwrite" : "Append text"));
					break;
				case CUSTOM_METADATA:
					customMetadataName = executionContext.evalParameters(customMetadataName, this);
					addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.CustomMetadataName", customMetadataName));
					break;
			}

			scope = executionContext.evalParameters(scope, this);
			LOGGER.info("Searching Nuix case with scope query: " + scope);
			addExecutionLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.Log.ScopeQuery", scope));
			Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
			addExecutionLog(iu.getNumeralString("VeritoneTranscribeItemsOperation.Log.ScopeCount", scopeItems.size()));
			// With no scope items nothing is tagged, so tempTag stays null and cleanUpTempTag
			// returns at once.
			if(scopeItems.isEmpty()) {
				addWarning(iu.getString("VeritoneTranscribeItemsOperation.Warning.EmptyScopeItems"));
				return;
			}

			// Tagging happens before export so that untagItems can later find this run's items by
			// tag query even after they leave the scopeItems set.
			tempTag = "Automate|System|Run|Veritone|" + UUID.randomUUID();
			LOGGER.info("Tagging " + scopeItems.size() + " items with tag " + tempTag);
			executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, scopeItems);

			if(stopRequested) {
				return;
			}

			try {
				// Exporting item binaries
				stageId = 0D + 0.1D;
				// The job files directory is the export target and also the source of the download
				// URLs sent to Veritone, so it must exist before export.
				stageName = iu.getString("VeritoneTranscribeItemsOperation.Stage.ExportingItemBinaries");
				stageItems = scopeItems.size();
				processedItems = new AtomicLong();

				jobId = executionContext.getEngine().getJobId();
				jobFilesDirectory = executionContext.getJobFilesDirectory(jobId);
				LOGGER.info("Creating job " + jobId + " files directory " + jobFilesDirectory.toAbsolutePath());
				Files.createDirectories(jobFilesDirectory);

				exportItemBinaries(jobFilesDirectory.toAbsolutePath().toString(), scopeItems);
				// itemProcessed has added items whose export failed to failedItems, so only
				// exported items go on to transcription.
				scopeItems.removeAll(failedItems);
				if(stopRequested) {
					return;
				}

				// Processing items in parallel
				stageId = 0D + 0.4D;
				stageName = iu.getString("VeritoneTranscribeItemsOperation.Stage.RunningVeritoneTranscriptions");
				stageItems = scopeItems.size();
				processedItems = new AtomicLong();

				// Read once outside the tasks so every task uses the same engine id.
				String transcriptionEngineId = transcriptionEngine.getId();
				// Carries an exception out of the write-access lambda so it can be rethrown after
				// write access has ended.
				AtomicReference<Exception> exception = new AtomicReference<>();
				executionContext.nuixCase.withWriteAccess(() -> {
					LOGGER.info("Starting veritone transcription jobs, with " + veritoneService.getParallelJobSubmissions() + " in parallel");
					// Pool size equals the configured number of parallel job submissions, so at
					// most that many items are transcribed at once.
					ThreadPoolExecutor transcriptionRequestThreadPool = ThreadPoolUtils.createTimeoutThreadPool("VeritoneJobThreadPool", veritoneService.getParallelJobSubmissions());
					List<Future<?>> translationTaskFutures = new ArrayList<>();
					try {
						for(Item item : scopeItems) {
							if(stopRequested) {
								break;
							}
							// Each task owns one item: success records the item, counts it and
							// clears any stored error from an earlier run; failure records the
							// item and writes the error message into its Veritone error metadata.
							Future<?> taskFuture = transcriptionRequestThreadPool.submit(() -> {
								ItemTranscriptionJob transcriptionJob = new ItemTranscriptionJob(item);
								transcriptionJob.setEngineId(transcriptionEngineId);
								try {
									transcribeItem(transcriptionJob);
									transcribedItems.add(item);
									// processedItems counts successful items only, so failed items
									// do not advance the progress count.
									processedItems.incrementAndGet();
									clearItemVeritoneMetadata(item, "System|Error");
								} catch(Exception e) {
									LOGGER.error("Error running veritone job " + transcriptionJob.getJobId() + " for item " + item.getGuid(), e);
									failedItems.add(item);
									addOperationRunningLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.RunningLog.ErrorRunningVeritoneTranscription",
											transcriptionJob.getJobId(), item.getGuid(), ExceptionUtils.getExceptionPrintableMessage(e)));
									setItemVeritoneMetadata(item, "System|Error", iu.getFormattedString("VeritoneTranscribeItemsOperation.ErrorRunningItemTranscription",
											ExceptionUtils.getExceptionPrintableMessage(e)));
								}
							});
							translationTaskFutures.add(taskFuture);
						}
						// Polls every operationPollingDelay seconds and drops finished futures
						// until none remain or a stop is requested.
						while(!translationTaskFutures.isEmpty()) {
							if(stopRequested) {
								break;
							}
							Thread.sleep(operationPollingDelay * 1000L);
							translationTaskFutures.removeIf(Future::isDone);
						}
					} catch(Exception e) {
						exception.set(e);
					} finally {
						// shutdownNow interrupts tasks still running, for example after a stop,
						// and the wait gives them up to 60 seconds to finish their cleanup.
						try {
							transcriptionRequestThreadPool.shutdownNow();
							transcriptionRequestThreadPool.awaitTermination(60, TimeUnit.SECONDS);
						} catch(Exception e) {
							LOGGER.error("Error shutting down Veritone jobs threadPool", e);
						}
					}
				});
				if(stopRequested) {
					return;
				}
				// Checked after the stop check, so a stopped run returns quietly even if the pool
				// loop failed.
				if(exception.get() != null) {
					throw exception.get();
				}
			} finally{
				// Removes every exported file whether transcription succeeded, failed or was
				// stopped.
				if(jobId != null && jobFilesDirectory != null) {
					LOGGER.info("Clearing job " + jobId + " files directory " + jobFilesDirectory);
					try {
						FileUtils.deleteRecursively(jobFilesDirectory);
					} catch(IOException e) {
						LOGGER.error("Error deleting jobFilesDirectory " + jobFilesDirectory, e);
					}
				}
			}

			addExecutionLog(iu.getNumeralFormattedString("VeritoneTranscribeItemsOperation.Log.TranscribedItems", transcribedItems.size()));
			if(!failedItems.isEmpty()) {
				addWarning(iu.getNumeralString("VeritoneTranscribeItemsOperation.Warning.FailedItems", failedItems.size()));
			}
			if(stopRequested) {
				return;
			}

			// Tagging
			stageId = 0D + 0.9D;
			// Failed items are tagged only when tagFailedItems is set, and untagSuccessfulItems
			// has effect only together with it.
			stageName = iu.getString("VeritoneTranscribeItemsOperation.Stage.TaggingItems");
			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			if(tagFailedItems) {
				if(!failedItems.isEmpty()) {
					tagItems(bulkAnnotater, failedItems, failedItemTagName);
				}
				// Runs even with no failures, removing the failed tag from this run's items that
				// carry it from an earlier run but did not fail now.
				if(untagSuccessfulItems) {
					untagItems(bulkAnnotater, failedItems, failedItemTagName, tempTag);
				}
			}
		});
	}

	/**
	 * Creates a Veritone job for one exported item, waits for it, formats the outputs and stores
	 * them on the item; any failure propagates to the pool task, which records the item as failed.
	 */
	private void transcribeItem(ItemTranscriptionJob transcriptionJob) throws Exception {
		Item item = transcriptionJob.getItem();
		try {
			CreateJobResponse createJobResponse = createVeritoneJob(transcriptionJob);
			// Only the first internal job id is used, since the request holds a single job.
			String veritoneJobId = createJobResponse.getInternalJobIds().get(0);
			transcriptionJob.setJobId(veritoneJobId);

			veritoneRestClient.waitForJob(transcriptionJob, operationPollingDelay);
			String transcriptionResult = "";
			String runningLogKey = "";
			List<JobOutput> jobOutputs = veritoneRestClient.getJobOutputs(veritoneJobId);
			// With no outputs the result stays empty and is still stored, replacing or appending
			// an empty text; the formatters therefore never see an empty list.
			if(!jobOutputs.isEmpty()) {
				switch(resultFormat) {
					case RAW:
						transcriptionResult = formatRawOutput(jobOutputs);
						break;
					case TEXT:
						transcriptionResult = formatTextOutput(jobOutputs);
						break;
					case TIME_STAMPED:
						transcriptionResult = formatTimestampedOutput(jobOutputs);
						break;
				}
			}

			// Store the result based on target
			switch(saveResultAs) {
				case ITEM_TEXT:
					String resultingItemText;
					// Example of appending with the default separator: text "abc" and result "hi"
					// give "abc", a blank line, "---", a blank line, then "hi".
					if(replaceText) {
						resultingItemText = transcriptionResult;
						runningLogKey = "TranscribedResultReplacedText";
					} else {
						String itemText = item.getTextObject().toString();
						resultingItemText = itemText + "\n" + textSeparator + "\n" + transcriptionResult;
						runningLogKey = "TranscribedResultAppendedText";
					}
					item.modify(itemModifier -> {
						itemModifier.replaceText(resultingItemText);
					});
					break;
				case CUSTOM_METADATA:
					item.getCustomMetadata().put(customMetadataName, transcriptionResult);
					runningLogKey = "TranscribedResultAddedAsCustomMetadata";
					break;
			}

			addOperationRunningLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.RunningLog." + runningLogKey, item.getGuid()));
		} finally {
			veritoneRestClient.cancelJobIfRunning(transcriptionJob);

			// The item's exported file is removed once the item is done, whether it succeeded or
			// failed. Its three-character GUID prefix directory may hold other items' files, so it
			// is left for the job files directory cleanup.
			Path itemExportFilePath = jobFilesDirectory.resolve(transcriptionJob.getFileName());
			Files.deleteIfExists(itemExportFilePath);
		}
	}

	/**
	 * Returns each output's contents unchanged, joined by the separator on its own lines; a single
	 * output comes back as is.
	 */
	private String formatRawOutput(List<JobOutput> jobOutputs) {
		StringBuilder output = new StringBuilder();
		for(JobOutput jobOutput : jobOutputs) {
			if(output.length() > 0) {
				output.append("\n").append(textSeparator).append("\n");
			}
			output.append(jobOutput.getContents());
		}
		return output.toString();
	}

	/**
	 * Joins the words of every series using the language's word delimiter from the vendor data,
	 * giving plain text without timings; outputs are joined by the separator.
	 */
	private String formatTextOutput(List<JobOutput> jobOutputs) {
		StringBuilder output = new StringBuilder();
		for(JobOutput jobOutput : jobOutputs) {
			if(output.length() > 0) {
				output.append("\n").append(textSeparator).append("\n");
			}
			TranscriptionJobOutputContents outputContents = SerializationUtils.fromJson(jobOutput.getContents(), TranscriptionJobOutputContents.class);
			String wordDelimiter = outputContents.getVendor().getLanguageWordDelimiter();
			for(TranscriptionJobOutputContents.Transcription transcription : outputContents.getSeries()) {
				String combinedWords = transcription.getWords().stream()
						.map(TranscriptionJobOutputContents.TranscribedWord::getWord)
						.collect(Collectors.joining(wordDelimiter));
				// Words that attach to the previous word, such as punctuation, get no delimiter;
				// since the separator already made the builder non-empty, a later output's first
				// series is also preceded by the delimiter unless it attaches.
				if(output.length() > 0) {
					TranscriptionJobOutputContents.WordSettings wordSettings = transcription.getVendor();
					if(wordSettings == null || wordSettings.getAttachesTo() != TranscriptionJobOutputContents.WordAttachesTo.PREVIOUS) {
						output.append(wordDelimiter);
					}
				}
				output.append(combinedWords);
			}
		}
		return output.toString();
	}

	/**
	 * Builds lines that each start with a timestamp and hold the series spoken close together;
	 * outputs are joined by the separator, and every piece is joined with newlines.
	 */
	private String formatTimestampedOutput(List<JobOutput> jobOutputs) {
		List<String> outputs = new ArrayList<>();

		SimpleDateFormat timestampDateFormat = getTimestampDateFormat(jobOutputs);

		for(JobOutput jobOutput : jobOutputs) {
			if(!outputs.isEmpty()) {
				outputs.add("\n" + textSeparator + "\n");
			}
			TranscriptionJobOutputContents outputContents = SerializationUtils.fromJson(jobOutput.getContents(), TranscriptionJobOutputContents.class);
			String wordDelimiter = outputContents.getVendor().getLanguageWordDelimiter();
			StringBuilder timeframeBuilder = new StringBuilder();
			String lastAppend = null;
			Long prevStopMs = null;
			for(TranscriptionJobOutputContents.Transcription transcription : outputContents.getSeries()) {
				Long currentStartMs = transcription.getStartTimeMs();
				// Example with the default 500 ms: a series starting at 1900 ms after one that
				// stopped at 1200 ms leaves a 700 ms gap, so a new timestamped line begins; a 300
				// ms gap would continue the line.
				boolean startNewTimeframe = prevStopMs == null || currentStartMs - prevStopMs > timestampedWordsGroupingMs;
				// Text ending in punctuation other than a period, such as a comma or question
				// mark, keeps the line going despite a long gap; a period or no punctuation lets
				// the new line start.
				if(startNewTimeframe && lastAppend != null && !lastAppend.endsWith(".") && endsWithPunctutationPattern.matcher(lastAppend).matches()) {
					// Keep adding words without new timestamp if there is an incomplete sentence
					startNewTimeframe = false;
				}
				if(startNewTimeframe) {
					if(timeframeBuilder.length() > 0) {
						outputs.add(timeframeBuilder.toString());
					}
					timeframeBuilder.setLength(0);
					// The formatter renders milliseconds from zero in UTC, so 83450 ms prints as
					// [01:23.450] in the short format.
					timeframeBuilder.append(timestampDateFormat.format(currentStartMs));
					timeframeBuilder.append(" ");
				}
				String combinedWords = transcription.getWords().stream()
						.map(TranscriptionJobOutputContents.TranscribedWord::getWord)
						.collect(Collectors.joining(wordDelimiter));
				// The builder is never empty here because a timestamp was written at the first
				// series, so every series, including the first, gets a delimiter unless it
				// attaches to the previous word.
				if(timeframeBuilder.length() > 0) {
					TranscriptionJobOutputContents.WordSettings wordSettings = transcription.getVendor();
					if(wordSettings == null || wordSettings.getAttachesTo() != TranscriptionJobOutputContents.WordAttachesTo.PREVIOUS) {
						timeframeBuilder.append(wordDelimiter);
					}
				}
				timeframeBuilder.append(combinedWords);
				lastAppend = combinedWords;
				prevStopMs = transcription.getStopTimeMs();
			}
			if(timeframeBuilder.length() > 0) {
				outputs.add(timeframeBuilder.toString());
			}
		}
		// Each line and each separator entry is its own list element, so separators end up with
		// blank lines around them.
		return String.join("\n", outputs);
	}

	/**
	 * Picks a timestamp pattern from the stop time of the last series in the last output; the
	 * caller guarantees at least one output.
	 */
	private SimpleDateFormat getTimestampDateFormat(List<JobOutput> jobOutputs) {
		SimpleDateFormat timestampDateFormat = null;
		JobOutput lastOutput = jobOutputs.get(jobOutputs.size() - 1);
		TranscriptionJobOutputContents lastContents = SerializationUtils.fromJson(lastOutput.getContents(), TranscriptionJobOutputContents.class);
		if(lastContents != null && lastContents.getSeries() != null) {
			TranscriptionJobOutputContents.Transcription lastSeries = lastContents.getSeries().get(lastContents.getSeries().size() - 1);
			// A stop time under one hour, 3,600,000 ms, gives minute and second stamps; later
			// times, or missing series, use the pattern with hours.
			if(lastSeries != null && lastSeries.getStopTimeMs() < 3600_000L) {
				timestampDateFormat = new SimpleDateFormat("[mm:ss.SSS]");
			}
		}
		if(timestampDateFormat == null) {
			timestampDateFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");
		}
		// UTC keeps the local time-zone offset out of the rendered offsets.
		timestampDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return timestampDateFormat;
	}

	/**
	 * Builds a four-task job from the REST client's transcription template and submits it; being
	 * synchronized, only one pool thread builds and submits a job at a time on this instance.
	 */
	private synchronized CreateJobResponse createVeritoneJob(ItemTranscriptionJob transcriptionJob) throws IOException {
		Item item = transcriptionJob.getItem();
		String engineId = transcriptionJob.getEngineId();
		String exportedItemFileName = transcriptionJob.getFileName();

		CreateJobRequest jobRequest = new CreateJobRequest();

		// The template's tasks are used by position: 0 streams the file, 1 runs ffmpeg, 2
		// transcribes and 3 takes the engine from getOwEngine, so the template must hold these
		// four in this order.
		CreateJobRequest.CreateJobDetail job = veritoneRestClient.buildTranscriptionJobDetail();
		jobRequest.setJobs(Collections.singletonList(job));

		WebStreamPayload webStreamPayload = new WebStreamPayload();
		webStreamPayload.setChunkSize(1_000_000);
		// The URL points at the exported file by job id and the relative name from getFileName, so
		// Veritone fetches it from the job files directory.
		webStreamPayload.setUrl(veritoneRestClient.createFileDownloadUrl(jobId, exportedItemFileName));
		CreateJobRequest.CreateTaskDetail webStreamTask = job.getTasks().get(0);
		webStreamTask.setTaskPayloadJSON(SerializationUtils.toJson(webStreamPayload));

		FfmpegPayload ffmpegPayload = new FfmpegPayload();
		ffmpegPayload.setFfmpegTemplate(FfmpegPayload.FfmpegTemplate.AUDIO);
		FfmpegPayload.CustomFfmpegProperties customFfmpegProperties = new FfmpegPayload.CustomFfmpegProperties();
		// The audio ffmpeg template with 300-second chunks splits media into five-minute pieces
		// for transcription.
		customFfmpegProperties.setChunkSizeInSeconds(300);
		ffmpegPayload.setCustomFFMPEGProperties(customFfmpegProperties);
		CreateJobRequest.CreateTaskDetail ffmpegTask = job.getTasks().get(1);
		ffmpegTask.setTaskPayloadJSON(SerializationUtils.toJson(ffmpegPayload));

		CreateJobRequest.CreateTaskDetail transcriptionTask = job.getTasks().get(2);
		transcriptionTask.setEngineId(engineId);

		CreateJobRequest.CreateTaskDetail owTask = job.getTasks().get(3);
		owTask.setEngineId(veritoneService.getOwEngine().getId());

		CreateJobResponse createJobResponse = veritoneRestClient.createJobs(jobRequest);
		String veritoneJobId = createJobResponse.getInternalJobIds().get(0);
		LOGGER.info("Created Veritone job " + veritoneJobId + " for item " + item.getGuid());
		addOperationRunningLog(iu.getFormattedString("VeritoneTranscribeItemsOperation.RunningLog.StartedVeritoneJobForItem",
				veritoneJobId, item.getGuid()));
		return createJobResponse;
	}

	/**
	 * Exports the native files of the given items into exportFolder with GUID naming and blocks
	 * until the export job completes; items whose export fails reach failedItems through
	 * itemProcessed.
	 */
	private void exportItemBinaries(String exportFolder, Collection<Item> items) throws Exception {
		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		Map<String, Object> productOptions = new HashMap<>();
		// GUID naming lets each transcription job find its file by item GUID and corrected
		// extension, the layout ItemTranscriptionJob.getFileName expects.
		productOptions.put("naming", "guid");
		batchExporter.addProduct("native", productOptions);

		Map<String, Object> numberingOptions = new HashMap<>();
		numberingOptions.put("createProductionSet", false);
		batchExporter.setNumberingOptions(numberingOptions);

		List<String> stageNames = new ArrayList<>();
		stageNames.add("work_queue");
		stageNames.add("native");
		stageNames.add("stored_email_fixup");
		stageNames.add("numbering");
		stageNames.add("binary_store");
		stageNames.add("file_naming");
		stageNames.add("set_file_times");
		stageNames.add("digest");

		// Ids follow list order, so work_queue is 0 and digest is 7, giving getPercentageComplete
		// eight stages.
		stageNameToId = new HashMap<>();
		int id = 0;
		for(String stageName : stageNames) {
			stageNameToId.put(stageName, id);
			id++;
		}

		ConfigurationParser configurationParser = new ConfigurationParser();
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
		NuixWorkerUtils.setWorkerSettings(executionContext, this, batchExporter, true);
		// Read after worker settings are applied, so it reflects the worker memory actually
		// configured on the exporter.
		workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(batchExporter);

		// Setting exportProcessingJob here lets updateState, stopTriggered and
		// getPercentageComplete track the export while this thread waits below.
		exportProcessingJob = batchExporter.exportItemsAsync(new ArrayList<>(items));
		if(exportProcessingJob == null) {
			throw new VeritoneOperationException(iu.getString("VeritoneTranscribeItemsOperation.Error.UnexpectedNullExportProcessingJob"));
		}

		String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
		LOGGER.info("Job Guid: " + processingJobGuid);

		// Remote workers are added after the job starts, since they attach to the running export
		// job.
		NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);

		NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

		// Failure to read the failed count only logs a warning and does not fail the operation.
		try {
			long failedExportItemCount = exportProcessingJob.getFailedItemCount();
			if(failedExportItemCount > 0) {
				addExecutionLog(iu.getNumeralFormattedString("VeritoneTranscribeItemsOperation.Warning.FailedExportItems", failedExportItemCount));
			}
		} catch(Exception e) {
			LOGGER.warn("Cannot get job failed items", e);
		}
	}

	/**
	 * Adds the tag to every given item in one bulk call and logs the count.
	 */
	private void tagItems(BulkAnnotater bulkAnnotater, Set<Item> items, String tagName) throws IOException {
		LOGGER.info("Tagging " + items.size() + " items with tag " + tagName);
		bulkAnnotater.addTag(tagName, items);
		addExecutionLog(iu.getNumeralFormattedString("Operation.Log.TaggedItems", items.size(), tagName));
	}

	/**
	 * Removes tagName from items that carry both tagName and the run's temporary tag, except those
	 * in itemsToKeep, so items outside this run's scope keep their tag.
	 */
	private void untagItems(BulkAnnotater bulkAnnotater, Set<Item> itemsToKeep, String tagName, String tempTag) throws IOException {
		String scopeItemsWithTagQuery = NuixUtils.addAndQuery("tag:\"" + tagName + "\"", "tag:\"" + tempTag + "\"");
		LOGGER.info("Searching for items with query: " + scopeItemsWithTagQuery);
		Set<Item> scopeItemsWithTag = executionContext.nuixCase.searchUnsorted(scopeItemsWithTagQuery);

		Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(scopeItemsWithTag, itemsToKeep);
		if(!itemsToUntag.isEmpty()) {
			LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + tagName);
			bulkAnnotater.removeTag(tagName, itemsToUntag);
			addExecutionLog(iu.getNumeralFormattedString("Operation.Log.UntaggedItems", itemsToUntag.size(), tagName));
		}
	}

	/**
	 * Removes the run's temporary tag from all items and deletes it from the case; an IO failure
	 * becomes an operation warning rather than an error.
	 */
	private void cleanUpTempTag(String tempTag) {
		if(tempTag == null || tempTag.isEmpty()) {
			return;
		}
		try {
			LOGGER.info("Searching for tag:" + tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");
			if(!taggedItems.isEmpty()) {
				LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}
			LOGGER.info("Deleting tag" + tempTag);
			executionContext.nuixCase.deleteTag(tempTag);
		} catch(IOException e) {
			LOGGER.error("Cannot delete tag", e);
			addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
		}
	}

	/**
	 * Stores value under "Veritone|" plus name, removing any earlier value first.
	 */
	private void setItemVeritoneMetadata(Item item, String name, String value) {
		String effectiveName = "Veritone|" + name;
		ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
		customMetadata.remove(effectiveName);
		customMetadata.put(effectiveName, value);
	}

	/**
	 * Removes the "Veritone|" plus name entry, so a later success clears an error stored by an
	 * earlier run.
	 */
	private void clearItemVeritoneMetadata(Item item, String name) {
		String effectiveName = "Veritone|" + name;
		ItemCustomMetadataMap customMetadata = item.getCustomMetadata();
		customMetadata.remove(effectiveName);
	}

	/**
	 * The temporary tag is removed after the inherited cleanup, whether the run finished, failed
	 * or stopped.
	 */
	@Override
	public void cleanUp() {
		super.cleanUp();
		cleanUpTempTag(tempTag);
	}

	/**
	 * Null until exportItemBinaries starts the export job.
	 */
	@Override
	public String getProcessingJobGuid() {
		if(exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		}
		return null;
	}

	/**
	 * Checked while the export job exists: a pause raises a transient disk-space warning, a resume
	 * calls it again with true, and a finished export while stopping is marked as stopped.
	 */
	@Override
	public synchronized void updateState() {
		// isPaused makes each switch between paused and running report once instead of on every
		// update.
		if(exportProcessingJob != null) {
			// Warn when paused due to low disk space
			if(!isPaused && exportProcessingJob.hasPaused()) {
				isPaused = true;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", false);
			}
			if(isPaused && !exportProcessingJob.hasPaused()) {
				isPaused = false;
				addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", true);
			}

			// Check for stopping state
			if(exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
				trackStopped();
			}
		}
	}

	/**
	 * Only an unfinished export job gets stop commands; later stages react to stopRequested in
	 * startTriggered.
	 */
	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		if(exportProcessingJob != null && !exportProcessingJob.hasFinished()) {
			// Sends a stop command every second for as long as the state stays STOPPING; a licence
			// exception sets the ERROR state, which also ends the loop.
			Thread thread = new Thread(() -> {
				while(executionState == ExecutionState.STOPPING) {
					try {
						LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
						exportProcessingJob.stop();
					} catch(LicenceException e) {
						exception = e;
						executionState = ExecutionState.ERROR;
					} catch(Exception e) {
						LOGGER.warn("Cannot stop job");
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// Ignored
					}
				}
			});
			thread.setName("Automate - Operation " + getOperationName() + " Stop request");
			thread.start();
		}
	}

	/**
	 * During export, progress comes from the export stage position and that stage's exported item
	 * ratio, capped at 0.4; at other times the inherited helper derives it from processedItems
	 * with 0.4 and 0.5.
	 */
	@Override
	protected double getPercentageComplete() {
		double percentageComplete;
		if(stageId == 0.1 && exportProcessingJob != null && stageNameToId != null) {
			// Use export job stage information and item completed during export step of operation
			// Keep value between 0 and 0.4 by adding operation stage id before clamping value
			int stageCount = stageNameToId.size();
			int currentStage = 0;
			String exportStage = exportProcessingJob.getCurrentStage();
			// Stage names are matched in lower case; an unknown or null stage counts as stage 0.
			if(exportStage != null && stageNameToId.containsKey(exportStage.toLowerCase())) {
				currentStage = stageNameToId.get(exportStage.toLowerCase());
			}
			long itemsCount = exportProcessingJob.getTotalItemCount();
			long itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();
			// A total item count of zero makes this ratio NaN, which passes through the clamp
			// unchanged.
			double stageExportPercentageComplete = (double) itemsExported / itemsCount;
			// Use current stage ratio complete to calculate current percentage complete
			double stageIdPercentageComplete = (currentStage + stageExportPercentageComplete) / stageCount;
			// Example: stage native (id 1) with 50 of 100 items gives (1 + 0.5) / 8 = 0.1875;
			// stage binary_store (id 4) at the same ratio gives 0.5625, clamped to 0.4.
			percentageComplete = Math.min(Math.max(0D + stageIdPercentageComplete, 0D), 0D + 0.4D);
		} else {
			percentageComplete = getProcessedItemsPercentageComplete(0D + 0.4D, 0D + 0.5D);
		}
		return percentageComplete;
	}

	/**
	 * Builds text like "12.50% / stage name / item count", leaving out the percentage when it is
	 * NaN and the stage name when it is empty.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100D);
		}

		if(stageName != null && !stageName.isEmpty()) {
			result += " / " + stageName;
		}

		if(stageItems > 0) {
			if(!result.isEmpty()) {
				result += " / ";
			}

			// The item count comes from the export job during export and from processedItems
			// during transcription.
			if(stageId == 0.1 && exportProcessingJob != null) {
				result += iu.getNumeralString("VeritoneTranscribeItemsOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
			} else if(stageId == 0.4) {
				result += iu.getNumeralString("VeritoneTranscribeItemsOperation.Progress.ItemsProcessed", processedItems.get());
			}
		}
		return result;
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.VERITONE_TRANSCRIBE_ITEMS;
	}

	/**
	 * Export listener: logs each item's stage and path, counts the event as processed or failed,
	 * and adds items with a failure to failedItems so they are left out of transcription.
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		Item processedItem = itemEventInfo.getItem();
		String mimeType = "unknown";
		String pathName = "N/A";
		if(processedItem != null) {
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}
		// Events without a stage are treated as the "exported" stage for logging and counting.
		String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
		String translatedStage = iu.getString("MimeType.Stage." + stage);
		addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
		trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

		if(itemEventInfo.getFailure() != null) {
			failedItems.add(itemEventInfo.getItem());
		}
	}

	/**
	 * Worker memory is reported only when broker workers are configured, otherwise null.
	 */
	@Override
	public Integer getWorkerMemory() {
		if(executionContext.workflowBrokerWorkersCount <= 0) {
			return null;
		}
		return workerMemory;
	}

	/**
	 * Returns 0 when the counter is null, otherwise the number of remote workers added to the
	 * export.
	 */
	@Override
	public Integer getAddedWorkerCount() {
		if(addedWorkerCount == null) {
			return 0;
		}
		return addedWorkerCount.get();
	}

	/**
	 * A Veritone job tied to one item whose file name points at that item's exported native.
	 */
	private static class ItemTranscriptionJob extends ItemVeritoneJob {
		public ItemTranscriptionJob(Item item) {
			super(item);
		}

		/**
		 * Example: a GUID starting "a1b" with extension "mp3" gives "a1b" joined with "a1b….mp3"
		 * using the platform's path separator, a path relative to the job files directory.
		 */
		@Override
		public String getFileName() {
			String itemExportDir = item.getGuid().substring(0, 3);
			String itemFileName = item.getGuid() + "." + item.getCorrectedExtension();
			return Paths.get(itemExportDir, itemFileName).toString();
		}
	}
}
