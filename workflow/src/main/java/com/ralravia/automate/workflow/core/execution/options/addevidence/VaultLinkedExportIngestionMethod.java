/*
 * Three choices for adding a linked export: as a child item, or as evidence with or without
 * placeholders.
 */
package com.ralravia.automate.workflow.core.execution.options.addevidence;

public enum VaultLinkedExportIngestionMethod {
	ADD_AS_CHILD_ITEM,
	ADD_AS_EVIDENCE_WITH_PLACEHOLDERS,
	ADD_AS_EVIDENCE
}
