/*
 * Five source-text location constants; toString asks LocalizableEnumUtils for display text, so
 * printing one does not give the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.genai;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SourceTextLocation {
    TEXT,
    CUSTOM_METADATA,
    METADATA_PROFILE_FIELD,
    IMAGES,
    CUSTOM_TEXT;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
