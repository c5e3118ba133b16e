/*
 * Copies an item's exported native, text and image files from the local export folder to a
 * destination that each subclass defines through copyFile, and reports each item's outcome to the
 * owning operation. copyItemFiles looks up the item's DocumentMapping by GUID. For each file it
 * builds a source path under the export folder's Part<exportPart> subfolder and a forward-slash
 * destination key under exportFolderName, then passes the pair to copyFile. A failed copy is
 * recorded in the operation's shared failedItems list and errorCopyingFiles counter, and
 * processing goes on. The operation field must be set before copyItemFiles runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.discover.DocumentMapping;
import com.ralravia.automate.workflow.core.utils.discover.responses.ImportJob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import nuix.Item;

import org.apache.commons.lang3.StringUtils;

public abstract class PromoteToDiscoverFileCopier {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverFileCopier.class);

	/**
	 * Shared with the owning operation: the subclass constructors assign it, and the copy path
	 * reads its export settings and updates its failure and progress counters.
	 */
	PromoteToDiscoverOperationImplementation operation;
	
	protected abstract void copyFile(String destinationKey, File sourceFile) throws IOException;
	
	public void copyItemFiles(Item item, ImportJob importJob, DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping) {
		// Collects failures from the native, text and image copies, so a single failed copy marks
		// the whole item as failed even when the other copies succeed.
		boolean itemFailed = false;
		DocumentMapping documentMapping = documentsMapping.get(item.getGuid());
		// An unmapped item is only added to failedItems: it is not counted in
		// loadItemsProcessedInStage and is not passed to itemHandled.
		if (documentMapping == null) {
			operation.failedItems.add(item);
			LOGGER.warn("Item " + item.getGuid() + " does not have a file mapping");
		} else {
			
			if (documentMapping.getNativePath() != null) {
				final Path exportedPath = Paths.get(operation.exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getNativePath());
				String docIdBasedNativePath = documentMapping.getDocIdBasedNativePath();
				// When PDF pages are produced and the doc-id native name ends in .pdf in any case,
				// the native gets a _Native suffix, and the mapping is updated so later readers
				// see it: "DOC0001.PDF" loses its last four characters and becomes
				// "DOC0001_Native.pdf".
				if (operation.pagePdf && StringUtils.endsWithIgnoreCase(docIdBasedNativePath, ".pdf")) {
					String nativePdfFilePath = docIdBasedNativePath;
					nativePdfFilePath = nativePdfFilePath.substring(0, nativePdfFilePath.length() - ".pdf".length()) +
							         "_Native.pdf";
					documentMapping.setPdfNativePath(nativePdfFilePath);
					docIdBasedNativePath = documentMapping.getPdfNativePath();
				}
				// Backslashes become forward slashes, so "Export1" plus "NATIVES\DOC1.msg" gives
				// the key "Export1/NATIVES/DOC1.msg".
				String destinationKey = (operation.exportFolderName + "/" + docIdBasedNativePath).replace("\\", "/");
				
				try {
					copyFile(destinationKey, exportedPath.toFile());
				} catch (IOException e) {
					operation.failedItems.add(item);
					LOGGER.warn("Cannot copy " + exportedPath.toString() + " to " + destinationKey, e);
					operation.errorCopyingFiles.incrementAndGet();
					itemFailed = true;
				}
			}
			
			if (documentMapping.getTextPath() != null) {
				final Path exportedPath = Paths.get(operation.exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getTextPath());
				String destinationKey = (operation.exportFolderName + "/" + documentMapping.getDocIdBasedTextPath()).replace("\\", "/");
				
				try {
					copyFile(destinationKey, exportedPath.toFile());
				} catch (IOException e) {
					operation.failedItems.add(item);
					LOGGER.warn("Cannot copy " + exportedPath.toString() + " to " + destinationKey, e);
					operation.errorCopyingFiles.incrementAndGet();
					itemFailed = true;
				}
			}
			
			if (documentMapping.getImagePaths() != null) {
				final List<String> imagePaths = documentMapping.getImagePaths();
				final List<String> docIdBasedPdfPath = documentMapping.getDocIdBasedImagePaths();
				// The two lists are paired by index, so getDocIdBasedImagePaths must have at least
				// as many entries as getImagePaths.
				for (int i = 0; i < imagePaths.size(); i++) {
					final Path exportedPath = Paths.get(operation.exportFolder, "/Part" + loadDetails.exportPart, imagePaths.get(i));
					String destinationKey = (operation.exportFolderName + "/" + docIdBasedPdfPath.get(i)).replace("\\", "/");
					
					try {
						copyFile(destinationKey, exportedPath.toFile());
					} catch (IOException e) {
						operation.failedItems.add(item);
						LOGGER.warn("Cannot copy " + exportedPath.toString() + " to " + destinationKey, e);
						operation.errorCopyingFiles.incrementAndGet();
						itemFailed = true;
					}
				}
			}
			// The item counts as processed once here, whether it failed or not, and is reported
			// under the "upload_files" stage with its type name.
			operation.loadItemsProcessedInStage.incrementAndGet();
			String stage = "upload_files";
			String mimeType = item.getType().getName();
			operation.itemHandled(mimeType, stage, null, itemFailed);
		}
	}	
	
}
