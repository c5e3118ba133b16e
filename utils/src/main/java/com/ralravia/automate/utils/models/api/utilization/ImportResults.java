/*
 * Carries two counts, existing and new records, as public fields that the accessors also read and
 * write; the no-argument constructor leaves both at 0.
 */
package com.ralravia.automate.utils.models.api.utilization;

public class ImportResults
{
	public long existingRecords;
	public long newRecords;
	
	public ImportResults()
	{
		
	}
	
	public ImportResults(long existingRecords, long newRecords)
	{
		this.existingRecords = existingRecords;
		this.newRecords = newRecords;
	}

	public long getExistingRecords()
	{
		return existingRecords;
	}

	public void setExistingRecords(long existingRecords)
	{
		this.existingRecords = existingRecords;
	}

	public long getNewRecords()
	{
		return newRecords;
	}

	public void setNewRecords(long newRecords)
	{
		this.newRecords = newRecords;
	}
}
