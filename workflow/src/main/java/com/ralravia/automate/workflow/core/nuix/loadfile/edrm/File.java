package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A File element: its FileType attribute (Native, Text, Image) and the ExternalFile it points to.
 */
@XStreamAlias("File")
public class File {
	/**
	 * Kept as the raw attribute text, so callers compare it against Native, Text or Image
	 * themselves.
	 */
	@XStreamAsAttribute
	@XStreamAlias("FileType")
	private String fileType;

	/**
	 * A nested element rather than an attribute.
	 */
	@XStreamAlias("ExternalFile")
	private ExternalFile externalFile;

	public String getFileType() {
		return fileType;
	}

	public ExternalFile getExternalFile() {
		return externalFile;
	}
}
