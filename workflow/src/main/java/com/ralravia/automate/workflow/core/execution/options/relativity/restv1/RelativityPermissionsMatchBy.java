/*
 * Two match choices, NAME and ARTIFACT_ID_NAME; toString delegates to LocalizableEnumUtils instead
 * of returning the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityPermissionsMatchBy {
    NAME,
    ARTIFACT_ID_NAME;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
