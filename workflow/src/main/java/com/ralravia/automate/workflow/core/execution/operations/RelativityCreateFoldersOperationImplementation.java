package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityRestException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads a single column CSV of folder paths and creates each distinct path under the current
 * Relativity folder, using a pool of worker threads.
 */
public class RelativityCreateFoldersOperationImplementation extends RelativityCreateFoldersOperation {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateFoldersOperation.class);
	
	/**
	 * Zero means the listing has not been parsed yet; progress and display code rely on that.
	 */
	private transient long foldersInScope;
	private transient Set<Integer> lineIdsFailed;
	private transient AtomicInteger foldersCreated = new AtomicInteger();
	private transient String relativityWorkspaceId;
	private transient String relativityFolderId;
	private transient String relativityMetadataThreads;
	private transient File settingsFile;
	private transient ConcurrentLinkedDeque<String> folderNamesQueue;
	
	/**
	 * Initiates execution of this operation.  Generally, workflow execution runs sequentially
	 * one operation after another.  In order to prevent the tracking thread from freezing until
	 * the operation finishes, operations should launch separate threads to do their work
	 * and the primary execution thread should be free to watch over progress, handle
	 * interuptions and perform cleanup if needed
	 * @throws Exception Any exceptions resulting from operation processing.
	 */
	@Override
	public void startTriggered() throws Exception {
		// The path is resolved and checked on the calling thread, so a missing file fails at once
		// rather than inside the worker.
		folderListingLocation = executionContext.evalParameters(folderListingLocation,this);
		File exportLocationFile = new File(folderListingLocation);
		
		// Be sure we have a valid metadata export file
		if(!exportLocationFile.exists()){
			throw new FileNotFoundException(iu.getString("RelativityCreateFoldersOperation.Exception.FileNotFound"));
		}
		
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}",this);
		relativityMetadataThreads = executionContext.evalParameters("{wfn_relativity_metadata_threads}",this);
		relativityFolderId = executionContext.evalParameters("{relativity_folder_id}",this);
		
		foldersCreated = new AtomicInteger(0);
		
		addExecutionLog(iu.getFormattedString("RelativityCreateFoldersOperation.Log.FolderListingLocation",folderListingLocation));
		
		// Prepare the start trigger thread so it can be kicked off later
		startTriggerThread = new Thread(()->{
			try {
				folderNamesQueue = new ConcurrentLinkedDeque<String>();
				Reader reader = Files.newBufferedReader(Paths.get(folderListingLocation));
		        CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
		        List<CSVRecord> csvRecords = csvParser.getRecords();
		        
		        addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.ReadCsvRecords", csvRecords.size()));
		        
		        // Ensure that it appears to be a valid Column folder files with a header
		        if(csvRecords.size() > 0) {
		        	CSVRecord headerRecord = csvRecords.get(0);

		        	// Ensure only Column listed
		        	if(headerRecord.size() > 1) {
		        		throw new Exception("Listing file must only contain 1 column, detected " + headerRecord.size() + " columns");
		        	}
		        	
		        	// Ensure the column appears to represent a path or location
		        	String headerName = headerRecord.get(0);
		        	// The header check is case insensitive and matches substrings, so "FolderPath"
		        	// is accepted.
		        	if(headerName.toLowerCase().contains("path") || headerName.toLowerCase().contains("location") || headerName.toLowerCase().contains("folder")) {
		        		// This file is OK
		        	} else {
		        		throw new Exception("Listing column header must contain \"Path\", \"Folder\" or \"Location\", detected " + "\"" + headerName + "\"");
		        	}
		        	
		        	// Paths are trimmed, blank ones are dropped and duplicates collapse, so each
		        	// folder is requested only once.
		        	Set<String> uniqueFolderNames = new HashSet<String>();
		        	for(CSVRecord csvRecord : csvRecords) {
		        		if(csvRecord == headerRecord) { continue; }
		        		
		        		String folderName = csvRecord.get(0).trim();
		        		if(folderName.length() > 0) {
		        			uniqueFolderNames.add(folderName);		
		        		}
		        	}
		        	
		        	folderNamesQueue.addAll(uniqueFolderNames);
		        	
		        	addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.DetectedFolders",uniqueFolderNames.size()));
		        	
		        	// This must be set before the workers start so the progress fraction has its
		        	// denominator.
		        	foldersInScope = uniqueFolderNames.size();
		        	
			        RelativityRestVersion relativityRestVersion = RelativityRestVersion.REST_V1;
			        
					initializeRelativityClient(relativityRestVersion);
					
					// The thread count comes from a workflow parameter; a value of 0 starts no
					// workers and the operation finishes with nothing created.
					Integer threadCount = Integer.parseInt(relativityMetadataThreads);
					
					List<Thread> importThreads = new ArrayList<Thread>();
					Long workspaceId = Long.parseLong(relativityWorkspaceId);
					Long rootFolderId = Long.parseLong(relativityFolderId);
					for(int i = 0; i < threadCount; i++) {
						Thread thread = new Thread(()->{
							try {
								LOGGER.info("Thread " + Thread.currentThread().getName() + " Starting");
								while(!stopRequested) {
									// removeFirst throws NoSuchElementException when the queue is
									// empty; that is how each worker knows it is done.
									String folderToCreate = folderNamesQueue.removeFirst();
									
									try {
										// The final true argument is passed so the folder is
										// created if it does not exist; a REST error for one
										// folder becomes a warning and the worker moves on.
										relativityRestClient.getFolderArtifactIdId(workspaceId, rootFolderId, folderToCreate, true);
									} catch (RelativityRestException e1) {
										addWarning(iu.getFormattedString("RelativityCreateFoldersOperation.Warning.CannotCreateFolder",folderToCreate, e1.getRelativityError().getMessage()));
									}
									
									// This counts attempts as well as successes, so folders that
									// raised a warning still advance progress.
									foldersCreated.incrementAndGet();
								}
								// Reached only after a stop request; the return skips the
								// "Finished" log line.
								return;
							} catch(NoSuchElementException e1) {
								// Queue is empty, all folders have been handed out
							} catch (Throwable e1) {
								LOGGER.error("Operation unchecked exception",e1);
								exception = e1;
								executionState = ExecutionState.ERROR;
								// Clearing the queue makes the other workers hit
								// NoSuchElementException and stop after their current folder.
								folderNamesQueue.clear();
							}
							LOGGER.info("Thread " + Thread.currentThread().getName() + " Finished");
						});
						thread.setName("Automate - Operation " + getOperationName() + " - Create Folders #" + i);
						importThreads.add(thread);
						thread.start();
					}
					for (Thread importThread : importThreads) {
						importThread.join();
					}
					
					// A worker that failed has already recorded the error state
					if(executionState == ExecutionState.ERROR){
						return;
					}
		        }
			    
			    // Check if stop was requested, if so we're done halting execution
				if(stopRequested){
					// A stop request marks the operation as stopped rather than finished, even if
					// every folder was already handled.
					trackStopped();
					return;
				}
				
			} catch (InterruptedException e) {
				// Probably got interupted as result of user pressing abort
				LOGGER.error("Aborting operation",e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
			
			// We have completed our work, let system know we're done
			trackFinished();
		});
		
		// The thread will identify itself
		startTriggerThread.setName("Automate - Operation " + getOperationName()); 
		
		// We start the thread here, this method returns to called after this starting
		// the thread
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete(){
    	// If we're still loading the listing we cannot report progress
    	if(foldersInScope == 0){ return 0.0001; }
    
    	// For example, 30 of 120 folders handled gives 0.25.
    	double result = (double)foldersCreated.get() / (double)foldersInScope;
    	return result;
	}

	/**
	 * Used in grid to display progress information.  You can override the
	 * default implementation in order to provide more details here.  For example,
	 * maybe you want to show some specific count.  A common thing to do here is
	 * call the parent implementation and fetch the minimal progress percentage information,
	 * store that in the value "result" variable you see below, then append some additional
	 * info to the string.
	 * @return A string representing the operations progress, default implementation
	 * shows progress percentage if getPercentageComplete() returns a valid percentage (not -1)
	 */
	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if(result.length() > 0){
			result += " / ";
		}
		
		// Before parsing, the label says the listing is being read; after that it shows how many
		// folders have been handled.
		if(foldersInScope == 0){
			result += iu.getString("RelativityCreateFoldersOperation.Progress.ParsingListing");
		} else if(this.foldersCreated != null) {
			result += iu.getNumeralString("RelativityCreateFoldersOperation.Progress.CreatingFolders", this.foldersCreated.get());
		}
		return result;
	}
}
