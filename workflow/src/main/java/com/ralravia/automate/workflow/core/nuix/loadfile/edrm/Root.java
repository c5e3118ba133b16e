package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Root element of an EDRM XML load file.
 */
@XStreamAlias("Root")
public class Root {
	/**
	 * Stays null when the load file has no Batch element, so getBatch can return null.
	 */
	@XStreamAlias("Batch")
	private Batch batch;

	public Batch getBatch() {
		return batch;
	}
}
