/*
 * Unchecked exception for failed storage account operations, with an optional message.
 */
package com.ralravia.automate.workflow.core.utils.azure;

public class AzureStorageAccountOperationException extends RuntimeException {
    public AzureStorageAccountOperationException() {
    }
    public AzureStorageAccountOperationException(String message) {
        super(message);
    }
}
