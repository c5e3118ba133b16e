package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * A Document element: its DocID attribute and its Files (native, text, images).
 */
@XStreamAlias("Document")
public class Document {
	/**
	 * Read from the DocID attribute of the Document element, not from a child element.
	 */
	@XStreamAsAttribute
	@XStreamAlias("DocID")
	private String docId;

	/**
	 * Holds the children of the Files element, in document order.
	 */
	@XStreamAlias("Files")
	private List<File> files;

	public String getDocId() {
		return docId;
	}

	/**
	 * Null when the document has no Files element.
	 */
	public List<File> getFiles() {
		return files;
	}
}
