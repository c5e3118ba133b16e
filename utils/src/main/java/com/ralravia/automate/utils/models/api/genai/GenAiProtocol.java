/*
 * Defines four named protocol choices as plain enum constants, with no fields or methods.
 */
package com.ralravia.automate.utils.models.api.genai;

public enum GenAiProtocol {
	OPEN_AI,
	OLLAMA,
	BEDROCK_ANTHROPIC,
	BEDROCK_CONVERSE
}
