/*
 * Holds the description of one MIME type: its id, a file type, a file kind and the preferred file
 * extension. The fields are package-private, so classes in this package can reach them directly as
 * well as through the getters and setters.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class MimeType  implements Serializable {

	String mimeTypeId;
	String fileType;
	String fileKind;
	String filePreferredExtension;
	public String getMimeTypeId() {
		return mimeTypeId;
	}
	public void setMimeTypeId(String mimeTypeId) {
		this.mimeTypeId = mimeTypeId;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileKind() {
		return fileKind;
	}
	public void setFileKind(String fileKind) {
		this.fileKind = fileKind;
	}
	public String getFilePreferredExtension() {
		return filePreferredExtension;
	}
	public void setFilePreferredExtension(String filePreferredExtension) {
		this.filePreferredExtension = filePreferredExtension;
	}
}
