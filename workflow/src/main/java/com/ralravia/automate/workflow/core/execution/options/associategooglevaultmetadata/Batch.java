package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * XML Batch element; its Documents child lists the exported documents.
 */
public class Batch {
	/**
	 * Left null when the XML has no Documents element.
	 */
	@XStreamAlias("Documents")
	private List<Document> documents;

	public List<Document> getDocuments() {
		return documents;
	}
}
