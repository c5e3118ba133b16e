/*
 * Serializable value object for a data repository: an id plus a name and a location, both marked
 * @Sensitive. Plain getters and setters hold the state, and equals and hashCode depend only on
 * dataRepositoryId.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Represents a data repository to associate with an activity. Data repository
 * is a container for data ingested on a particular activity.
 */
public class DataRepository implements Serializable {

	private String dataRepositoryId;

	@Sensitive
	private String dataRepositoryName;

	@Sensitive
	private String dataRepositoryLocation;

	public String getDataRepositoryId() {
		return dataRepositoryId;
	}

	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}
	
	public String getDataRepositoryName() {
		return dataRepositoryName;
	}

	public void setDataRepositoryName(String dataRepositoryName) {
		this.dataRepositoryName = dataRepositoryName;
	}

	public String getDataRepositoryLocation() {
		return dataRepositoryLocation;
	}

	public void setDataRepositoryLocation(String dataRepositoryLocation) {
		this.dataRepositoryLocation = dataRepositoryLocation;
	}

	@Override
	public int hashCode() {
		// dataRepositoryId must be set before hashing or comparing, since its methods are called
		// directly. Repositories with the same id but a different name or location are equal.
		return dataRepositoryId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		DataRepository o = (DataRepository) obj;

		return dataRepositoryId.equals(o.dataRepositoryId);
	}
}
