/*
 * Event object for operation listeners; it carries only the source object.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import java.util.EventObject;

public class OperationEvent extends EventObject {

	public OperationEvent(Object source) {
		super(source);
	}

}
