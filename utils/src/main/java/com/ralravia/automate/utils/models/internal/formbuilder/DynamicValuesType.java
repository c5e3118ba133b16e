/*
 * Kinds of runtime value lists a field's choices can come from; a DynamicValuesProducer is handed
 * one of these when asked to produce a field's values.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

public enum DynamicValuesType {
    NULL,
    CHARSETS,
    TIMEZONE_IDS,
    ISO_COUNTRIES,
    ISO_LANGUAGES,
    ISO3_LANGUAGES,
    OCR_LANGUAGES,
    YEAR_MONTH,
    PROCESSING_PROFILES,
    CONFIGURATION_PROFILES,
    METADATA_PROFILES,
    METADATA_IMPORT_PROFILES,
    PLAYBOOKS,
    OCR_PROFILES,
    IMAGING_PROFILES,
    PRODUCTION_PROFILES,
    IN_PLACE_DATA_REPOSITORIES,
    PARAMETERS
}
