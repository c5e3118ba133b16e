/*
 * Generates an account SAS token through the REST client and stores it, prefixed with "?", as a
 * built-in parameter for later operations.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.workflow.StaticParameter;

public class AzureStorageAccountGenerateSasTokenOperationImplementation extends AzureStorageAccountGenerateSasTokenOperation {
	@Override
	public void startTriggered() {
		runStartTriggeredThread(()->{
			initializeRestClient();
			
			stageName = iu.getString("AzureStorageAccountGenerateSasTokenOperation.Stage.GeneratingSasToken");
			percentageComplete = 0.1;
			
			// Cap the expiry period at 7 days
			expireInHours = Math.min(expireInHours, 7 * 24);
			// Example: 24 hours gives 86400 seconds, 0.01 gives 36, and the 168-hour cap gives
			// 604800; the cast drops fractions, so 0.0001 hours gives 0.
			int seconds = (int)(expireInHours * 3600);
			
			String accountSasToken = storageAccountRestClient.generateAccountSasToken(seconds);
			// The "?" prefix puts the token in the form used when it is appended to a URL as a
			// query string, as the download operation does with its token.
			if (!accountSasToken.startsWith("?")) {
				accountSasToken = "?" + accountSasToken;
			}
			addExecutionLog(iu.getString("AzureStorageAccountGenerateSasTokenOperation.Log.GeneratedSasToken"));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_sas_token_protected}", accountSasToken)));
		});
	}
}
