/*
 * Adds the configured logRecords text to the execution log when printLogs is set, then marks the
 * step finished, all on the calling thread.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

@SuppressWarnings("PackageAccessibility")
public class LogOperationImplementation extends LogOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogOperation.class);

    @Override
    public void startTriggered() {
        if(printLogs){
            addExecutionLog(logRecords);
        }
        // The step is marked finished even when printing is off, so it completes without any
        // output.
        trackFinished();
    }
}
