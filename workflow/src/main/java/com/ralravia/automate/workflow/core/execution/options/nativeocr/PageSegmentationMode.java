package com.ralravia.automate.workflow.core.execution.options.nativeocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different page segmentation mode options.
 *
 */
public enum PageSegmentationMode {
    /** Use this option to set the page segmentation mode to 0, orientation and script detection only. */
    _0_OSD_ONLY {
        // Mode 0 only detects orientation and script. Per its description it produces no
        // recognized text.
        public int toTesseractOption() { return 0; }
    },
    /** Use this option to set the page segmentation mode to 1, automatic page segmentation with OSD. */
    _1_AUTOMATIC_PAGE_SEGMENTATION_WITH_OSD {
        public int toTesseractOption() { return 1; }
    },
    /** Use this option to set the page segmentation mode to 2, automatic page segmentation without OSD or OCR. */
    _2_AUTOMATIC_PAGE_SEGMENTATION {
        public int toTesseractOption() { return 2; }
    },
    /** Use this option to set the page segmentation mode to 3, fully automatic page segmentation but no OSD. (default) */
    _3_FULLY_AUTOMATIC_PAGE_SEGMENTATION_NO_OSD {
        // Mode 3 is marked as Tesseract's default.
        public int toTesseractOption() { return 3; }
    },
    /** Use this option to set the page segmentation mode to 4, assume a single column of text of variable sizes. */
    _4_ASSUME_SINGLE_COLUMN {
        public int toTesseractOption() { return 4; }
    },
    /** Use this option to set the page segmentation mode to 5, assume a single uniform block of vertically aligned text. */
    _5_ASSUME_SINGLE_UNIFORM_BLOCK_VERTICALLY_ALIGNED {
        public int toTesseractOption() { return 5; }
    },
    /** Use this option to set the page segmentation mode to 6, assume a single uniform block of text. */
    _6_ASSUME_SINGLE_UNIFORM_BLOCK {
        public int toTesseractOption() { return 6; }
    },
    /** Use this option to set the page segmentation mode to 7, treat the image as a single text line. */
    _7_TREAT_IMAGE_AS_SINGLE_TEXT_LINE {
        public int toTesseractOption() { return 7; }
    },
    /** Use this option to set the page segmentation mode to 8, treat the image as a single word. */
    _8_TREAT_IMAGE_AS_SINGLE_WORD {
        public int toTesseractOption() { return 8; }
    },
    /** Use this option to set the page segmentation mode to 9, treat the image as a single word in a circle. */
    _9_TREAT_IMAGE_AS_SINGLE_WORD_IN_A_CIRCLE {
        public int toTesseractOption() { return 9; }
    },
    /** Use this option to set the page segmentation mode to 10, treat the image as a single character. */
    _10_TREAT_IMAGE_AS_SINGLE_CHARACTER {
        public int toTesseractOption() { return 10; }
    },
    /** Use this option to set the page segmentation mode to 11, sparse text. Find as much text as possible in no particular order. */
    _11_SPARSE_TEXT {
        public int toTesseractOption() { return 11; }
    },
    /** Use this option to set the page segmentation mode to 12, sparse text with OSD. */
    _12_SPARSE_TEXT_WITH_OSD {
        public int toTesseractOption() { return 12; }
    },
    /** Use this option to set the page segmentation mode to 13, raw line. Treat the image as a single text line. bypassing hacks that are Tesseract-specific. */
    _13_RAW_LINE {
        // Mode 13 is the highest value this enum can produce.
        public int toTesseractOption() { return 13; }
    };

    /**
     * Returns the Tesseract page segmentation mode, from 0 to 13. The leading number in each
     * constant's name matches its return value, for example _7_TREAT_IMAGE_AS_SINGLE_TEXT_LINE
     * returns 7. Values are hard-coded per constant rather than taken from ordinal(), so inserting
     * or reordering constants will not shift them. Keep the name and number in step when editing.
     */
    public abstract int toTesseractOption();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
