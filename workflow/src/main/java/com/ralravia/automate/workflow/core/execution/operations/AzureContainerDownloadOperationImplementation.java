/*
 * Runs the container download on its own thread. It resolves the token, URL and folder, checks the
 * folder, the token and the URL scheme, then passes an AzCopy copy command to
 * runExternalApplication and logs the results. Folder and token problems set the error message,
 * exception and ERROR state directly and return. A bad URL, a failed copy or any other throwable
 * goes to the outer catch, which records the exception and ERROR state. A run reaches
 * trackFinished only after every step succeeds.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.azure.AzureStorageClient;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AzureContainerDownloadOperationImplementation extends AzureContainerDownloadOperation {
	/**
	 * The logger is keyed on the parent class, so entries appear under
	 * AzureContainerDownloadOperation.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureContainerDownloadOperation.class);
	
	@Override
	protected void startTriggered() throws Exception {
		LOGGER.info("Starting execution");
		
		// The work runs on a new thread held in startTriggerThread, so startTriggered returns as
		// soon as the thread starts, and the outcome is visible through executionState and
		// exception.
		startTriggerThread = new Thread(()->{
			try {
				AzureStorageClient azureStorageClient = new AzureStorageClient();
				
				// The token is prefixed with "?" when missing so it can be appended straight to
				// the container URL as a query string; a token that already starts with "?" is
				// left unchanged.
				storageAccountSasToken = executionContext.evalProtectedParameter(storageAccountSasToken);
				if (!storageAccountSasToken.startsWith("?")) {
					storageAccountSasToken = "?" + storageAccountSasToken;
				}
				
				// The evaluated values overwrite the fields, so the placeholders are replaced by
				// their resolved values from here on.
				storageContainerUrl = executionContext.evalParameters(storageContainerUrl, this);
				downloadLocation = executionContext.evalParameters(downloadLocation, this);
				Path downloadLocationPath = Paths.get(downloadLocation);
				
				// An existing path must be an empty directory; a file, or a directory with
				// contents, stops the run before anything is downloaded.
				if (Files.exists(downloadLocationPath)) {
					if (!Files.isDirectory(downloadLocationPath)) {
						LOGGER.error("Download location is not a directory");
						
						String errorMessage = iu.getString("AzureContainerDownloadOperation.Exception.DownloadLocationNotADirectory");
						setErrorMessage(errorMessage);
						exception = new Exception(errorMessage);
						executionState = ExecutionState.ERROR;
						// Returning here skips trackFinished, so the ERROR state set just above is
						// the outcome.
						return;
					}
					
					if (!FileUtils.isDirectoryEmpty(downloadLocationPath)) {
						LOGGER.error("Download location must be empty");
						
						String errorMessage = iu.getString("AzureContainerDownloadOperation.Exception.DownloadLocationNotEmpty");
						setErrorMessage(errorMessage);
						exception = new Exception(errorMessage);
						executionState = ExecutionState.ERROR;
						return;
					}
				}
				
				// A missing folder and any missing parents are created before the token and URL
				// checks, so the folder exists even if those checks then fail.
				if (!Files.exists(downloadLocationPath)) {
					Files.createDirectories(downloadLocationPath);
				}
				
				// Check that the SAS token is usable as a source before proceeding
				String invalidToken = azureStorageClient.validateStorageAccountSasToken(storageAccountSasToken, "Source");
				// The validator returns null when the token can act as a source and an error
				// message otherwise; that message becomes both the error text and the exception.
				if (invalidToken != null) {
					LOGGER.error(invalidToken);
					setErrorMessage(invalidToken);
					exception = new Exception(invalidToken);
					executionState = ExecutionState.ERROR;
					return;
				}
				
				// Log the source and destination
				addExecutionLog(iu.getFormattedString("AzureContainerDownloadOperation.Log.StorageContainerUrl", storageContainerUrl));
				addExecutionLog(iu.getFormattedString("AzureContainerDownloadOperation.Log.DownloadLocation", downloadLocation));
				
				// Ensure that the storage container URL uses HTTP or HTTPS
				if(!storageContainerUrl.toLowerCase().startsWith("http://") && !storageContainerUrl.toLowerCase().startsWith("https://")) {
					throw new IOException("Invalid storage container URL");
				}
				
				// Builds the AzCopy arguments: copy from the URL with token into the folder, in
				// the blob-to-local direction, recursively through the whole container, with
				// INFO-level logging.
				List<String> commandLine = new ArrayList<String>();
				commandLine.add("copy");
				commandLine.add(storageContainerUrl + storageAccountSasToken);
				commandLine.add(downloadLocation);
				commandLine.add("--from-to=BlobLocal");
				commandLine.add("--recursive");
				commandLine.add("--log-level=INFO");
				
				runExternalApplication(commandLine);
				waitForIo();
				
				// Results are logged before inferredException is checked, so they are recorded
				// even for a failed copy; a non-null inferredException is rethrown to the catch
				// below.
				logResults();
				
				if(inferredException != null) {
					throw inferredException;
				}
				
				// Indicate the execution is finished
				trackFinished();
			} catch(Throwable e) {
				// Indicate an exception occurred
				LOGGER.error("Operation unchecked exception", e);
				// Catching Throwable means errors as well as exceptions end in the ERROR state
				// rather than ending the thread unrecorded.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		// Naming the thread after the operation makes it identifiable in thread listings and logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
}
