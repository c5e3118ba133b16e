package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.api.dataset.DataRepository;

import java.util.Map;

/**
 * Represents {@link com.ralravia.automate.workflow.core.execution.operations.Operation} <b>interface</b>,
 * which delegates setting of data repositories to operation.
 * In other words, implementation of this interface or any RE-IMPLEMENTATION
 * MUST have method of <i>{@link DataRepositoryOperation#setDataRepositories(Map)}</i>.
 *
 * @see
 *     <ul>
 *         <li>{@link DataRepository}.</li>
 *     </ul>
 */
public interface DataRepositoryOperation {
    /**
     * Receives the available data repositories keyed by name.
     */
    void setDataRepositories(Map<String, DataRepository> dataRepositories);
}
