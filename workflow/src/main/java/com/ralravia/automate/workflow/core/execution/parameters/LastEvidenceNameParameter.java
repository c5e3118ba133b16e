/*
 * Resolves a parameter to the names of the root items loaded in the most recent batch that holds
 * root items.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceNameParameter extends LastEvidenceParameter 
{
	public LastEvidenceNameParameter(String name, String description, ExecutionContext executionContext)
	{
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException
	{
		List<Item> lastEvidenceItems = getLastEvidenceItems();
		// For one item, the shortcut returns the same result as the join. Several names are joined
		// as a; b, and an empty list yields an empty string.
		if(lastEvidenceItems.size() == 1) return lastEvidenceItems.get(0).getName(); 
		List<String> evidenceNames = new ArrayList<String>();
		for (Item item : lastEvidenceItems)
		{
			evidenceNames.add(item.getName());
		}
		return String.join("; ", evidenceNames);
	}	
}
