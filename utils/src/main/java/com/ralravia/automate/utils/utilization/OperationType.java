/*
 * Enumerates the twelve values an Operation's operationType field can hold.
 */
package com.ralravia.automate.utils.utilization;

public enum OperationType {
	LOAD,
	IMAGE,
	OCR,
	TRANSCRIBE,
	LLM_PROMPT,
	TRANSLATE,
	OTHER_WORKER,
	OTHER_NON_WORKER,
	LEGAL_EXPORT,
	NATIVE_EXPORT,
	OTHER_EXPORT,
	TRANSFER
}
