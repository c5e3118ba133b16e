package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.workflow.DatasetMetadata;

import java.util.Map;

/**
 * Represents {@link com.ralravia.automate.workflow.core.execution.operations.Operation} <b>interface</b>,
 * which delegates setting of datasets metadata to operation.
 * In other words, implementation of this interface or any RE-IMPLEMENTATION
 * MUST have method of <i>{@link DatasetOperation#setDatasetsMetadata(Map)}</i>.
 *
 * @see
 *     <ul>
 *         <li>{@link DatasetMetadata}.</li>
 *     </ul>
 */
public interface DatasetOperation {
    /**
     * Receives metadata for the available datasets keyed by name.
     */
    void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata);
}
