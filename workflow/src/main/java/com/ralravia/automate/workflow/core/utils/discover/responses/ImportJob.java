/*
 * Pairs an int job id with a FileTransferLocationInformation object. Both import-job creation
 * envelopes return this type. Until set, the id is 0 and the location is null.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class ImportJob {

	private int rdxJobId;
	private FileTransferLocationInformation fileTransferLocationInformation;
	
	public int getRdxJobId() {
		return rdxJobId;
	}

	public void setRdxJobId(int rdxJobId) {
		this.rdxJobId = rdxJobId;
	}

	public FileTransferLocationInformation getFileTransferLocationInformation() {
		return fileTransferLocationInformation;
	}

	public void setFileTransferLocationInformation(FileTransferLocationInformation fileTransferLocationInformation) {
		this.fileTransferLocationInformation = fileTransferLocationInformation;
	}
}
