/*
 * Carries an export's counts as strings: exported and total artifact counts plus size in bytes.
 * Callers must parse them before doing arithmetic. Unset fields stay null, and nothing here checks
 * that the exported count stays within the total.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * Counts associated with an export.
 */
public class ExportStats {
	private String exportedArtifactCount;
	private String totalArtifactCount;
	private String sizeInBytes;

	public String getExportedArtifactCount() {
		return exportedArtifactCount;
	}

	public void setExportedArtifactCount(String exportedArtifactCount) {
		this.exportedArtifactCount = exportedArtifactCount;
	}

	public String getTotalArtifactCount() {
		return totalArtifactCount;
	}

	public void setTotalArtifactCount(String totalArtifactCount) {
		this.totalArtifactCount = totalArtifactCount;
	}

	public String getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(String sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
