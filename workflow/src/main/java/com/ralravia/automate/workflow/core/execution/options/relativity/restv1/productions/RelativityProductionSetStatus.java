/*
 * Receives the status of a production set job as read by Gson. It holds the job and overall status
 * strings, the imaging and producing percentages, the last run's status and error, and the
 * branding errors. With no explicit constructor, Gson relies on the implicit no-argument one and
 * leaves null any field whose key is absent from the JSON.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelativityProductionSetStatus {
	
	/**
	 * The error list and NumberOfBrandingErrors arrive as separate keys. Nothing here keeps the
	 * count equal to the list size, and either may be null.
	 */
	@SerializedName(value="BrandingErrors")
	private List<String> brandingErrors;
	
	@SerializedName(value="NumberOfBrandingErrors")
	private Integer numberOfBrandingErrors;
	
	@SerializedName(value="JobStatus")
	private String jobStatus;
	
	@SerializedName(value="Status")
	private String status;
	
	/**
	 * Held as Double so fractional progress survives; the field is null when the key is absent,
	 * which a caller must check before unboxing.
	 */
	@SerializedName(value="PercentageImaging")
	private Double percentageImaging;
	
	@SerializedName(value="PercentageProducing")
	private Double percentageProducing;
	
	@SerializedName(value="LastRunStatus")
	private String lastRunStatus;
	
	@SerializedName(value="LastRunError")
	private String lastRunError;
	
	/**
	 * Returns the deserialized list itself, so changes made through it alter this object.
	 */
	public List<String> getBrandingErrors() {
		return brandingErrors;
	}

	public void setBrandingErrors(List<String> brandingErrors) {
		this.brandingErrors = brandingErrors;
	}

	public Integer getNumberOfBrandingErrors() {
		return numberOfBrandingErrors;
	}

	public void setNumberOfBrandingErrors(Integer numberOfBrandingErrors) {
		this.numberOfBrandingErrors = numberOfBrandingErrors;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Double getPercentageImaging() {
		return percentageImaging;
	}

	public void setPercentageImaging(Double percentageImaging) {
		this.percentageImaging = percentageImaging;
	}

	public Double getPercentageProducing() {
		return percentageProducing;
	}

	public void setPercentageProducing(Double percentageProducing) {
		this.percentageProducing = percentageProducing;
	}

	public String getLastRunStatus() {
		return lastRunStatus;
	}

	public void setLastRunStatus(String lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
	}

	public String getLastRunError() {
		return lastRunError;
	}

	public void setLastRunError(String lastRunError) {
		this.lastRunError = lastRunError;
	}
}
