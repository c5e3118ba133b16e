/*
 * A concrete ArrayList of operations that the JSON adapter builds and iterates. The copy
 * constructor keeps the given element order.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.util.ArrayList;
import java.util.Collection;

public class OperationList extends ArrayList<Operation> {
    public OperationList() {}
    public OperationList(Collection<? extends Operation> operations) {
        super(operations);
    }
}
