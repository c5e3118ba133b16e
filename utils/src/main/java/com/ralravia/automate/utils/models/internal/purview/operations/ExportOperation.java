/*
 * Abstract base for export operations that adds a list of exported file metadata and requires each
 * subclass to say where its output name comes from.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import com.ralravia.automate.utils.models.internal.purview.ExportFileMetadata;

import java.util.List;
import java.util.Objects;

/**
 * An object representing a asynchronous export operation.
 */
public abstract class ExportOperation extends CaseOperation {

	private List<ExportFileMetadata> exportFileMetadata;

	/**
	 * Each subclass implements this: review set exports return a stored field, and search exports
	 * return the inherited display name.
	 */
	public abstract String getOutputName();

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ExportOperation))
			return false;
		ExportOperation other = (ExportOperation) o;
		return super.equals(other) &&
				Objects.equals(exportFileMetadata, other.exportFileMetadata);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), exportFileMetadata);
	}

	public List<ExportFileMetadata> getExportFileMetadata() {
		return exportFileMetadata;
	}

	public void setExportFileMetadata(List<ExportFileMetadata> exportFileMetadata) {
		this.exportFileMetadata = exportFileMetadata;
	}
}
