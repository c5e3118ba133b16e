/*
 * Tracks one computer's progress in a collection: identifiers, platform, job status, percentage
 * complete, epoch start and end times, and accumulated warnings, errors, remote log names and
 * per-task upload flags. The append and set helpers create the collections on first use. clone()
 * copies each collection into a new container, so a copy can be updated without touching the
 * original. getTrimmedError() recomputes its value from the error list on every call.
 */
package com.ralravia.automate.utils.models.api.computer;

import com.ralravia.automate.utils.ecc.responses.jobs.JobStatus;
import com.ralravia.automate.utils.models.internal.collection.ComputerPlatform;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComputerDetails implements Serializable, Cloneable {

	@Schema(description = "Computer ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Computer Name", example = "COMPUTER1")
	private String name;

	@Schema(description = "Collection ID", example = "11111111-1111-1111-1111-111111111111")
	private String collectionId;

	@Schema(description = "Computer Platform")
	private ComputerPlatform platform;

	@Schema(description = "Task Name", example = "Installing agent")
	private String taskName;

	@Schema(description = "Dataset ID", example = "11111111-1111-1111-1111-111111111111")
	private String datasetId;

	@Schema(description = "Transfer ID", example = "11111111-1111-1111-1111-111111111111")
	private String transferId;
	
	@Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
	private String userId;

	/**
	 * Maps a task number to a flag. setTaskStatus only ever stores true, and getTaskStatus reads a
	 * missing entry as false.
	 */
	@Schema(description = "Tasks Upload In Progress")
	private Map<Integer, Boolean> taskUploadStatus;

	@Schema(description = "Is Collection Ready?", example = "true")
	private boolean collectionReady;

	@Schema(description = "Remote Log Files")
	private Set<String> remoteLogs;

	@Schema(description = "Computer Logs folder")
	private String logFolder;

	@Schema(description = "Status")
	private JobStatus status;

	@Schema(description = "Execution Percentage Completion", example = "17.25")
	private double percentageComplete;
	
	@Schema(description = "Computer Has Warnings?", example = "false")
	private Boolean hasWarning;
	
	@Schema(description = "Warning Messages")
	private List<String> warnings;

	@Schema(description = "Error Messages")
	private List<String> errors;
	
	/**
	 * Cache for getTrimmedError(), overwritten on each call and with no setter.
	 */
	@Schema(description = "Trimmed Error Messages")
	private String trimmedError;
	
	@Schema(description = "Computer Started Date (Epoch)", example = "1641034800000")
	private Long startDate;
	
	@Schema(description = "Computer Ended Date (Epoch)", example = "1641034800000")
	private Long endDate;
	
	/**
	 * super.clone() does not throw here because the class implements Cloneable, so the catch
	 * branch is not reached. In the copy each collection is a new container and null fields become
	 * empty ones, while the String elements are shared.
	 */
	@Override
	protected Object clone() {
	    try {
	    	ComputerDetails clonedObject = (ComputerDetails) super.clone();
	    	//Need to make doubley sure that certain structures get cloned
	    	clonedObject.taskUploadStatus = new HashMap<Integer, Boolean>();
	    	if(taskUploadStatus != null) clonedObject.taskUploadStatus.putAll(taskUploadStatus);
	    	
	    	clonedObject.remoteLogs = new HashSet<String>();
	    	if(remoteLogs != null) clonedObject.remoteLogs.addAll(remoteLogs);
	    	
	    	clonedObject.warnings = new ArrayList<String>();
	    	if(warnings != null) clonedObject.warnings.addAll(warnings);
	    	
	    	clonedObject.errors = new ArrayList<String>();
	    	if(errors != null) clonedObject.errors.addAll(errors);
	    	
	    	return clonedObject;
	    }
	    catch (CloneNotSupportedException e) {
	        //should not happen
	        return null;
	    }
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public ComputerPlatform getPlatform() {
		return platform;
	}

	public void setPlatform(ComputerPlatform platform) {
		this.platform = platform;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public double getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(double percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public boolean getCollectionReady() {
		return collectionReady;
	}
	
	public boolean isCollectionReady() {
		return collectionReady;
	}

	public void setCollectionReady(boolean collectionReady) {
		this.collectionReady = collectionReady;
	}

	public String getTransferId() {
		return transferId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	/**
	 * Creates the set on first read, so callers can add to the returned set directly and never
	 * receive null.
	 */
	public Set<String> getRemoteLogs() {
		if(remoteLogs == null) remoteLogs = new HashSet<String>();
		return remoteLogs;
	}

	public void setRemoteLogs(Set<String> remoteLogs) {
		this.remoteLogs = remoteLogs;
	}

	public String getLogFolder() {
		return logFolder;
	}

	public void setLogFolder(String logFolder) {
		this.logFolder = logFolder;
	}
	
	/**
	 * Turns a null flag into false and stores it. appendWarning does not touch this flag, so it
	 * has to be set separately.
	 */
	public Boolean getHasWarning() {
		if(hasWarning == null) hasWarning = false;
		return hasWarning;
	}

	public void setHasWarning(Boolean hasWarning) {
		this.hasWarning = hasWarning;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
	
	/**
	 * Uses only the last error. Messages over 140 characters are cut to their first 137 plus
	 * "...", so a 200-character error becomes exactly 140 characters, while shorter ones pass
	 * unchanged. A null or empty list gives null, and the last element must be non-null for the
	 * length check.
	 */
	public String getTrimmedError(){
    	if (errors != null && errors.size() > 0) {
    		String error = errors.get(errors.size()-1);
    		if (error.length() > 140) {
    			trimmedError = error.substring(0, 137) + "...";
    		} else {
    			trimmedError = error;
    		}
    	} else {
    		trimmedError = null;
    	}
    	return trimmedError;
    }

	public Map<Integer, Boolean> getTaskUploadStatus() {
		return taskUploadStatus;
	}

	public void setTaskUploadStatus(Map<Integer, Boolean> taskUploadStatus) {
		this.taskUploadStatus = taskUploadStatus;
	}
	
	/**
	 * A null map and a missing or null entry all read as false, so the result is never null.
	 */
	public Boolean getTaskStatus(Integer taskNum) {
		if (taskUploadStatus != null && taskUploadStatus.get(taskNum) != null ) 
			return taskUploadStatus.get(taskNum);
		return false;
	}
	
	/**
	 * Sets the task to true and creates the map on first use; no matching call resets a single
	 * task.
	 */
	public void setTaskStatus(Integer taskNum) {
		if(taskUploadStatus == null) taskUploadStatus = new HashMap<Integer, Boolean>();
		taskUploadStatus.put(taskNum, true);
	}
	
	/**
	 * Creates the list on first append. Entries keep insertion order, which getTrimmedError relies
	 * on to pick the latest message.
	 */
	public void appendError(String error) {
		if(errors == null) errors = new ArrayList<String>();
		errors.add(error);
	}
	
	/**
	 * Assigns a new list instead of emptying the old one, so a list obtained earlier from
	 * getErrors keeps its entries.
	 */
	public void clearErrors() {
		errors = new ArrayList<String>();
	}
	
	public void appendWarning(String warning) {
		if(warnings == null) warnings = new ArrayList<String>();
		warnings.add(warning);
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Like clearErrors, this replaces the list and leaves earlier references to it unchanged.
	 */
	public void clearWarnings() {
		warnings = new ArrayList<String>();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
