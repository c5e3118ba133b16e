package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * XML Document element: its DocID attribute, the Tags holding its metadata and the Files it was
 * exported to.
 */
public class Document {
	@XStreamAlias("DocID")
	@XStreamAsAttribute
	private String docId;

	@XStreamAlias("Tags")
	private List<Tag> tags;

	/**
	 * File resolves to a class in this package, since java.io.File is not imported.
	 */
	@XStreamAlias("Files")
	private List<File> files;

	public String getDocId() {
		return docId;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public List<File> getFiles() {
		return files;
	}
}
