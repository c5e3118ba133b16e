/*
 * Holds the file format for a Groups export. The no-argument constructor defaults to MBOX, while
 * the other constructor and the setter accept any value, including null.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * Options for Groups exports
 */
public class GroupsExportOptions {
	private ExportFormat exportFormat;

	public GroupsExportOptions() {
		exportFormat = ExportFormat.MBOX;
	}

	public GroupsExportOptions(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}
}
