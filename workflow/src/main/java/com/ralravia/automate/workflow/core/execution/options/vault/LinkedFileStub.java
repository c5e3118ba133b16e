/*
 * Extracts a file name and a display name from a metadata document. isValid reports whether a file
 * name was found.
 */
package com.ralravia.automate.workflow.core.execution.options.vault;

import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Document;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.ExternalFile;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.File;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Tag;

import java.util.List;

public class LinkedFileStub 
{
	private String fileName;
	private String name;
	
	public LinkedFileStub(Document document)
	{
		List<File> files = document.getFiles();
		List<Tag> tags = document.getTags();
		// With no files or no tags, both fields stay null, so the stub is invalid even when a file
		// exists.
		if(files == null || files.isEmpty()) return;
		if(tags == null || tags.isEmpty()) return;
	
		// Only the first file is consulted. A missing external file or filename leaves fileName
		// null.
		ExternalFile externalFile = files.get(0).getExternalFile();
		if (externalFile != null && externalFile.getFilename() != null)
		{
			this.fileName = externalFile.getFilename();
		}
		// The first tag named #Title, compared ignoring case, supplies the name. Later matches are
		// ignored.
		for (Tag tag : tags)
		{
			if(tag.getTagName().equalsIgnoreCase("#Title"))
			{
				this.name = tag.getTagValue();
				break;
			}
		}
		// Without a title tag, the name falls back to the file name, which may itself be null.
		if (this.name == null)
		{
			this.name = this.fileName;
		}
	}
	
	public boolean isValid()
	{
		if (this.fileName == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public String getFileName() 
	{
		return this.fileName;
	}

	public String getName() 
	{
		return this.name;
	}
}
