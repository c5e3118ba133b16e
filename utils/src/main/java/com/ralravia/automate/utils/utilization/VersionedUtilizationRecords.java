package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Represents a versioned {@link UtilizationRecords} item.
 */
public class VersionedUtilizationRecords implements Serializable{

	/**
	 * Wrapper pairing records with producer metadata; all fields start null or zero and are stored
	 * without copying or checks.
	 */
	private UtilizationRecords utilizationRecords; // Utilization records.
	private String producerVersion; // The version under which the collections were retrieved.
	private String producerProduct; // The product (e.g., Nuix, Automate).
	/**
	 * The list is returned as stored, so callers that change it change this record.
	 */
	private List<String> warnings; // Any warnings raised during the determination of the collections.
	/**
	 * A Set, so duplicate options collapse to one entry.
	 */
	private Set<String> scanOptions; // The list of scan options selected when the collections were retrieved.
	/**
	 * Unit is not fixed here; compare with the epoch-millisecond fields elsewhere before assuming.
	 */
	private long scanTime; // The time at which the collections were retrieved.

	/**
	 * @return The utilization records.
	 */
	public UtilizationRecords getUtilizationRecords(){
		return utilizationRecords;
    }

	/**
	 * @param utilizationRecords
	 *            The utilization records.
	 */
	public void setUtilizationRecords(UtilizationRecords utilizationRecords){
		this.utilizationRecords = utilizationRecords;
    }

	/**
	 * @return The version under which the collections were retrieved.
	 */
	public String getProducerVersion(){
		return producerVersion;
    }

	/**
	 * @param producerVersion
	 *            The version under which the collections were retrieved.
	 */
	public void setProducerVersion(String producerVersion){
		this.producerVersion = producerVersion;
    }

	/**
	 * @return The product (e.g., Nuix, Automate) under which the collections were retrieved.
	 */
	public String getProducerProduct(){
		return producerProduct;
    }

	/**
	 * @param producerProduct
	 *            The product (e.g., Nuix, Automate) under which the collections were retrieved.
	 */
	public void setProducerProduct(String producerProduct){
		this.producerProduct = producerProduct;
    }

	/**
	 * @return Any warnings raised during the determination of the collections.
	 */
	public List<String> getWarnings(){
		return warnings;
    }

	/**
	 * @param warnings
	 *            Any warnings raised during the determination of the collections.
	 */
	public void setWarnings(List<String> warnings){
		this.warnings = warnings;
    }

	/**
	 * @return The time at which the collections were retrieved.
	 */
	public long getScanTime(){
		return scanTime;
    }

	/**
	 * @param scanTime
	 *            The time at which the collections were retrieved.
	 */
	public void setScanTime(long scanTime){
		this.scanTime = scanTime;
    }

	/**
	 * @return The list of scan options selected when the collections were retrieved.
	 */
	public Set<String> getScanOptions(){
		return scanOptions;
	}

	/**
	 * @param scanOptions
	 *            The list of scan options selected when the collections were retrieved.
	 */
	public void setScanOptions(Set<String> scanOptions){
		this.scanOptions = scanOptions;
	}
}
