package com.ralravia.automate.utils.models.internal.vault.export;

import java.util.List;

/**
 * Describes a cloud storage location to export files to. A cloud storage sink file describes the type of file and where
 * to place it in the destination cloud storage bucket.
 */
public class CloudStorageSink {
	/**
	 * Starts null until setFiles is called; the list is stored and returned as given, not copied.
	 */
	private List<CloudStorageFile> files;

	public List<CloudStorageFile> getFiles() {
		return files;
	}

	public void setFiles(List<CloudStorageFile> files) {
		this.files = files;
	}
}
