/*
 * Runs OCR over the case items matched by a scope query, either as one job or as consecutive
 * slices, on a background thread. startTriggered resolves parameters and starts that thread, which
 * searches the scope, tags every hit with a random temporary tag and hands each slice to runItems.
 * runItems configures an OCR processor from either a named profile or an option map, starts it
 * asynchronously and blocks until it ends. Per-item events arrive in itemProcessed, which counts
 * volume and collects failures for handleFailedItems to tag. The current job in
 * exportProcessingJob is shared with the pause, resume, stop, state and progress methods, and
 * cleanUp removes the temporary tag.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixWorkerUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.OcrProcessor;
import nuix.profile.OcrProfile;

public class OcrOperationImplementation extends OcrOperation implements RemoteWorkerBasedOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OcrOperation.class);
	private transient ExportProcessingJob exportProcessingJob;
	private transient long itemsInScopeCount;
	/**
	 * Written by itemProcessed from processor event callbacks, so startTriggered creates it as a
	 * concurrent set; it is null until then.
	 */
	private transient Set<Item> failedItems;
	/**
	 * Items that carry the failed-items tag from an earlier run but did not fail in this run; set
	 * only when untagging is enabled.
	 */
	private transient Set<Item> itemsToUntag;
	private transient int workersPendingCount;
	private transient List<Item> itemsInScope;
	/**
	 * Last seen value of the job's hasPaused flag, so updateState warns only when the flag changes
	 * rather than on every poll.
	 */
	private transient boolean isPaused;
	/**
	 * Unique per run, since it ends in a random UUID; marks the scope items so the utilization
	 * query, the untag search and cleanUp can find them again.
	 */
	private transient String tempTag;
    private transient double partStartPercentage; // Percentage completion at which part starts.
    private transient double partSizePercentage; // Percentage completion span covered on part. Except for last part it usually equals partSize / caseSize.
    /**
     * Stays 0 for an unsplit run and counts from 1 for split parts, so the check workPart <= 1 is
     * true for the first or only job.
     */
    private transient int workPart;
    private transient OcrProfile ocrProfile;
    /**
     * Captured from the processor in runItems; getWorkerMemory reports it only when broker workers
     * are configured.
     */
    private transient Integer workerMemory = null;
    /**
     * Passed to NuixWorkerUtils.addRemoteWorkers on every part, which receives the same counter
     * each time.
     */
    private transient AtomicInteger addedWorkerCount = new AtomicInteger(0);

    /**
     * Returns an empty list, not null, before the scope search has run.
     */
    public List<Item> getItemsInScope() {
        if (itemsInScope != null) {
            return itemsInScope;
        }
        return new ArrayList<>();
    }

    /**
     * Runs one OCR job over the given items and returns only after it ends; partId is not read,
     * and progress scaling comes from the part fields set by the caller.
     */
    private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
        OcrProcessor ocrProcessor = executionContext.nuixUtilities.createOcrProcessor();

        // Register event handler
        ocrProcessor.whenItemEventOccurs(this::itemProcessed);

        // Hashtable throws on null values, so every option put here must resolve to a non-null
        // value.
        Map<Object,Object> ocrOptions = new Hashtable<Object, Object>();
        ocrOptions.put("regeneratePdfs", "false");
        ocrOptions.put("updateText", "true");
        ocrOptions.put("textModification", replaceText ? "overwrite" : "append");
        ocrOptions.put("languages",languages);
        ocrOptions.put("deskew",deskew ? "true" : "false");
        ocrOptions.put("rotation",rotation.toNuixString());
        ocrOptions.put("quality",quality.toNuixString(executionContext.nuixVersion, updatePdf));
        ocrOptions.put("updateDuplicates",updateDuplicateItems ? "true" : "false");
        ocrOptions.put("clearOcrCache",clearCacheOnCompletion ? "true" : "false");
        // The output directory is passed only when a custom cache directory is configured;
        // otherwise it is left to the processor.
        if(customCacheDirectory.length() > 0) {
        	ocrOptions.put("outputDirectory", customCacheDirectory);	
        }
        ocrOptions.put("timeout",timeoutMinutes);
        ocrOptions.put("updatePdf",updatePdf ? "true" : "false");

    	long partItemsInScopeCount = partItemsInScope.size();
    	
        // Checked after the option map is built but before any job starts, so a stop between parts
        // ends the run without processing the next slice.
        if(stopRequested) {
        	trackStopped();
        	return;
        }
    	
    	// An empty slice returns without logging settings or starting a job.
    	if(partItemsInScopeCount == 0) {
    		return;
    	}
    	
    	// Settings are logged only in option-map mode; profile mode logs the profile name further
    	// down instead.
    	if(!useOcrProfile) {
	    	addExecutionLog(iu.getFormattedString("OcrOperation.Log.TextModifications",replaceText ? "Overwrite" : "Append text"));
	    	addExecutionLog(iu.getFormattedString("OcrOperation.Log.Languages",String.join("; ", languages)));
	    	if(deskew) { addExecutionLog(iu.getString("OcrOperation.Log.ImagePreprocessingDeskew")); } 
	    	addExecutionLog(iu.getFormattedString("OcrOperation.Log.ImageRotation",rotation.toString()));
	    	addExecutionLog(iu.getFormattedString("OcrOperation.Log.Optimisations",quality.toString()));
	    	if(updateDuplicateItems) { addExecutionLog(iu.getString("OcrOperation.Log.UpdateDuplicateItemsInCase")); }
	    	if(clearCacheOnCompletion) { addExecutionLog(iu.getString("OcrOperation.Log.ClearCacheOnCompletion")); }
	    	if(customCacheDirectory.length() > 0) { addExecutionLog(iu.getFormattedString("OcrOperation.Log.CustomCacheDirectory",customCacheDirectory)); }
	    	addExecutionLog(iu.getFormattedString("OcrOperation.Log.Timeout",timeoutMinutes));
	    	if(updatePdf) { addExecutionLog(iu.getString("OcrOperation.Log.UpdateWithOCRedPrintedImage")); }
    	}

        ConfigurationParser configurationParser = new ConfigurationParser();

        if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
            ocrProcessor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
        }

        // The last argument is true only for the first or only job.
        NuixWorkerUtils.setWorkerSettings(executionContext, this, ocrProcessor, workPart <= 1);

        this.workerMemory = NuixWorkerUtils.getProcessorWorkerMemory(ocrProcessor);

		if (useOcrProfile) {
			// The profile name is evaluated and logged once; the evaluated name is written back to
			// the field, so later parts reuse it.
			if(workPart <= 1) {
				try {
					ocrProfileName = executionContext.evalParameters(ocrProfileName, this);
				} catch(ParameterException e) {
					addWarning(e.getLocalizedMessage());
				}
				addExecutionLog(iu.getFormattedString("OcrOperation.Log.OCRProfile", ocrProfileName));
			}
			// The profile is looked up again for every part, so each part starts from the stored
			// profile before any differentiation.
			ocrProfile = NuixUtils.getOcrProfile(executionContext.nuixCase, executionContext.nuixUtilities, ocrProfileName);

            if (ocrProfile == null) {
				LOGGER.error("The OCR profile " + ocrProfileName + " does not exist on the system");
				throw new Exception(iu.getFormattedString("OcrOperation.Exception.CannotUseProfile", ocrProfileName));
			}

            if (ocrProfile.isUseOutputDirectory()) {
				// Profile has set an output directory

				if (differentiateProfile) {
					// Generate a suffix for the output directory
					String suffix = "/" + executionContext.evalParameters("{date_time}", this);
					try {
						suffix = "/" + UidUtils.getShortId(executionContext.evalParametersIfSet("{job_id}", this));
					} catch(ParameterException e) {
						// Ignore ...
					}

					ocrProfile = NuixUtils.differentiateOcrProfile(ocrProfile, suffix, executionContext.nuixUtilities);

					addExecutionLog(iu.getFormattedString("OcrOperation.Log.DifferentiatedOutputDirectory",
							Paths.get(ocrProfile.getOutputDirectory()).normalize().toAbsolutePath().toString()));
				} else {
					addWarning(iu.getFormattedString("OcrOperation.Warning.ProfileUsesCustomOutputDirectory",
							ocrProfile.getOutputDirectory()));
				}
			}

			// processAsync returns at once; the job is stored in the field so pause, stop,
			// updateState and progress can reach it.
			exportProcessingJob = ocrProcessor.processAsync(partItemsInScope, ocrProfile);
		} else {
			exportProcessingJob = ocrProcessor.processAsync(partItemsInScope, ocrOptions);
		}

        String processingJobGuid = exportProcessingJob.getJobGuid().replace("-","");

        LOGGER.info("Job Guid: " + processingJobGuid);

        // Remote workers are attached only after the job exists, because they are added to that
        // job.
        NuixWorkerUtils.addRemoteWorkers(executionContext, this, exportProcessingJob, addedWorkerCount);

        NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

    	// A stop that arrived while waiting is recorded here, once the job has ended.
    	if(executionState == ExecutionState.STOPPING) {
    		trackStopped();
    	}
    }
    
    @Override
	public void startTriggered() throws Exception {
        scope = executionContext.evalParameters(scope,this);

        // A random UUID keeps the tag distinct between runs of this operation.
        tempTag = "Automate|System|Run|OCR|" + UUID.randomUUID();

        addExecutionLog("Scope query: " + scope);

        // Each optional worker parameter is applied only if it evaluates and parses as an integer;
        // on any failure the context keeps its value and workflowParallelSettings is not set by
        // that block.
        try {
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        } catch(Exception e) { /* no worries */ }

        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        } catch(Exception e) { /* no worries */ }

        try {
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        } catch(Exception e) { /* no worries */ }

        try {
            // The port is parsed first, so if it fails the broker IP is not read either.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
        } catch(Exception e) { /* no worries */ }

        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

        failedItemTagName = executionContext.evalParameters(failedItemTagName,this);
		// Publishes the evaluated failed-items tag name as a built-in parameter for later
		// operations.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName)));
		failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
		try {
			customCacheDirectory = executionContext.evalParameters(customCacheDirectory, this);
		} catch(ParameterException e) {
			addWarning(e.getLocalizedMessage());
		}

		// The search and every job run on a separate thread, so startTriggered returns at once;
		// any Throwable there is stored in exception and sets the ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
		        executionContext.closeAllTabs();
		        // has-exclusion:0 is ANDed onto the scope, so excluded items never reach OCR.
		        String itemsToSearchQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
		        LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
		    	itemsInScope = executionContext.nuixCase.search(itemsToSearchQuery);
		    	itemsInScopeCount = itemsInScope.size();
		    	LOGGER.info("Got " + itemsInScopeCount + " items");
		    	addExecutionLog(iu.getNumeralString("OcrOperation.Log.ScopeCount", itemsInScopeCount));

				if (itemsInScopeCount > 0) {
					LOGGER.info("Tagging " + itemsInScopeCount + " items with tag " + tempTag);
					// Items are tagged before processing so the untag search and the utilization
					// scope query can identify this run's items.
					executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);
				}

		        // The work is split only when splitting is enabled and the count is strictly
		        // greater than splitWorkAt; a count equal to it runs as one job.
		        if (splitWork && itemsInScopeCount > splitWorkAt) {
		    		addExecutionLog(iu.getNumeralString("General.Log.SplitWorkAt", splitWorkAt));
		            LOGGER.info("Performing work in parts");
		
		            int addedForWork = 0;
		            workPart = 0;
		
		            while (addedForWork < itemsInScope.size()) {
		                if (stopRequested) {
		                    trackStopped();
		                    return;
		                }
		
		                List<Item> partItems = new ArrayList<>();
		                // Example: 2500 items with splitWorkAt 1000 give parts 0-999, 1000-1999
		                // and 2000-2499, with start fractions 0, 0.4 and 0.8 and size fractions
		                // 0.4, 0.4 and 0.2.
		                partStartPercentage = (double) addedForWork / itemsInScope.size();
		
		                LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
		
		                workPart++;
		                int nextItemId = Math.min(addedForWork + splitWorkAt, itemsInScope.size());
		                partItems.addAll(itemsInScope.subList(addedForWork, nextItemId));
		
		                LOGGER.info("Preparing work on part from " + addedForWork + " to " + (nextItemId - 1));
		
		                addedForWork = nextItemId;
		
		                LOGGER.info("Added to part: " + addedForWork);
		
		                double trancheEndPercentage = (double) addedForWork / itemsInScope.size();
		                partSizePercentage = trancheEndPercentage - partStartPercentage;
		
		                LOGGER.info("Starting work on part " + workPart);
		                addExecutionLog(iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), workPart));
		                // Parts run one after another, because runItems blocks until its job ends.
		                runItems(partItems, workPart);
		            }
		
		            LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
		        } else {
		        	// In an unsplit run partSizePercentage stays 0, so getPercentageComplete
		        	// reports the job's own progress unscaled.
		        	runItems(itemsInScope, 0);
		        }
				
				// Failures from all parts are handled once, after the last job.
				handleFailedItems();

                if (ocrProfile != null) {
                    if (ocrProfile.isUseOutputDirectory()) {
                        if (differentiateProfile) {
                            // We then need to remove the empty directory
                            try {
                                // Files.delete removes only an empty directory; if anything is
                                // left in it, the exception is logged and the run still finishes.
                                Files.delete(Paths.get(ocrProfile.getOutputDirectory()));
                            } catch(Exception e) {
                                LOGGER.warn("Cannot delete OCR folder", e);
                            }
                        }
                    }
                }

				trackFinished();

            } catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Forwards the resume to the current job; it does nothing before the first job starts.
	 */
	@Override
	public void resumeTriggered() {
		if(exportProcessingJob != null) {
			try {
				exportProcessingJob.resume();
			} catch (Exception e) {
				LOGGER.error("Cannot resume job.", e);
			}
		}
	}

	@Override
	public void pauseTriggered() {
		if(exportProcessingJob != null) {
			try {
				exportProcessingJob.pause();
			} catch (Exception e) {
				LOGGER.error("Cannot pause job.", e);
			}
		}
	}

	/**
	 * Returns at once; a background thread sends stop to the current job about once a second for
	 * as long as the state stays STOPPING. A LicenceException sets ERROR, which ends the loop.
	 */
	@Override
	protected void stopTriggered() {
        LOGGER.info("Stop triggered");

		new Thread(() -> {
			while(executionState == ExecutionState.STOPPING) {
		    	try {
		    		if(exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
		    			exportProcessingJob.stop();
		    		}
				} catch (LicenceException e) {
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					LOGGER.warn("Cannot stop job");
				}

		    	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	@Override
	public synchronized void updateState() {
		if(exportProcessingJob != null) {
			if (!isPaused && exportProcessingJob.hasPaused()) {
                isPaused = true;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", false);
            }

            if (isPaused && !exportProcessingJob.hasPaused()) {
                isPaused = false;
                addTransientWarning(getOperationName() + " temporarily halted due to insufficient free disk space.", true);
            }

			if(exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
				trackStopped();
			}
		}
	}
	
	/**
	 * Warns about and tags this run's failures. If untagging is enabled, it also removes the
	 * failed tag from items in this run's scope that carry it from before but did not fail this
	 * time.
	 */
	private void handleFailedItems() throws IOException {
		LOGGER.info("Handling failed items");
		
		if(tagFailedItems && failedItems.size() > 0) {
			addWarning(iu.getNumeralString("OcrOperation.Warning.FailedOCRing", failedItems.size()));
		}
		
		if(tagFailedItems && failedItems.size() > 0) {
			LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
			BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(failedItemTagName, failedItems);
			addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem", failedItems.size(), failedItemTagName));
		}
		
		if(tagFailedItems && untagSuccessfulItems) {
			// The AND with the temporary tag limits the untag to items in this run's scope.
			String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", "tag:\"" + tempTag + "\"");
			LOGGER.info("Searching: " + query);
			Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
			itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
			
			if(itemsToUntag.size() > 0) {
				LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
				addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem", itemsToUntag.size(), failedItemTagName));
			}
		}
	}

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if(exportProcessingJob != null) {
            try {
                int stageCount = 7;
                int currentStage = 0;
                String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();

                switch(exportStage) {
                    case "native":
                        currentStage = 1;
                        break;
                    case "stored_email_fixup":
                        currentStage = 2;
                        break;
                    case "pdf":
                        currentStage = 3;
                        break;
                    case "ocr":
                        currentStage = 4;
                        break;
                    case "print_store":
                        currentStage = 5;
                        break;
                    case "text_replacement":
                        currentStage = 6;
                        break;
                }

                long itemsProcessed = exportProcessingJob.getCurrentStageExportedItemsCount();
                long itemsCount = exportProcessingJob.getTotalItemCount();

                double stagePercentageComplete = 0;
                if (itemsCount > 0) {
                    stagePercentageComplete = ((double) itemsProcessed / itemsCount);
                }
                percentageComplete = (stagePercentageComplete + currentStage) / stageCount;

                if (executionState != ExecutionState.FINISHED) {
                    percentageComplete = Math.min(percentageComplete, 0.9999);
                }

                if (executionState != ExecutionState.NOT_STARTED) {
                    percentageComplete = Math.max(percentageComplete, 0.0001);
                }
            } catch (Exception e) {
            	if(LOGGER.isDebugEnabled()) { LOGGER.debug("Cannot get progress.", e); }
            }
		}

        if(partSizePercentage > 0) {
            // Maps the job fraction onto this part's span: 0.607 in part 2 of the 2500-item
            // example gives 0.607 * 0.4 + 0.4 ≈ 0.643.
            percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
        }

        return percentageComplete;
    }
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		// A NaN percentage is left out rather than printed.
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if(exportProcessingJob != null) {
			if(workPart > 0) {
				result += " / " + iu.getFormattedString("General.Progress.Part", workPart);
			}

			try {
		        String exportStage = FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
		        
		        if(result.length() > 0) {
		        	result += " / ";
		        }
		        
		        result += exportStage;
		        result += " / ";
		        result += iu.getNumeralString("OcrOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
        	} catch (Exception e) {
            	if(LOGGER.isDebugEnabled()) { LOGGER.debug("Cannot get job stage.", e); }
			}
		}

		return result;
	}
	
	@Override
	public String getUtilizationScopeQuery() {
		return "tag:\"" + tempTag + "\"";
	}
	
	@Override
	public void cleanUp() {
		super.cleanUp();
		
		try {
			LOGGER.info("Searching for tag:" + tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:\"" + tempTag + "\"");

			if(taggedItems.size() > 0) {
				LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}

			LOGGER.info("Deleting tag" + tempTag);
			executionContext.nuixCase.deleteTag(tempTag);
		} catch (IOException e) {
			LOGGER.error("Cannot delete tag", e);
			addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
		}
	}

	@Override
	public String getProcessingJobGuid() {
		if(exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		}
		return null;
	}

    /**
     * Event callback registered on each processor in runItems; it adds the item's audited size to
     * the processed volume, writes a running log line, records per-type statistics and collects
     * failed items.
     */
    public void itemProcessed(ItemEventInfo itemEventInfo) {
        if (itemEventInfo.getItem() != null) {
            trackIncrementVolumeProcessed(itemEventInfo.getItem().getAuditedSize());
        }

        Item processedItem = itemEventInfo.getItem();

        String mimeType = "unknown";
        String pathName = "N/A";

        if (processedItem != null) {
            pathName = String.join("/", processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }

        // An event without a stage is counted as "exported" for the log and the statistics.
        String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
        String translatedStage = iu.getString("MimeType.Stage." + stage);

        addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", new Object[]{translatedStage, pathName}));

        trackItemProcessedFailed(mimeType, stage, (itemEventInfo.getFailure() != null));

        if (tagFailedItems && itemEventInfo.getFailure() != null) {
            failedItems.add(itemEventInfo.getItem());
        }
    }

    @Override
    public Integer getWorkerMemory() {
        if(executionContext.workflowBrokerWorkersCount <= 0) {
            // Means we are running only with local workers
            return null;
        }

        return workerMemory;
    }

    @Override
    public Integer getAddedWorkerCount() {
        if(addedWorkerCount == null) {
            return 0;
        } else {
            return addedWorkerCount.get();
        }
    }
}
