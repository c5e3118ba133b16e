/*
 * Names the kinds of component a history entry can refer to: a file, a workflow or a dynamic
 * workflow update.
 */
package com.ralravia.automate.utils.models.internal.logging.history;

public enum HistoryComponentType {
    FILE,
    WORKFLOW,
    WORKFLOW_DYNAMIC_UPDATE
}
