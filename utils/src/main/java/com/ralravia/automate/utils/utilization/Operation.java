/*
 * Holds one operation's record as a serializable bean, tied to its parent Session through
 * sessionId and carrying its type, positions, timings, volume counters, settings, per-MIME-type
 * volumes and utilization records. Times live only as epoch milliseconds. Each string date getter
 * formats its epoch on demand with Joda-Time in the JVM default zone, and the matching string
 * setter ignores its argument, so only the epoch setters change a time. Identity rests solely on
 * operationId, which must be set before an instance is hashed, compared or used as a set member or
 * map key.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents an operation within a Nuix session.
 * <p>
 * Dates are stored as epoch milliseconds and converted to ISO 8601 date strings 
 * in the default time zone when the date getters are called.
 * <p>
 * Operations link back to their parent session via sessionId.
 *
 */
public class Operation implements Serializable {

	/**
	 * Sole key for equals and hashCode; every other field may differ between two operations that
	 * count as equal.
	 */
	private String operationId;
	/**
	 * Holds the parent Session's sessionId; nothing here checks that such a session exists.
	 */
	private String sessionId;
	private int operationExecutionPosition;
	private int operationWorkflowPosition;
	private OperationType operationType;
	private String operationName;
	/**
	 * Epoch times are in milliseconds and default to 0 when unset, which the date getters still
	 * format as the epoch instant rather than returning null.
	 */
	private long operationStartEpoch;
	private long operationEndEpoch;
	private long operationNextEventEpoch;
	private String nuixCaseId;
	private String relativityWorkspaceArtifactId;
	/**
	 * Both lists are kept by reference: the setters store the caller's list and the getters hand
	 * that same list back, so changes made through either side show up here.
	 */
	private List<MimeTypeVolume> mimeTypeVolumes;
	private List<OperationSetting> operationSettings;
	private UtilizationRecords utilizationRecords;
	private boolean operationHasWarnings;
	private boolean operationHasError;

	/**
	 * Boxed so that null can mean no value was set, unlike the primitive counters below, which
	 * read 0 when unset.
	 */
	private Double operationPercentageOnShift; 

	private int nuixWorkers;

	
	/**
	 * Counters default to 0; no method here adds them up or checks them against each other.
	 */
	private long itemsCount;
	private long pagesCount;
	
	
	private long physicalCount;
	private long physicalSize;
	
	private long auditedCount;
	private long auditedSize;
	
	private long digestSize;
	
	public OperationType getOperationType() {
		return operationType;
	}
	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public int getOperationWorkflowPosition() {
		return operationWorkflowPosition;
	}
	public void setOperationWorkflowPosition(int operationWorkflowPosition) {
		this.operationWorkflowPosition = operationWorkflowPosition;
	}
	
