/*
 * Whether results are saved to CSV or assigned as custom metadata; toString gives localized
 * display text rather than the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.generateduplicatefields;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ResultsOutput {

    SAVE_TO_CSV,
    ASSIGN_AS_CUSTOM_METADATA;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
