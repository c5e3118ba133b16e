/*
 * Holds the file format for a chat export. The no-argument constructor picks MBOX, but the
 * one-argument constructor and the setter store whatever value they are given, null included.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

/*
 * Options for Hangouts Chat exports
 */
public class HangoutsChatExportOptions {
	private ExportFormat exportFormat;

	public HangoutsChatExportOptions() {
		exportFormat = ExportFormat.MBOX;
	}

	public HangoutsChatExportOptions(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}
}
