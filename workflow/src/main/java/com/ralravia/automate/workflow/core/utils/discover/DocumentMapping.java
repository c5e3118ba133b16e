/*
 * Records where one document's native, PDF, text and image files sit, plus its field values, under
 * both a guid and a docId. The getDocIdBased methods return copies of the stored paths with every
 * occurrence of guid replaced by docId, and leave the stored paths unchanged. Image paths are
 * gathered one at a time through addImagePath.
 */
package com.ralravia.automate.workflow.core.utils.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentMapping {
	private String guid;
	private String docId;
	private String nativePath;
	private String pdfNativePath;
	private String textPath;
	private List<String> imagePaths;
	private Map<String,Object> fields;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getNativePath() {
		return nativePath;
	}
	
	public String getPdfNativePath() {
		return pdfNativePath;
	}

	public void setPdfNativePath(String pdfNativePath) {
		this.pdfNativePath = pdfNativePath;
	}
	
	/**
	 * Example: nativePath "/out/ab12/ab12.pdf" with guid "ab12" and docId "DOC-7" gives
	 * "/out/DOC-7/DOC-7.pdf". A null guid or docId makes String.replace throw
	 * NullPointerException.
	 */
	public String getDocIdBasedNativePath() {
		if (nativePath != null)
			return nativePath.replace(guid, docId);
		return null;
	}

	public void setNativePath(String nativePath) {
		this.nativePath = nativePath;
	}

	public String getTextPath() {
		return textPath;
	}
	
	public String getDocIdBasedTextPath() {
		if (textPath != null)
			return textPath.replace(guid, docId);
		return null;
	}

	public void setTextPath(String textPath) {
		this.textPath = textPath;
	}

	/**
	 * Synchronized so that concurrent adds share one lazily created list. getImagePaths is not
	 * synchronized; it returns that live list, or null before the first add.
	 */
	public synchronized void addImagePath(String path) {
		if (imagePaths == null) {
			imagePaths = new ArrayList<String>();
		}
		imagePaths.add(path);
	}

	public List<String> getImagePaths() {
		return imagePaths;
	}
	
	/**
	 * Returns null, not an empty list, when no image path was ever added.
	 */
	public List<String> getDocIdBasedImagePaths() {
		if (imagePaths != null) {
			List<String> result = new ArrayList<String>();
			for (String path : imagePaths)
				result.add(path.replace(guid, docId));
			return result;
		}
		return null;
	}

	public Map<String,Object> getFields() {
		return fields;
	}

	public void setFields(Map<String,Object> fields) {
		this.fields = fields;
	}

}
