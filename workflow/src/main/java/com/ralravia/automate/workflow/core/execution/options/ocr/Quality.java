package com.ralravia.automate.workflow.core.execution.options.ocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.nuix.Version;

/** Enum representing different tesseract ocr quality options.
 *
 */
public enum Quality {
    /** Use this option to set the OCR quality to high quality. */
    HIGH_QUALITY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // This test is true for Nuix 7.4 and later: any major above 7, or major 7 with minor
            // of 4 or more. For example, 7.3 gives "high_quality", while 7.4 and 8.0 give one of
            // the newer profile names.
            if (nuixVersion.getMajor() >= 7 && (nuixVersion.getMajor() != 7 || nuixVersion.getMinor() >= 4)) {
                // On newer versions the flag chooses a document archiving profile when the PDF is
                // updated with OCR text, and a text extraction profile otherwise.
                if (updatePdfWithOcredText) {
                    return "document_archiving_accuracy";
                } else {
                    return "text_extraction_accuracy";
                }
            } else {
                return "high_quality";
            }
        }
    },
    /** Use this option to set the OCR quality to mid range. */
    MID_RANGE {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // On 7.4 and later, MID_RANGE maps to the same speed profiles as FAST, so the two
            // differ only on older versions.
            if (nuixVersion.getMajor() >= 7 && (nuixVersion.getMajor() != 7 || nuixVersion.getMinor() >= 4)) {
                if (updatePdfWithOcredText) {
                    return "document_archiving_speed";
                } else {
                    return "text_extraction_speed";
                }
            } else {
                return "mid_range";
            }
        }
    },
    /** Use this option to set the OCR quality to speed. */
    FAST {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatePdfWithOcredText) {
            // Same version test as HIGH_QUALITY. Only versions before 7.4 receive "fast".
            if (nuixVersion.getMajor() >= 7 && (nuixVersion.getMajor() != 7 || nuixVersion.getMinor() >= 4)) {
                if (updatePdfWithOcredText) {
                    return "document_archiving_speed";
                } else {
                    return "text_extraction_speed";
                }
            } else {
                return "fast";
            }
        }
    },
    /** Use this option to set the OCR quality to document archiving accuracy for Nuix versions 7.4 and above. */
    DOC_ARCHIVING_ACCURACY {
        // This and the following constants return a fixed profile and ignore both the version and
        // the PDF flag.
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_archiving_accuracy";
        }
    },
    /** Use this option to set the OCR quality to document archiving speed for Nuix versions 7.4 and above. */
    DOC_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_archiving_speed";
        }
    },
    /** Use this option to set the OCR quality to book archiving accuracy for Nuix versions 7.4 and above. */
    BOOK_ARCHIVING_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "book_archiving_accuracy";
        }
    },
    /** Use this option to set the OCR quality to book archiving speed for Nuix versions 7.4 and above. */
    BOOK_ARCHIVING_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "book_archiving_speed";
        }
    },
    /** Use this option to set the OCR quality to document conversion accuracy for Nuix versions 7.4 and above. */
    DOC_CONVERSION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_conversion_accuracy";
        }
    },
    /** Use this option to set the OCR quality to document conversion speed for Nuix versions 7.4 and above. */
    DOC_CONVERSION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "document_conversion_speed";
        }
    },
    /** Use this option to set the OCR quality to text extraction accuracy for Nuix versions 7.4 and above. */
    TEXT_EXTRACTION_ACCURACY {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "text_extraction_accuracy";
        }
    },
    /** Use this option to set the OCR quality to text extraction speed for Nuix versions 7.4 and above. */
    TEXT_EXTRACTION_SPEED {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "text_extraction_speed";
        }
    },
    /** Use this option to set the OCR quality to field level recognition for Nuix versions 7.4 and above. */
    FIELD_LEVEL_RECOGNITION {
        @Override
        public String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText) {
            return "field_level_recognition";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Returns the profile name passed to Nuix. Overrides differ only in the parameter name, which
     * has no effect in Java.
     */
    public abstract String toNuixString(Version nuixVersion, boolean updatedPdfWithOcredText);
}
