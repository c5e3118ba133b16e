/*
 * Models a library of FileLibraryFile objects keyed by String, with id, name, description, creator
 * and epoch timestamps, and carries permission data through its UserPermissionModel parent. clone
 * builds a copy whose files map is a new HashMap holding a clone of every file, so changes to the
 * copy's file objects do not reach this library's. cloneLimited instead builds a fresh library
 * with only id, name, description and permissions.
 */
package com.ralravia.automate.utils.models.api.filelibrary;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class represents a File Library that contains a collection of {@link FileLibraryFile FileLibraryFiles}.
 */
public class FileLibrary extends UserPermissionModel implements Serializable, Cloneable
{
	@Schema(description = "File Library ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	@Schema(description = "File Library Name", example = "Sample File Library")
	private String name;
	@Schema(description = "File Library Description", example = "Sample description")
	private String description;
	@Schema(description = "File Library Created By", example = "jsmith@example.com")
	private String createdBy;
	@Schema(description = "File Library Created Date (Epoch)", example = "1641034800000")
	private long createdDate;
	@Schema(description = "File Library Last Changed Date (Epoch)", example = "1641034800000")
	private long lastStateChangedDate;
	/**
	 * Keys are Strings chosen by whoever fills the map; the values are what clone copies one by
	 * one.
	 */
	@Schema(description = "Library File Details")
	private Map<String, FileLibraryFile> files;

	@Override
	public FileLibrary clone()
	{
		// The parent's clone takes no try block here, so it declares no checked exception; until
		// the next line the copy shares this library's files map.
		FileLibrary clonedObject = (FileLibrary) super.clone();
		// Replaced even when files is null, so the copy always has a non-null, possibly empty map;
		// HashMap does not keep the source's iteration order.
		clonedObject.files = new HashMap<String, FileLibraryFile>();
		if(files != null)
		{
			Iterator<Entry<String,FileLibraryFile>> filesItr = files.entrySet().iterator();
			while(filesItr.hasNext())
			{
				Entry<String,FileLibraryFile> entry = filesItr.next();
				// Keys are reused, but each value is cloned, so every value must be non-null or
				// this line throws NullPointerException.
				clonedObject.files.put(entry.getKey(), entry.getValue().clone());
			}
		}
		return clonedObject;
	}

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getCreatedBy() { return createdBy; }

	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

	public long getCreatedDate() { return createdDate; }

	public void setCreatedDate(long createdDate) { this.createdDate = createdDate; }

	public long getLastStateChangedDate() { return lastStateChangedDate; }

	public void setLastStateChangedDate(long lastStateChangedDate) { this.lastStateChangedDate = lastStateChangedDate; }

	public Map<String, FileLibraryFile> getFiles() { return files; }

	public void setFiles(Map<String, FileLibraryFile> files) { this.files = files; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	/**
	 * Returns a stripped down copy of this object that contains only the id, name, description, and user permissions.
	 * @return limited clone of this file library with basic information only
	 */
	public FileLibrary cloneLimited()
	{
		// Built with the default constructor, so createdBy, both dates and files stay at null or 0
		// rather than taking this library's values.
		FileLibrary limited = new FileLibrary();
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		// Permissions come from cloneUserPermissions in the parent model and are set through its
		// setter.
		limited.setUserPermissions(this.cloneUserPermissions());
		return limited;
	}
}
