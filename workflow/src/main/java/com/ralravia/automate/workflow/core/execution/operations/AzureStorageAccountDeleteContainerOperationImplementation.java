/*
 * Deletes a container: the REST client is initialized, the name is evaluated and passed to
 * deleteContainer, and the deleted name is then logged.
 */
package com.ralravia.automate.workflow.core.execution.operations;

public class AzureStorageAccountDeleteContainerOperationImplementation extends AzureStorageAccountDeleteContainerOperation {
	@Override
	public void startTriggered() {
		runStartTriggeredThread(()->{
			initializeRestClient();
			
			containerName = executionContext.evalParameters(containerName, this);
			
			stageName = iu.getString("AzureStorageAccountDeleteContainerOperation.Stage.DeletingContainer");
			percentageComplete = 0.1;
			
			// The evaluated name is used as it is, without the lowercasing and hyphen
			// normalization applied when containers are created.
			storageAccountRestClient.deleteContainer(containerName);
			
			addExecutionLog(iu.getFormattedString("AzureStorageAccountDeleteContainerOperation.Log.DeletedContainer", containerName));
		});
	}
}
