package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * The rpf part of a response, holding the jobs asked for.
 */
public class Rpf {

	/**
	 * Each Job holds its own stages, so none are listed here.
	 */
	private List<Job> jobs;

	public List<Job> getJobs() {
		return jobs;
	}
}