	/**
	 * Builds a new DateTime from the stored millis on each call and renders it in ISO 8601 form
	 * with the default zone's offset, so the same epoch prints differently on hosts set to
	 * different zones.
	 */
	public String getOperationStartDate() {
		return new DateTime(operationStartEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	/**
	 * Discards its argument; a date string written here is lost, and the start time changes only
	 * through setOperationStartEpoch.
	 */
	public void setOperationStartDate(String date) {
		// Date is read-only, conversion is from epoch millis
	}

	
	public long getOperationStartEpoch() {
		return operationStartEpoch;
	}
	public void setOperationStartEpoch(long operationStartEpoch) {
		this.operationStartEpoch = operationStartEpoch;
	}
	
	
	public String getOperationEndDate() {
		return new DateTime(operationEndEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	public void setOperationEndDate(String date) {
		// Date is read-only, conversion is from epoch millis
	}
	
	public long getOperationEndEpoch() {
		return operationEndEpoch;
	}
	public void setOperationEndEpoch(long operationEndEpoch) {
		this.operationEndEpoch = operationEndEpoch;
	}
	
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return mimeTypeVolumes;
	}
	public void setMimeTypeVolumes(List<MimeTypeVolume> mimeTypeVolumes) {
		this.mimeTypeVolumes = mimeTypeVolumes;
	}
	public List<OperationSetting> getOperationSettings() {
		return operationSettings;
	}
	public void setOperationSettings(List<OperationSetting> operationSettings) {
		this.operationSettings = operationSettings;
	}
	public int getOperationExecutionPosition() {
		return operationExecutionPosition;
	}
	public void setOperationExecutionPosition(int operationExecutionPosition) {
		this.operationExecutionPosition = operationExecutionPosition;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getOperationId() {
		return operationId;
	}
	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public long getOperationNextEventEpoch() {
		return operationNextEventEpoch;
	}
	
	public void setOperationNextEventEpoch(long operationNextEventEpoch) {
		this.operationNextEventEpoch = operationNextEventEpoch;
	}
	
	public String getOperationNextEventDate() {
		return new DateTime(operationNextEventEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	public void setOperationNextEventDate(String date) {
		// Date is read-only, conversion is from epoch millis
	}
	
	public boolean getOperationHasWarnings() {
		return operationHasWarnings;
	}
	public void setOperationHasWarnings(boolean operationHasWarnings) {
		this.operationHasWarnings = operationHasWarnings;
	}


	public boolean getOperationHasError() {
		return operationHasError;
	}
	public void setOperationHasError(boolean operationHasError) {
		this.operationHasError = operationHasError;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if operationId is null, so an operation without an id cannot
		// be placed in a HashSet or used as a HashMap key.
		return operationId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain Operation
		// even with the same operationId.
		if (getClass() != obj.getClass())
			return false;
		Operation other = (Operation) obj;
		// Compares the same field hashCode uses, so equal operations always share a hash.
		return operationId.equals(other.operationId);
	}
	
	public Double getOperationPercentageOnShift() {
		return operationPercentageOnShift;
	}
	
	public void setOperationPercentageOnShift(Double operationPercentageOnShift) {
		this.operationPercentageOnShift = operationPercentageOnShift;
	}
	
	
	
	public UtilizationRecords getUtilizationRecords() {
		return utilizationRecords;
	}
	public void setUtilizationRecords(UtilizationRecords utilizationRecords) {
		this.utilizationRecords = utilizationRecords;
	}
	public int getNuixWorkers() {
		return nuixWorkers;
	}
	public void setNuixWorkers(int nuixWorkers) {
		this.nuixWorkers = nuixWorkers;
	}
	public long getItemsCount() {
		return itemsCount;
	}
	public void setItemsCount(long itemsCount) {
		this.itemsCount = itemsCount;
	}
	public long getPagesCount() {
		return pagesCount;
	}
	public void setPagesCount(long pagesCount) {
		this.pagesCount = pagesCount;
	}
	public long getPhysicalCount() {
		return physicalCount;
	}
	public void setPhysicalCount(long physicalCount) {
		this.physicalCount = physicalCount;
	}
	public long getPhysicalSize() {
		return physicalSize;
	}
	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = physicalSize;
	}
	public long getAuditedCount() {
		return auditedCount;
	}
	public void setAuditedCount(long auditedCount) {
		this.auditedCount = auditedCount;
	}
	public long getAuditedSize() {
		return auditedSize;
	}
	public void setAuditedSize(long auditedSize) {
		this.auditedSize = auditedSize;
	}
	public long getDigestSize() {
		return digestSize;
	}
	public void setDigestSize(long digestSize) {
		this.digestSize = digestSize;
	}

	public String getRelativityWorkspaceArtifactId() {
		return relativityWorkspaceArtifactId;
	}

	public void setRelativityWorkspaceArtifactId(String relativityWorkspaceArtifactId) {
		this.relativityWorkspaceArtifactId = relativityWorkspaceArtifactId;
	}
	
}
