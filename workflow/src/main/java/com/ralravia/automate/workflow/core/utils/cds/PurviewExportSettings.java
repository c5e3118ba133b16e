/*
 * Holds the option set of an export as a plain mutable bean: a premium-features flag, two scope
 * strings, a format string and a row of on/off output choices. Setters store values as given, and
 * nothing checks combinations, such as source path truncation being on while source path output is
 * off.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public class PurviewExportSettings {
	/**
	 * Defaults to false until its setter runs.
	 */
	private boolean premiumFeaturesEnabled;
	/**
	 * Scope values are free-form strings. This class neither parses them nor restricts them to a
	 * fixed set, and both stay null until set.
	 */
	private String scopedItems;
	private String scopedItemsExpansion;

	/**
	 * The output toggles are independent booleans read through is-prefixed getters, and each
	 * defaults to false.
	 */
	private boolean outputReport;
	private boolean outputContent;
	private boolean outputRedaction;
	private boolean outputText;
	/**
	 * The format is a plain string, null until set, and no accepted values are defined here.
	 */
	private String outputFormat;
	private boolean outputTag;
	private boolean outputSourcePath;
	private boolean outputSourcePathTruncation;
	private boolean outputFriendlyName;
	private boolean outputOptimizedPartitionSize;

	public boolean isOutputContent() {
		return outputContent;
	}

	public void setOutputContent(boolean outputContent) {
		this.outputContent = outputContent;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public boolean isOutputFriendlyName() {
		return outputFriendlyName;
	}

	public void setOutputFriendlyName(boolean outputFriendlyName) {
		this.outputFriendlyName = outputFriendlyName;
	}

	public boolean isOutputOptimizedPartitionSize() {
		return outputOptimizedPartitionSize;
	}

	public void setOutputOptimizedPartitionSize(boolean outputOptimizedPartitionSize) {
		this.outputOptimizedPartitionSize = outputOptimizedPartitionSize;
	}

	public boolean isOutputRedaction() {
		return outputRedaction;
	}

	public void setOutputRedaction(boolean outputRedaction) {
		this.outputRedaction = outputRedaction;
	}

	public boolean isOutputReport() {
		return outputReport;
	}

	public void setOutputReport(boolean outputReport) {
		this.outputReport = outputReport;
	}

	public boolean isOutputSourcePath() {
		return outputSourcePath;
	}

	public void setOutputSourcePath(boolean outputSourcePath) {
		this.outputSourcePath = outputSourcePath;
	}

	public boolean isOutputSourcePathTruncation() {
		return outputSourcePathTruncation;
	}

	public void setOutputSourcePathTruncation(boolean outputSourcePathTruncation) {
		this.outputSourcePathTruncation = outputSourcePathTruncation;
	}

	public boolean isOutputTag() {
		return outputTag;
	}

	public void setOutputTag(boolean outputTag) {
		this.outputTag = outputTag;
	}

	public boolean isOutputText() {
		return outputText;
	}

	public void setOutputText(boolean outputText) {
		this.outputText = outputText;
	}

	public boolean isPremiumFeaturesEnabled() {
		return premiumFeaturesEnabled;
	}

	public void setPremiumFeaturesEnabled(boolean premiumFeaturesEnabled) {
		this.premiumFeaturesEnabled = premiumFeaturesEnabled;
	}

	public String getScopedItems() {
		return scopedItems;
	}

	public void setScopedItems(String scopedItems) {
		this.scopedItems = scopedItems;
	}

	public String getScopedItemsExpansion() {
		return scopedItemsExpansion;
	}

	public void setScopedItemsExpansion(String scopedItemsExpansion) {
		this.scopedItemsExpansion = scopedItemsExpansion;
	}
}
