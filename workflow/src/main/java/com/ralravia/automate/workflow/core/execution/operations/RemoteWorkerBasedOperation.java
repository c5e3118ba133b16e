/*
 * Worker-based operation that also reports its worker memory and added worker count.
 */
package com.ralravia.automate.workflow.core.execution.operations;

public interface RemoteWorkerBasedOperation extends WorkerBasedOperation{

    Integer getWorkerMemory();

    Integer getAddedWorkerCount();

}
