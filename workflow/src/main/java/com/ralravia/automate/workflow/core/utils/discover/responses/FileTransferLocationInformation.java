package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * The S3 location and temporary credentials an import job's files are copied to.
 */
public class FileTransferLocationInformation {

	private String regionEndpoint;
	private String bucketName;
	private String rootPrefix;
	/**
	 * accessKey, secretAccessKey and token form one set of temporary credentials and must be used
	 * together with bucketName and rootPrefix.
	 */
	private String accessKey;
	private String secretAccessKey;
	private String token;

	public String getRegionEndpoint() {
		return regionEndpoint;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getRootPrefix() {
		return rootPrefix;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public String getToken() {
		return token;
	}
}
