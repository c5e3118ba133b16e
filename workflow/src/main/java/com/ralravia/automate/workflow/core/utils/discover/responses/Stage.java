package com.ralravia.automate.workflow.core.utils.discover.responses;

import com.ralravia.automate.utils.general.FormattingUtils;

/**
 * A stage of an RPF job, with its status (for example Active).
 */
public class Stage {

	private String status;
	/**
	 * Exposed only in printable form; no getter returns the raw name.
	 */
	private String name;

	public String getStatus() {
		return status;
	}

	/**
	 * The stage name as words, for example "ImportDocuments" gives "Import Documents".
	 */
	public String getUserPrintableStageName() {
		return FormattingUtils.camelCaseToPrintable(name);
	}
}
