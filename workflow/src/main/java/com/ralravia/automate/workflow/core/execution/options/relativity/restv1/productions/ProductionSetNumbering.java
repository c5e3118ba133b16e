/*
 * Holds the numbering settings of a production set as Gson-mapped fields: plain values plus one
 * nested ProductionSetAttachmentRelationalField. Nothing is defaulted or validated. The type,
 * prefix, suffix, start number and digit count are sent exactly as set, and under Gson's default
 * settings any left null is dropped from the JSON.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

public class ProductionSetNumbering {
	/**
	 * A free string; nothing here limits it to a fixed set of values.
	 */
	@SerializedName(value="NumberingType")
	private String numberingType;

	@SerializedName(value="BatesPrefix")
	private String batesPrefix;

	@SerializedName(value="BatesSuffix")
	private String batesSuffix;

	/**
	 * A wrapper Integer, so null means unset rather than zero. Neither sign nor range is checked.
	 */
	@SerializedName(value="BatesStartNumber")
	private Integer batesStartNumber;

	@SerializedName(value="NumberOfDigitsForDocumentNumbering")
	private Integer numberOfDigitsForDocumentNumbering;

	/**
	 * Stays null unless set. A new ProductionSetAttachmentRelationalField brings zero IDs, an
	 * empty guid array and an empty name, so only the parts that matter need setting.
	 */
	@SerializedName(value="AttachmentRelationalField")
	private ProductionSetAttachmentRelationalField attachmentRelationalField;

	public String getNumberingType() {
		return numberingType;
	}

	public void setNumberingType(String numberingType) {
		this.numberingType = numberingType;
	}

	public String getBatesPrefix() {
		return batesPrefix;
	}

	public void setBatesPrefix(String batesPrefix) {
		this.batesPrefix = batesPrefix;
	}

	public String getBatesSuffix() {
		return batesSuffix;
	}

	public void setBatesSuffix(String batesSuffix) {
		this.batesSuffix = batesSuffix;
	}

	public Integer getBatesStartNumber() {
		return batesStartNumber;
	}

	public void setBatesStartNumber(Integer batesStartNumber) {
		this.batesStartNumber = batesStartNumber;
	}

	public Integer getNumberOfDigitsForDocumentNumbering() {
		return numberOfDigitsForDocumentNumbering;
	}

	public void setNumberOfDigitsForDocumentNumbering(
			Integer numberOfDigitsForDocumentNumbering) {
		this.numberOfDigitsForDocumentNumbering = numberOfDigitsForDocumentNumbering;
	}

	public ProductionSetAttachmentRelationalField getAttachmentRelationalField() {
		return attachmentRelationalField;
	}

	public void setAttachmentRelationalField(
			ProductionSetAttachmentRelationalField attachmentRelationalField) {
		this.attachmentRelationalField = attachmentRelationalField;
	}
}
