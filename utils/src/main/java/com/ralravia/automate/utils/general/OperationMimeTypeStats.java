/*
 * Counts processed items per MIME type and stage for one operation of a job, and also holds a byte
 * volume and start and last epoch values. Each track method turns its flags into one or more stage
 * names and increments those counters in the MimeTypeStat for the MIME type, creating that entry
 * on first use. Names reported through trackItemProcessedStage are appended after the fixed stage
 * columns by getSortedStageNames.
 */
package com.ralravia.automate.utils.general;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperationMimeTypeStats implements Serializable
{
	private int operationIndex;
	private String jobId;

	/**
	 * The default constructor uses a ConcurrentHashMap, whose computeIfAbsent creates at most one
	 * MimeTypeStat per MIME type under concurrent tracking.
	 */
	private Map<String,MimeTypeStat> operationMimeTypeStats;
	private List<String> observedColumnNames;

	private long volumeStartEpoch;
	private long volumeLastEpoch;
	private long volumeBytes;

	public OperationMimeTypeStats() {
		operationMimeTypeStats = new ConcurrentHashMap<>();
		observedColumnNames = new ArrayList<>();
	}
	
	/**
	 * Shares the source's map and column list rather than copying them, so tracking on either
	 * instance shows in both; the volume fields start at 0.
	 */
	public OperationMimeTypeStats(OperationMimeTypeStats copy) {
		this.operationIndex = copy.operationIndex;
		this.jobId = copy.getJobId();
		this.operationMimeTypeStats = copy.getOperationMimeTypeStats();
		this.observedColumnNames = copy.observedColumnNames;
	}
	
	public void setOperationIndex(int index) {
		operationIndex = index;
	}

	public int getOperationIndex() {
		return operationIndex;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public Map<String, MimeTypeStat> getOperationMimeTypeStats() {
		return operationMimeTypeStats;
	}

	public void setOperationMimeTypeStats(Map<String, MimeTypeStat> operationMimeTypeStats) {
		this.operationMimeTypeStats = operationMimeTypeStats;
	}

	/**
	 * Each call counts "processed" once, and each true flag adds one count to its own stage. For
	 * example, corrupted and deleted both true adds one each to processed, corrupted and deleted.
	 */
	public void trackItemProcessedIrregular(String mimeType, boolean corrupted, boolean encrypted, boolean deleted){
		trackItemProcessedInStage(mimeType, "processed");
		if(corrupted){
			trackItemProcessedInStage(mimeType, "corrupted");
		}
		if(encrypted){
			trackItemProcessedInStage(mimeType, "encrypted");
		}
		if(deleted){
			trackItemProcessedInStage(mimeType, "deleted");
		}
	}

	public void trackItemProcessedRegular(String mimeType, String stageName){
		trackItemProcessedInStage(mimeType, stageName);
	}

	public void trackItemProcessedStage(String stageName){
		synchronized (observedColumnNames){
			// No duplicate check is made, so a stage reported twice appears twice in
			// getSortedStageNames.
			observedColumnNames.add(stageName);
		}

	}

	public void trackItemProcessedFailed(String mimeType, String stageName, boolean failed){
		// For "extract_text", this counts "extract_text_processed" and, on failure,
		// "extract_text_failed", matching the fixed columns.
		trackItemProcessedInStage(mimeType, stageName+"_processed");
		if(failed){
			trackItemProcessedInStage(mimeType, stageName+"_failed");
		}
	}

	public void trackItemProcessed(String mimeType, boolean failed){
		if(failed){
			trackItemProcessedInStage(mimeType, "failed");
		}
		trackItemProcessedInStage(mimeType, "processed");
	}
	
	private void trackItemProcessedInStage(String mimeType, String effectiveStageName){
		MimeTypeStat mimeTypeStat = operationMimeTypeStats.computeIfAbsent(mimeType, s -> new MimeTypeStat(mimeType));
		mimeTypeStat.incrementStageCount(effectiveStageName);
	}

	public List<String> getObservedColumnNames() {
		return observedColumnNames;
	}

	public void setObservedColumnNames(List<String> observedColumnNames) {
		this.observedColumnNames = observedColumnNames;
	}

	/**
	 * Builds a new list on each call: twelve fixed columns in pipeline order, then the observed
	 * names in arrival order.
	 */
	public List<String> getSortedStageNames(){
		List<String> result = new ArrayList<>();
		result.add("preparing_item_processed");
		result.add("preparing_item_failed");
		result.add("export_binary_processed");
		result.add("export_binary_failed");
		result.add("generate_image_processed");
		result.add("generate_image_failed");
		result.add("extract_text_processed");
		result.add("extract_text_failed");
		result.add("update_text_processed");
		result.add("update_text_failed");
		result.add("update_pdf_processed");
		result.add("update_pdf_failed");
		result.addAll(observedColumnNames);
		return result;
	}

	public long getVolumeBytes() {
		return volumeBytes;
	}

	public void setVolumeBytes(long volumeBytes) {
		this.volumeBytes = volumeBytes;
	}
	/**
	 * Synchronized so that concurrent additions are not lost.
	 */
	public synchronized void incrementBytes(long volumeBytes) {
		this.volumeBytes += volumeBytes;
	}

	public long getVolumeStartEpoch() {
		return volumeStartEpoch;
	}

	public void setVolumeStartEpoch(long volumeStartEpoch) {
		this.volumeStartEpoch = volumeStartEpoch;
	}

	public long getVolumeLastEpoch() {
		return volumeLastEpoch;
	}

	public void setVolumeLastEpoch(long volumeLastEpoch) {
		this.volumeLastEpoch = volumeLastEpoch;
	}
}
