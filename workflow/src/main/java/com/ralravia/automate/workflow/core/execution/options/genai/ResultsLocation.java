/*
 * Three result-location constants; toString takes its display text from LocalizableEnumUtils, not
 * the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.genai;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ResultsLocation {
    TEXT, CUSTOM_METADATA, ENTITIES;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
