/*
 * Wraps an inner operation and exposes it through getters that either read its fields or call its
 * methods. The soft-fail and suppress-warnings setters write straight onto the wrapped operation.
 * setDisabled instead goes through the workflow execution reached from the operation's execution
 * context, and passes it a zero-based index derived from this wrapper's one-based id. Every call
 * that changes state first logs an info line naming the change.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.util.Collection;

import org.joda.time.DateTime;

/**
 * This is a wrapper around com.ralravia.automate.workflow.core.execution.operations.Operation that is only intended to
 * be used for exposure in the API.  This also means that all setters/getters should be one based.
 */
public class Operation
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Operation.class);
	private final com.ralravia.automate.workflow.core.execution.operations.Operation operation;
	private int id;

	/**
	 * Leaves id at its default of 0, so getId returns 0 for wrappers built this way.
	 */
	public Operation(final com.ralravia.automate.workflow.core.execution.operations.Operation operation)
	{
		this.operation = operation;
	}

	public Operation(final com.ralravia.automate.workflow.core.execution.operations.Operation operation, final int id)
	{
		this(operation);
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public ExecutionState getExecutionState()
	{
		return this.operation.executionState;
	}

	public String getName()
	{
		return this.operation.getOperationName();
	}

	public String getNotes()
	{
		return this.operation.notes;
	}

	public String getErrorMessage()
	{
		return this.operation.getErrorMessage();
	}

	public Collection<String> getWarningMessages()
	{
		return this.operation.getWarningMessages();
	}

	public void clearWarningMessages()
	{
		LOGGER.info("API clearing warning messages");
		this.operation.clearWarningMessages();
	}

	public DateTime getStartDateTime()
	{
		return this.operation.startDateTime;
	}

	public DateTime getFinishedDateTime()
	{
		return this.operation.finishedDateTime;
	}

	public boolean getSkippable()
	{
		return this.operation.skippable;
	}

	public boolean getDisabled()
	{
		return this.operation.disabled;
	}

	public void setDisabled(boolean disabled) throws Exception
	{
		LOGGER.info("API setting operation disabled: " + disabled);
		// Subtracting one turns the one-based id into the zero-based index the workflow execution
		// expects; for example, id 3 updates the operation at index 2.
		this.operation.getExecutionContext().workflowExecution.updateDisabledOperation(this.id - 1, disabled);
	}

	public boolean getSoftFail()
	{
		// softFail is a Boolean that may be null, and comparing it with Boolean.TRUE maps null to
		// false instead of failing on unboxing.
		return Boolean.TRUE.equals(this.operation.softFail);
	}

	public void setSoftFail(final Boolean softFail)
	{
		LOGGER.info("API setting operation softFail: " + softFail);
		this.operation.softFail = softFail;
	}

	public boolean getSuppressWarnings()
	{
		// As with softFail, a null suppressWarnings value reads as false.
		return Boolean.TRUE.equals(this.operation.suppressWarnings);
	}

	public void setSuppressWarnings(Boolean suppressWarnings)
	{
		LOGGER.info("API setting operation suppressWarnings: " + suppressWarnings);
		this.operation.suppressWarnings = suppressWarnings;
	}

	public boolean getUsesWorkers()
	{
		return this.operation.getUsesWorkers();
	}

	public DateTime getEta()
	{
		return this.operation.getEta();
	}

	public double getPercentageComplete()
	{
		return this.operation.getNormalizedPercentageComplete();
	}

	public void skipOperation()
	{
		LOGGER.info("API skipping operation");
		this.operation.skip();
	}
}
