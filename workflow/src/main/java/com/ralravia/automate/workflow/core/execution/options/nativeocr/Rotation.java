package com.ralravia.automate.workflow.core.execution.options.nativeocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different page rotation options.
 *
 */
public enum Rotation {
    /** Use this option to rotated the page 90 degrees to the right. */
    ROTATE_90_RIGHT {
        public double getAngle() { return 90; }
    },
    /** Use this option to rotated the page 90 degrees to the left. */
    ROTATE_90_LEFT {
        public double getAngle() { return -90; }
    },
    /** Use this option to rotated the page 180 degrees to the left. */
    ROTATE_180 {
        public double getAngle() { return 180; }
    },
    /** Use this option to use tesseract to determine how much to rotate the image. */
    AUTO_DETECT {
        // 0 here means no fixed rotation is applied. The description leaves the amount to
        // Tesseract's detection.
        public double getAngle() { return 0; }
    };

    /**
     * Angle in degrees, with positive meaning right and negative meaning left. For example,
     * ROTATE_90_LEFT gives -90.
     */
    public abstract double getAngle();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
