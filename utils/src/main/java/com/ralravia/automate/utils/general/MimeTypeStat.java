package com.ralravia.automate.utils.general;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item counts of one mime type, per stage column, within one operation.
 */
public class MimeTypeStat implements Serializable {

	private String mimeType;
	private String fileType;
	/**
	 * A concurrent map lets several threads count into one stat without losing increments.
	 */
	private Map<String, Long> columnItemCount = new ConcurrentHashMap<>();

	public MimeTypeStat() {
	}

	public MimeTypeStat(String mimeType) {
		this.mimeType = mimeType;
		this.fileType = MimeTypeUtils.getInstance().getFileType(mimeType);
	}

	public void incrementStageCount(String stageName) {
		// merge adds atomically per key, and a stage not yet seen starts at 1.
		columnItemCount.merge(stageName, 1L, Long::sum);
	}

	public long getProcessed() {
		// Returns 0 until a "processed" item has been counted.
		return columnItemCount.getOrDefault("processed", 0L);
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Map<String, Long> getColumnItemCount() {
		return columnItemCount;
	}

	public void setColumnItemCount(Map<String, Long> columnItemCount) {
		this.columnItemCount = columnItemCount;
	}
}
