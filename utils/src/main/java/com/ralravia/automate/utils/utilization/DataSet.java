package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Grouping of input data of a matter, held in a data repository. Identity is dataSetId alone.
 */
public class DataSet implements Serializable {

	private String dataSetId;
	private String matterId;
	private String dataRepositoryId;
	@Sensitive
	private String dataSetName;
	private DataSetType dataSetType;

	public String getDataSetId() {
		return dataSetId;
	}

	public void setDataSetId(String dataSetId) {
		this.dataSetId = dataSetId;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getDataRepositoryId() {
		return dataRepositoryId;
	}

	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public DataSetType getDataSetType() {
		return dataSetType;
	}

	public void setDataSetType(DataSetType dataSetType) {
		this.dataSetType = dataSetType;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when dataSetId is null, so set it before hashing.
		return dataSetId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The matter and repository ids are ignored. One dataSetId under different matters or
		// repositories counts as a single data set.
		return dataSetId.equals(((DataSet) obj).dataSetId);
	}
}
