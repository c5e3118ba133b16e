/*
 * Two UI themes, each giving a fixed integer code from toInt, 0 for LIGHT and 1 for DARK, and a
 * localized label from toString.
 */
package com.ralravia.automate.utils.ui;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum UiMode {
    LIGHT {
        @Override
        public int toInt() {
            return 0;
        }
    },
    DARK {
        @Override
        public int toInt() {
            return 1;
        }
    };

    public abstract int toInt();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
