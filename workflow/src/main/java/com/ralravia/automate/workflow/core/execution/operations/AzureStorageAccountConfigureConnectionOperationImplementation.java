/*
 * Runs the connection setup through runStartTriggeredThread. It resolves the storage account id,
 * finds the matching repository in the map supplied by setDataRepositories, and checks that it is
 * an Azure storage account with account details. The account URL, name and key are stored as
 * built-in execution parameters before initializeRestClient is called. The client's getAccountInfo
 * call then tests the connection and supplies the values that are logged. setDataRepositories must
 * be called before startTriggered, because the map is read without a null check.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.azure.AzureStorageAccountInfo;
import com.ralravia.automate.workflow.core.utils.azure.AzureStorageAccountOperationException;

import java.util.Map;

public class AzureStorageAccountConfigureConnectionOperationImplementation extends AzureStorageAccountConfigureConnectionOperation implements DataRepositoryOperation {
	/**
	 * transient keeps the map out of Java serialization; the map is supplied through
	 * setDataRepositories.
	 */
	private transient Map<String, DataRepository> dataRepositories;
	
	@Override
	public void startTriggered() {
		runStartTriggeredThread(()->{
			stageName = iu.getString("AzureStorageAccountConfigureConnectionOperation.Stage.InitializingRestClient");
			
			// Resolve and validate azureStorageAccountId
			azureStorageAccountId = executionContext.evalParameters(azureStorageAccountId, this);
			
			// An unknown id yields null from the map and is reported with the same missing-account
			// message as a repository of another type.
			DataRepository dataRepository = dataRepositories.get(azureStorageAccountId);
			if (dataRepository == null || dataRepository.getType() != DatasetType.AZURE_STORAGE_ACCOUNT) {
				throw new AzureStorageAccountOperationException(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Error.MissingAzureStorageAccount", azureStorageAccountId));
			}
			
			// A repository of the right type can still lack account details, and that case is
			// reported as missing too.
			AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
			if (azureStorageAccount == null) {
				throw new AzureStorageAccountOperationException(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Error.MissingAzureStorageAccount", azureStorageAccountId));
			}
			
			// Store values about the azure storage account in the execution parameters
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_url}", azureStorageAccount.getAccountUrl())));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_name}", azureStorageAccount.getAccountName())));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_key_protected}", azureStorageAccount.getAccountKey())));
			
			// Initialize REST client
			initializeRestClient();

			stageName = iu.getString("AzureStorageAccountConfigureConnectionOperation.Stage.TestingRestClient");
			// Progress goes to 0.3 before the test request and to 0.6 partway through the logging
			// below.
			percentageComplete = 0.3;
			
			// Perform operation
			AzureStorageAccountInfo accountInfo = storageAccountRestClient.getAccountInfo();
			
			// These lines are written only after getAccountInfo returns, so a request that throws
			// ends the run before any of them appear.
			addExecutionLog(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Log.AccountUrl", azureStorageAccount.getAccountUrl()));
			addExecutionLog(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Log.AccountName", azureStorageAccount.getAccountName()));
			addExecutionLog(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Log.AccountKind", accountInfo.getAccountKind()));
			addExecutionLog(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Log.AccountSkuName", accountInfo.getSkuName()));
			percentageComplete = 0.6; 
			addExecutionLog(iu.getFormattedString("AzureStorageAccountConfigureConnectionOperation.Log.BlobStorageVersion", accountInfo.getVersion()));
		});
	}

	@Override
	public void setDataRepositories(Map<String, DataRepository> dataRepositories) {
		// Keeps the caller's map instance as given; startTriggered reads it later.
		this.dataRepositories = dataRepositories;
	}
}
