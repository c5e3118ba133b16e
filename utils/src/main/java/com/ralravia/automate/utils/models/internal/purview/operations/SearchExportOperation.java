/*
 * Search export model: an export operation carrying the criteria, location, extra options, email
 * format and single-item flag of a search export. Unlike the review set export, it stores no
 * output name field and reports the inherited display name instead. equals and hashCode chain to
 * ExportOperation, so the file metadata list and the case operation state are compared as well.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import com.ralravia.automate.utils.models.internal.purview.SearchExportEmailFormat;

import java.util.Objects;

/**
 * An object representing a asynchronous export operation from a search.
 */
public class SearchExportOperation extends ExportOperation {

	private String exportCriteria;

	private String exportLocation;

	private String additionalOptions;

	/**
	 * Typed as an enum, unlike the string-valued options beside it.
	 */
	private SearchExportEmailFormat exportFormat;

	/**
	 * A Boolean wrapper, so null stands for an unset flag, distinct from false.
	 */
	private Boolean exportSingleItems;

	@Override
	public String getOutputName() {
		// Reads the inherited displayName field directly, so changing the display name changes the
		// reported output name.
		return displayName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SearchExportOperation))
			return false;
		SearchExportOperation other = (SearchExportOperation) o;
		return super.equals(other) &&
				Objects.equals(exportCriteria, other.exportCriteria) &&
				Objects.equals(exportLocation, other.exportLocation) &&
				Objects.equals(additionalOptions, other.additionalOptions) &&
				Objects.equals(exportFormat, other.exportFormat) &&
				Objects.equals(exportSingleItems, other.exportSingleItems);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), exportCriteria, exportLocation, additionalOptions, exportFormat, exportSingleItems);
	}

	public String getExportCriteria() {
		return exportCriteria;
	}

	public String getExportLocation() {
		return exportLocation;
	}

	public String getAdditionalOptions() {
		return additionalOptions;
	}

	public SearchExportEmailFormat getExportFormat() {
		return exportFormat;
	}

	public Boolean getExportSingleItems() {
		return exportSingleItems;
	}

	public void setExportCriteria(String exportCriteria) {
		this.exportCriteria = exportCriteria;
	}

	public void setExportLocation(String exportLocation) {
		this.exportLocation = exportLocation;
	}

	public void setAdditionalOptions(String additionalOptions) {
		this.additionalOptions = additionalOptions;
	}

	public void setExportFormat(SearchExportEmailFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public void setExportSingleItems(Boolean exportSingleItems) {
		this.exportSingleItems = exportSingleItems;
	}
}
