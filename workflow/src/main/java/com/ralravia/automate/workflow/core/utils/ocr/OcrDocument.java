package com.ralravia.automate.workflow.core.utils.ocr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A document to OCR: the image files of its pages, the base name its outputs are named after and
 * the extension of its first image.
 */
public class OcrDocument {
	private String baseName;
	private String fileExtension;
	private final List<Path> imagePaths = new ArrayList<>();

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * Returns the list field itself, which is never null, so pages are added through this getter.
	 */
	public List<Path> getImagePaths() {
		return imagePaths;
	}
}
