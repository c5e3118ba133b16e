/*
 * Lists voice data categories, starting with an unspecified placeholder.
 */
package com.ralravia.automate.utils.models.internal.vault;

public enum VoiceCoveredData
{
    COVERED_DATA_UNSPECIFIED, TEXT_MESSAGES, VOICEMAILS, CALL_LOGS;

}
