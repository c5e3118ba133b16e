package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * A export file format
 */
public enum ExportFormat {
	/** Should never be used. */
	EXPORT_FORMAT_UNSPECIFIED,
	/** Export data in mbox format. */
	MBOX,
	/** Export data in PST format. */
	PST,
}
