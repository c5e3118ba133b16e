/*
 * Creates the container in a background run: it initializes the REST client, evaluates and
 * normalizes the name, and calls createContainer. It then logs the container URL and name and
 * publishes both as built-in parameters for later operations.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.workflow.StaticParameter;

public class AzureStorageAccountCreateContainerOperationImplementation extends AzureStorageAccountCreateContainerOperation {
	@Override
	public void startTriggered() {
		runStartTriggeredThread(()->{
			initializeRestClient();
			
			containerName = executionContext.evalParameters(containerName, this);
			
			// Ensure container name is valid
			containerName = containerName.toLowerCase();
			// Example: "My_Data Set!" becomes "my_data set!" after lowercasing, then
			// "my-data-set-" here, and the pattern two lines down strips the trailing hyphen to
			// give "my-data-set".
			containerName = containerName.replaceAll("[^a-z0-9]+", "-");
			containerName = containerName.replaceAll("--", "-");
			// Leading and trailing hyphens are removed; when the pattern does not match, as for a
			// single character, the name is left unchanged.
			containerName = containerName.replaceAll("^-*([a-z0-9\\-]+[a-z0-9]+)-*$", "$1");
			
			stageName = iu.getString("AzureStorageAccountCreateContainerOperation.Stage.CreatingContainer");
			percentageComplete = 0.1;
			
			storageAccountRestClient.createContainer(containerName);
			
			// storageAccountUrl is an inherited field; the URL uses the normalized name, so it
			// matches the container that was created.
			String containerUrl = storageAccountUrl + "/" + containerName;
			
			addExecutionLog(iu.getFormattedString("AzureStorageAccountCreateContainerOperation.Log.ContainerUrl", containerUrl));
			addExecutionLog(iu.getFormattedString("AzureStorageAccountCreateContainerOperation.Log.ContainerName", containerName));
			
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_container_url}", containerUrl)));
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azure_storage_account_container_name}", containerName)));
		});
	}
}
