package com.ralravia.automate.workflow.core.execution.options.ocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different tesseract rotation options.
 *
 */
public enum Rotation {
    /** Use this option to automatically rotate the page. */
    AUTO {
        @Override
        public String toNuixString() {
            return "auto";
        }
    },
    /** Use this option to not rotate the page. */
    NO_ROTATION {
        @Override
        public String toNuixString() {
            return "no_rotation";
        }
    },
    /** Use this option to rotate the page to the left. */
    LEFT {
        @Override
        public String toNuixString() {
            return "left";
        }
    },
    /** Use this option to rotate the page to the right. */
    RIGHT {
        @Override
        public String toNuixString() {
            return "right";
        }
    },
    /** Use this option to rotate the page upside down. */
    UPSIDE_DOWN {
        @Override
        public String toNuixString() {
            return "upside_down";
        }
    };

    /**
     * Display text is localized. Use toNuixString() for the value sent to Nuix.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Returns the lower-case rotation keyword passed to Nuix. Each string is fixed per constant
     * and independent of the localized toString text.
     */
    public abstract String toNuixString();
}
