/*
 * Runs the container copy on a background thread. It resolves and checks the source and
 * destination URL and token pairs, builds the AzCopy copy command and runs it through the base
 * class, then waits for all output, logs the totals and rethrows any failure inferred from stdout
 * before marking the operation finished. Every failure path ends with the exception recorded and
 * executionState set to ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.azure.AzureStorageClient;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AzureContainerCopyOperationImplementation extends AzureContainerCopyOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureContainerCopyOperation.class);

	@Override
	protected void startTriggered() throws Exception {
		LOGGER.info("Starting execution");

		// startTriggered returns at once; progress and the outcome are observed through the shared
		// state fields.
		startTriggerThread = new Thread(() -> {
			try {
				AzureStorageClient azureStorageClient = new AzureStorageClient();
				// A token without a leading question mark gets one, so that the URL followed by
				// the token forms a query string.
				sourceContainerSasToken = executionContext.evalProtectedParameter(sourceContainerSasToken);
				if (!sourceContainerSasToken.startsWith("?"))
					sourceContainerSasToken = "?" + sourceContainerSasToken;
				sourceContainerUrl = executionContext.evalParameters(sourceContainerUrl, this);
				// A bad scheme throws here, and the catch below turns that into the ERROR state
				// before AzCopy is started.
				if (! (sourceContainerUrl.toLowerCase().startsWith("http://") || sourceContainerUrl.toLowerCase().startsWith("https://"))) {
					throw new IOException("Invalid source storage container URL");
				}
				// A null result means the token passed validation; otherwise the message is
				// recorded as the error and the thread returns without running the copy.
				String invalidSourceToken = azureStorageClient.validateStorageAccountSasToken(sourceContainerSasToken, "Source");
				if (invalidSourceToken != null) {
					LOGGER.error(invalidSourceToken);
					setErrorMessage(invalidSourceToken);
					exception = new Exception(invalidSourceToken);
					executionState = ExecutionState.ERROR;
					return;
				}

				destinationContainerSasToken = executionContext.evalProtectedParameter(destinationContainerSasToken);
				if (!destinationContainerSasToken.startsWith("?"))
					destinationContainerSasToken = "?" + destinationContainerSasToken;
				destinationContainerUrl = executionContext.evalParameters(destinationContainerUrl, this);
				if (!(destinationContainerUrl.toLowerCase().startsWith("http://") || destinationContainerUrl.toLowerCase().startsWith("https://"))) {
					throw new IOException("Invalid destination storage container URL");
				}
				String invalidDestinationToken = azureStorageClient.validateStorageAccountSasToken(destinationContainerSasToken, "Destination");
				if (invalidDestinationToken != null) {
					LOGGER.error(invalidDestinationToken);
					setErrorMessage(invalidDestinationToken);
					exception = new Exception(invalidDestinationToken);
					executionState = ExecutionState.ERROR;
					return;
				}

				addExecutionLog(iu.getFormattedString("AzureContainerCopyOperation.Log.SourceStorageContainerUrl", sourceContainerUrl));
				addExecutionLog(iu.getFormattedString("AzureContainerCopyOperation.Log.DestinationStorageContainerUrl", destinationContainerUrl));
				// Builds the arguments: copy, the source URL with its token, the destination URL
				// with its token, --recursive and --log-level=INFO.
				List<String> commandLine = new ArrayList<>();
				commandLine.add("copy");
				commandLine.add(sourceContainerUrl + sourceContainerSasToken);
				commandLine.add(destinationContainerUrl + destinationContainerSasToken);
				commandLine.add("--recursive");
				commandLine.add("--log-level=INFO");

				if (flags != null && flags.trim().length() > 0) {
					// Splits on runs of whitespace after trimming, so "  --x=1   --y " adds
					// exactly two arguments.
					for (String flag : flags.trim().split("\\s+")) commandLine.add(flag);
					
					addExecutionLog(iu.getFormattedString("AzureContainerCopyOperation.Log.Flags", flags));
				}
				
				// This order is required: start the process, wait for it and every reader thread,
				// and only then read the final counts and inferredException.
				runExternalApplication(commandLine);
				waitForIo();
				logResults();
				
				
				if (inferredException != null) {
					throw inferredException;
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

}
