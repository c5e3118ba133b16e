/*
 * Mutable holder grouping one matter, client, set of client pools, workflow library and workflow;
 * each field is null until its setter runs, and getters return exactly what was stored.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;

import java.util.Set;

public class AllowedValueObjects
{
	private Matter matter;
	private Client client;
	private Set<ClientPool> clientPools;
	private WorkflowLibrary workflowLibrary;
	/**
	 * This is the workflow-library model, not the execution Workflow used by the scheduler's
	 * serialization code.
	 */
	private Workflow workflow;

	public Matter getMatter()
	{
		return matter;
	}

	public void setMatter(Matter matter)
	{
		this.matter = matter;
	}

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	public Set<ClientPool> getClientPools()
	{
		return clientPools;
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set show through getClientPools.
	 */
	public void setClientPools(Set<ClientPool> clientPools)
	{
		this.clientPools = clientPools;
	}

	public WorkflowLibrary getWorkflowLibrary()
	{
		return workflowLibrary;
	}

	public void setWorkflowLibrary(WorkflowLibrary workflowLibrary)
	{
		this.workflowLibrary = workflowLibrary;
	}

	public Workflow getWorkflow()
	{
		return workflow;
	}

	public void setWorkflow(Workflow workflow)
	{
		this.workflow = workflow;
	}
}
