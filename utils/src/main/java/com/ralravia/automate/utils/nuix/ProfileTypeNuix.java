/*
 * Enum of profile types with a lookup that turns a library file type into the matching profile
 * type, one case per profile kind.
 */
package com.ralravia.automate.utils.nuix;

import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

/**
 * Nuix specific profile fileNames
 */
public enum ProfileTypeNuix {
    CONFIGURATION, PRODUCTION, PROCESSING, METADATA, METADATA_IMPORT, PLAYBOOK, IMAGING, OCR;

    /**
     * Any file type without a case here yields null, so callers must handle a null result; a null
     * argument throws NullPointerException at the switch.
     */
    public static ProfileTypeNuix getProfileTypeFromFileType(LibraryNuixFileType fileType) {
        switch (fileType) {
            case CONFIGURATION_PROFILE:
                return CONFIGURATION;
            case METADATA_PROFILE:
                return METADATA;
            case METADATA_IMPORT_PROFILE:
                return METADATA_IMPORT;
            case PLAYBOOK:
                return PLAYBOOK;
            case IMAGING_PROFILE:
                return IMAGING;
            case OCR_PROFILE:
                return OCR;
            case PROCESSING_PROFILE:
                return PROCESSING;
            case PRODUCTION_PROFILE:
                return PRODUCTION;
            default:
                return null;
        }
    }
}
