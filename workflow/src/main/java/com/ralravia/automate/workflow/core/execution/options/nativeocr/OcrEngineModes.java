package com.ralravia.automate.workflow.core.execution.options.nativeocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different ocr engine mode options.
 *
 */
public enum OcrEngineModes {
    /** Use this option to set the ocr engine mode to 0 Legacy engine only for the OCR step. */
    _0_LEGACY_ONLY {
        // Names start with an underscore because Java identifiers cannot begin with a digit. The
        // digit matches the returned mode.
        public int toTesseractOption() { return 0; }
    },
    /** Use this option to set the ocr engine mode to 1 Neural nets LSTM engine only for the OCR step. */
    _1_LSTM_ONLY {
        public int toTesseractOption() { return 1; }
    },
    /** Use this option to set the ocr engine mode to 2 Legacy + LSTM engines for the OCR step. */
    _2_LEGACY_LSTM {
        public int toTesseractOption() { return 2; }
    },
    /** Use this option to set the ocr engine mode to 3 DEFAULT, based on what is available. */
    _3_DEFAULT {
        public int toTesseractOption() { return 3; }
    };

    /**
     * Returns the Tesseract OCR engine mode number. Each constant fixes its own value, so
     * reordering the constants does not change the number passed.
     */
    public abstract int toTesseractOption();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
