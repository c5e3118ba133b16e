/*
 * Holds the file format for a Voice export. The no-argument constructor defaults to MBOX, while
 * the other constructor and the setter accept any value, including null.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * Options for Voice exports
 */
public class VoiceExportOptions {
	private ExportFormat exportFormat;

	public VoiceExportOptions() {
		exportFormat = ExportFormat.MBOX;
	}

	public VoiceExportOptions(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}
}
