package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * Status of an export; IN_PROGRESS marks one that has not yet finished.
 */
public enum ExportStatus {
	/** Should never be used. */
	EXPORT_STATUS_UNSPECIFIED,
	/** Export has completed. */
	COMPLETED,
	/** Export encountered an error. */
	FAILED,
	/** An export that is in-progress. */
	IN_PROGRESS,
}
