package com.ralravia.automate.workflow.core.utils.general;

/**
 * Wraps an operation that may throw any exception
 */
public interface OperationRunnable {
	/**
	 * Performs the operation, any type of exception may be thrown
	 * @throws Exception if there is anything wrong with the operation
	 */
    void run() throws Exception;
}
