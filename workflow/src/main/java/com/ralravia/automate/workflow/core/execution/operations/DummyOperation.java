/*
 * Declares an operation with no fields or behaviour of its own beyond Operation, registered under
 * the DUMMY_OPERATION alias in native execution mode.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;

@OperationMetadata(alias = OperationAlias.DUMMY_OPERATION, mode = ExecutionMode.AUTOMATE_NATIVE)
public class DummyOperation extends Operation {}
