/*
 * Holds the data for a parameter update submission: a workflow template ID, a map from parameter
 * type to service ID, one Parameter, a matter ID, ordered parameter values and a job queue state.
 * It is a serializable bean with paired getters and setters and no logic, so callers fill it field
 * by field and read it back.
 */
package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.models.internal.job.JobQueueState;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterUpdateSubmission implements Serializable{

	private String workflowTemplateId;
	/**
	 * Starts as an empty HashMap, so getServiceIds returns a usable map unless setServiceIds was
	 * given null; the other fields start null.
	 */
	private Map<ParameterType, String> serviceIds = new HashMap<ParameterType, String>();
	private Parameter parameter;
	private String matterId;
	/**
	 * A LinkedHashMap keeps entries in insertion order for anyone iterating the values.
	 */
	private LinkedHashMap<String, String> parameterValues;
	private JobQueueState queueState;
	
	public String getWorkflowTemplateId()
	{
		return workflowTemplateId;
	}
	
	public void setWorkflowTemplateId(String workflowTemplateId)
	{
		this.workflowTemplateId = workflowTemplateId;
	}
	
	public Map<ParameterType, String> getServiceIds()
	{
		return serviceIds;
	}
	
	public void setServiceIds(Map<ParameterType, String> serviceIds)
	{
		this.serviceIds = serviceIds;
	}
	
	public Parameter getParameter()
	{
		return parameter;
	}
	
	public void setParameter(Parameter parameter)
	{
		this.parameter = parameter;
	}
	
	public String getMatterId()
	{
		return matterId;
	}
	
	public void setMatterId(String matterId)
	{
		this.matterId = matterId;
	}

	public LinkedHashMap<String, String> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(LinkedHashMap<String, String> parameterValues) {
		this.parameterValues = parameterValues;
	}

	public JobQueueState getQueueState() {
		return queueState;
	}

	public void setQueueState(JobQueueState queueState) {
		this.queueState = queueState;
	}
}
