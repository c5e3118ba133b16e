/*
 * Serializable record of one collection. It holds an id, nullable submission, start and end epochs
 * in milliseconds, a CollectionType, state text, a completion percentage, error and warning flags,
 * the owning matter and legal hold, the submitting user, and a name and settings map marked
 * @Sensitive. Each epoch has a derived date getter for serialized output, and its paired setter
 * discards input. Identity rests on collectionId alone, so equals and hashCode ignore every other
 * field.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Collection implements Serializable {

	private String collectionId;

	/**
	 * Boxed Long so an unset time stays null. The date getters rely on this to return null instead
	 * of formatting epoch zero.
	 */
	private Long collectionSubmissionEpoch;

	private Long collectionStartEpoch;

	private Long collectionEndEpoch;

	private CollectionType collectionType;

	private String collectionState;

	/**
	 * Primitive, so it reads 0.0 until set, unlike the nullable boxed fields around it.
	 */
	private double collectionPercentageComplete;

	/**
	 * Boolean rather than boolean, so it has three states: null when never set, true, or false.
	 * The same holds for collectionHasWarnings.
	 */
	private Boolean collectionHasErrors;

	private Boolean collectionHasWarnings;

	private String matterId;

	private String legalHoldId;

	private String collectionSubmittedByUserId;
	
	@Sensitive
	private String collectionName;
	
	@Sensitive
	private Map<String, String> collectionSettings;

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public Long getCollectionSubmissionEpoch() {
		return collectionSubmissionEpoch;
	}

	public void setCollectionSubmissionEpoch(Long collectionSubmissionEpoch) {
		this.collectionSubmissionEpoch = collectionSubmissionEpoch;
	}
	
	/**
	 * Returns null for a missing epoch. Otherwise it returns an ISO-8601 string in the JVM default
	 * zone as read at call time. The start and end date getters follow the same rule.
	 */
	public String getCollectionSubmissionDate() {
		if (collectionSubmissionEpoch == null) {
			return null;
		}
		return new DateTime(collectionSubmissionEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	/**
	 * Discards its argument, so the date is always recomputed from collectionSubmissionEpoch and
	 * never stored.
	 */
	public void setCollectionSubmissionDate(String date) {
		// Not used, for serialized display purposes
	}

	public Long getCollectionStartEpoch() {
		return collectionStartEpoch;
	}

	public void setCollectionStartEpoch(Long collectionStartEpoch) {
		this.collectionStartEpoch = collectionStartEpoch;
	}
	
	public String getCollectionStartDate() {
		if (collectionStartEpoch == null) {
			return null;
		}
		return new DateTime(collectionStartEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setCollectionStartDate(String date) {
		// Not used, for serialized display purposes
	}
	
	public Long getCollectionEndEpoch() {
		return collectionEndEpoch;
	}

	public void setCollectionEndEpoch(Long collectionEndEpoch) {
		this.collectionEndEpoch = collectionEndEpoch;
	}
	
	public String getCollectionEndDate() {
		if (collectionEndEpoch == null) {
			return null;
		}
		return new DateTime(collectionEndEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setCollectionEndDate(String date) {
		// Not used, for serialized display purposes
	}

	public CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public double getCollectionPercentageComplete() {
		return collectionPercentageComplete;
	}

	public void setCollectionPercentageComplete(double collectionPercentageComplete) {
		this.collectionPercentageComplete = collectionPercentageComplete;
	}

	public Boolean getCollectionHasErrors() {
		return collectionHasErrors;
	}

	public void setCollectionHasErrors(Boolean collectionHasErrors) {
		this.collectionHasErrors = collectionHasErrors;
	}

	public Boolean getCollectionHasWarnings() {
		return collectionHasWarnings;
	}

	public void setCollectionHasWarnings(Boolean collectionHasWarnings) {
		this.collectionHasWarnings = collectionHasWarnings;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getCollectionSubmittedByUserId() {
		return collectionSubmittedByUserId;
	}

	public void setCollectionSubmittedByUserId(String collectionSubmittedByUserId) {
		this.collectionSubmittedByUserId = collectionSubmittedByUserId;
	}

	public Map<String, String> getCollectionSettings() {
		return collectionSettings;
	}

	public void setCollectionSettings(Map<String, String> collectionSettings) {
		// Stores the caller's map reference itself, so later changes to that map show through
		// getCollectionSettings.
		this.collectionSettings = collectionSettings;
	}

	public String getCollectionState() {
		return collectionState;
	}

	public void setCollectionState(String collectionState) {
		this.collectionState = collectionState;
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}
	
	@Override
	public int hashCode() {
		// collectionId must be set before hashing or comparing, since its methods are called
		// directly. Two records with the same id are equal whatever their other fields hold.
		return collectionId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Collection o = (Collection) obj;

		return collectionId.equals(o.collectionId);
	}
}
