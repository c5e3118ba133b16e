package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Target of a collection. Identity is the target id together with the collection id; both must be
 * set before the object is hashed or compared.
 */
public class CollectionTarget implements Serializable {

	private String targetId;
	private String collectionId;
	@Sensitive
	private String targetName;
	private CollectionTargetType targetType;
	private boolean targetHasWarnings;
	private boolean targetHasError;

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public CollectionTargetType getTargetType() {
		return targetType;
	}

	public void setTargetType(CollectionTargetType targetType) {
		this.targetType = targetType;
	}

	public boolean getTargetHasWarnings() {
		return targetHasWarnings;
	}

	public void setTargetHasWarnings(boolean targetHasWarnings) {
		this.targetHasWarnings = targetHasWarnings;
	}

	public boolean getTargetHasError() {
		return targetHasError;
	}

	public void setTargetHasError(boolean targetHasError) {
		this.targetHasError = targetHasError;
	}

	@Override
	public int hashCode() {
		// The target id is weighted by 7 so that swapping the two ids usually changes the hash.
		// For ids "a" (97) and "b" (98) the hash is 97 * 7 + 98 = 777. Overflow wraps silently.
		return (targetId.hashCode() * 7) + collectionId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The same target id in two collections gives two distinct targets. The name, the type and
		// both flags are ignored, and a null id on this object throws.
		return targetId.equals(((CollectionTarget) obj).targetId) && collectionId.equals(((CollectionTarget) obj).collectionId);
	}
}
