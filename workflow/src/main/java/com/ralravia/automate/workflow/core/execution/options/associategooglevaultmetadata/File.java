/*
 * Holds one ExternalFile read from Google Vault metadata XML; the XStreamAlias on the field maps a
 * nested ExternalFile element to it once Serializer processes this class's annotations.
 */
package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class File {
	@XStreamAlias("ExternalFile")
	private ExternalFile externalFile;

	public ExternalFile getExternalFile() {
		return externalFile;
	}

	public void setExternalFile(ExternalFile externalFile) {
		this.externalFile = externalFile;
	}
}
