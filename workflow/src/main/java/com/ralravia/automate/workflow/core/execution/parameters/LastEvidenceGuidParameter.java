/*
 * Resolves a parameter to the GUIDs of the root items from the latest batch that loaded root
 * items.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceGuidParameter extends LastEvidenceParameter {

	public LastEvidenceGuidParameter(String name, String description,	ExecutionContext executionContext) 
	{
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException
	{
		List<Item> lastEvidenceItems = getLastEvidenceItems();
		// One item gives a bare GUID. Two give (g1 OR g2), a parenthesized OR group, and an empty
		// list gives ().
		if(lastEvidenceItems.size() == 1) return lastEvidenceItems.get(0).getGuid(); 
		List<String> evidenceGuids = new ArrayList<String>();
		for (Item item : lastEvidenceItems) 
		{
			evidenceGuids.add(item.getGuid());
		}
		return "(" + String.join(" OR ", evidenceGuids) + ")";
	}
}
