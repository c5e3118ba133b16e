/*
 * Defines four diagnostic levels. Each overrides toInt with a fixed number, from 0 for NONE to 3
 * for OPTIONAL, in declaration order. toLocalizedString delegates to LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DiagnosticLevel {
    NONE()
    {
        public int toInt(){
            return 0;
        }
    },
    REQUIRED()
    {
        public int toInt()
        {
            return 1;
        }
    },
    ENHANCED()
    {
        public int toInt()
        {
            return 2;
        }
    },
    OPTIONAL()
    {
        public int toInt()
        {
            return 3;
        }
    };

    /**
     * These values match ordinal() as declared. Reordering the constants would change their
     * ordinals, while toInt stays fixed.
     */
    abstract public int toInt();

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
