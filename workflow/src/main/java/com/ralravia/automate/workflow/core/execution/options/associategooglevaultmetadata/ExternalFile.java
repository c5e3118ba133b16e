package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XML ExternalFile element; its FileName attribute names the exported file.
 */
public class ExternalFile {
	/**
	 * Kept as an attribute, so the XML names it FileName, not filename.
	 */
	@XStreamAlias("FileName")
	@XStreamAsAttribute
	private String filename;

	public String getFilename() {
		return filename;
	}
}
