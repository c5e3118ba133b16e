/*
 * Supplies the newest item set batch as text of the form item set name, ";originals;", batch name.
 * For item set "Set A" and batch "B1" it yields "Set A;originals;B1", and it fails whenever the
 * base class finds no case or no batch.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetOriginalsBatchParameter extends LastItemSetParameter {

    public LastItemSetOriginalsBatchParameter(String name, String description, ExecutionContext executionContext) {
        super(name, description, executionContext);
    }

    @Override
    public String getProtectedValue() throws ParameterException {
        ItemSetBatch lastItemSetBatch = this.getLastItemSetBatch();

        return lastItemSetBatch.getItemSet().getName() + ";originals;" + lastItemSetBatch.getName();
    }
}
