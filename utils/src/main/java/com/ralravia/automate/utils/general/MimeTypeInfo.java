package com.ralravia.automate.utils.general;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the mime types dictionary: the mime type, its file type name and its file extensions.
 */
public class MimeTypeInfo {

	private String mimeType;
	private String fileType;
	private String preferredExtension;
	/**
	 * Starts as an empty list, so the getter returns non-null unless a setter call passed null.
	 */
	private List<String> knownExtensions = new ArrayList<>();

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getPreferredExtension() {
		return preferredExtension;
	}

	public void setPreferredExtension(String preferredExtension) {
		this.preferredExtension = preferredExtension;
	}

	public List<String> getKnownExtensions() {
		// Returns the stored list itself, so a caller's changes alter this entry.
		return knownExtensions;
	}

	public void setKnownExtensions(List<String> knownExtensions) {
		this.knownExtensions = knownExtensions;
	}
}
