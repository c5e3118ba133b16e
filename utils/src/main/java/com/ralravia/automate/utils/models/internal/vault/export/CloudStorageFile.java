package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * A file of an export in cloud storage: the bucket and the object name it is kept under, and its
 * size in bytes (as text, the way the API gives it).
 */
public class CloudStorageFile {
	private String bucketName;
	private String objectName;
	/**
	 * Kept as text. A caller needing the number parses it, for example "1048576", as a long so
	 * that large files fit.
	 */
	private String size;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
