/*
 * Choice among CURRENT_WORKSPACE, ADMIN_WORKSPACE and SPECIFIC_WORKSPACE for identifying a
 * workspace; toString returns the localized label.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum WorkspaceIdentifierType {
    CURRENT_WORKSPACE,
    ADMIN_WORKSPACE,
    SPECIFIC_WORKSPACE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
