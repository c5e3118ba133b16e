/*
 * Review set export model: an export operation that keeps its own output name, output folder id,
 * and the export options and structure as plain strings.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import java.util.Objects;

/**
 * An object representing a asynchronous export operation from a review set.
 */
public class ReviewSetExportOperation extends ExportOperation {

	private String outputName;

	private String outputFolderId;

	private String exportOptions;

	private String exportStructure;

	@Override
	public String getOutputName() {
		return outputName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ReviewSetExportOperation))
			return false;
		ReviewSetExportOperation other = (ReviewSetExportOperation) o;
		// Chains through ExportOperation and CaseOperation equality before comparing these four
		// strings, any of which may be null.
		return super.equals(other) &&
				Objects.equals(outputName, other.outputName) &&
				Objects.equals(outputFolderId, other.outputFolderId) &&
				Objects.equals(exportOptions, other.exportOptions) &&
				Objects.equals(exportStructure, other.exportStructure);
	}

	@Override
	public int hashCode() {
		// Includes the parent hash so that it agrees with the chained equals.
		return Objects.hash(super.hashCode(), outputName, outputFolderId, exportOptions, exportStructure);
	}

	public String getOutputFolderId() {
		return outputFolderId;
	}

	public String getExportOptions() {
		return exportOptions;
	}

	public String getExportStructure() {
		return exportStructure;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public void setOutputFolderId(String outputFolderId) {
		this.outputFolderId = outputFolderId;
	}

	public void setExportOptions(String exportOptions) {
		this.exportOptions = exportOptions;
	}

	public void setExportStructure(String exportStructure) {
		this.exportStructure = exportStructure;
	}
}
