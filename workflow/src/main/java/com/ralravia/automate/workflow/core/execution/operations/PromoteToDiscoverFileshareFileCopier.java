/*
 * Writes each file to a file share by resolving the destination key as a relative path under
 * fileshareFolderName, and creates missing parent folders first.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PromoteToDiscoverFileshareFileCopier extends PromoteToDiscoverFileCopier {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverFileshareFileCopier.class);
	
	String fileshareFolderName;
	
	public PromoteToDiscoverFileshareFileCopier(PromoteToDiscoverOperationImplementation operation, String fileshareFolderName) {
		this.operation = operation;
		this.fileshareFolderName = fileshareFolderName;
	}
	
	@Override
	protected void copyFile(String destinationKey, File sourceFile) throws IOException {
		Path destinationPath = Paths.get(fileshareFolderName, destinationKey);
		Path parentFolder = destinationPath.getParent();
		// A failure to create the folder is only logged, and the copy below is still attempted; if
		// it then fails, its IOException reaches the caller.
		try {
			if (!Files.exists(parentFolder)) {
				Files.createDirectories(parentFolder);
			}
		} catch (IOException e) {
			LOGGER.warn("Cannot create parent folder " + parentFolder, e);
		}
		// With no copy options, an existing target makes Files.copy throw
		// FileAlreadyExistsException, which the caller records as a failed item.
		Files.copy(sourceFile.toPath(), destinationPath);
	}

}
