package com.ralravia.automate.utils.models.internal.vault.export;

/**
 * A region of which the export files will be created
 */
public enum ExportRegion {
	/** Should never be used. */
	EXPORT_REGION_UNSPECIFIED,
	/** Any region. */
	ANY,
	/** US region. */
	US,
	/** Europe region. */
	EUROPE,
}
