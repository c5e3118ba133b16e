/*
 * Uploads each exported file as an S3 object in a fixed bucket. The object key is the import job's
 * root prefix followed by the destination key.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJob;

import java.io.File;
import java.io.IOException;

public class PromoteToDiscoverS3FileCopier extends PromoteToDiscoverFileCopier{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverS3FileCopier.class);
	
	private String bucketName;
	private AmazonS3 s3Client;
	/**
	 * The root prefix is read from this job on every copy.
	 */
	private ImportJob importJob;
	
	public PromoteToDiscoverS3FileCopier(PromoteToDiscoverOperationImplementation operation, ImportJob importJob, String bucketName, AmazonS3 s3Client) {
		this.operation = operation;
		this.bucketName = bucketName;
		this.s3Client = s3Client;
		this.importJob = importJob;
	}
	
	@Override
	protected void copyFile(final String destinationKey, final File sourceFile) throws IOException {
		try {
			// Key example: root prefix "r" and destination key "Export1/NATIVES/DOC1.msg" give the
			// key "r/Export1/NATIVES/DOC1.msg".
			final PutObjectRequest request = new PutObjectRequest(bucketName,
					importJob.getFileTransferLocationInformation().getRootPrefix() + "/" + destinationKey, sourceFile);
			s3Client.putObject(request);
		} catch (SdkClientException e) {
			throw new IOException(e);
		}
	}

	

}
