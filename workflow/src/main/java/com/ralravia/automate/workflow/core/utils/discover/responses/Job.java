package com.ralravia.automate.workflow.core.utils.discover.responses;

import com.ralravia.automate.utils.general.FormattingUtils;

import java.util.List;

/**
 * An RPF job: its status, when it finished (null while it runs) and its stages.
 */
public class Job {

	private String status;
	private String dateFinished;
	private List<Stage> stages;

	public String getStatus() {
		return status;
	}

	/**
	 * The status as words, for example "SucceededWithWarnings" gives "Succeeded With Warnings".
	 */
	public String getUserPrintableStatus() {
		return FormattingUtils.camelCaseToPrintable(status);
	}

	public String getDateFinished() {
		return dateFinished;
	}

	public List<Stage> getStages() {
		return stages;
	}
}
