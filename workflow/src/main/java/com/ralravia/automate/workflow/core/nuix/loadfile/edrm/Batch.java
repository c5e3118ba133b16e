package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * The Batch element, holding the Documents list of the load file.
 */
@XStreamAlias("Batch")
public class Batch {
	/**
	 * Filled by XStream from the Documents element, and the getter hands back this same list.
	 */
	@XStreamAlias("Documents")
	private List<Document> documents;

	public List<Document> getDocuments() {
		return documents;
	}
}
