/*
 * Lists seven export formats; toString gives a localized label through LocalizableEnumUtils, while
 * name() still returns the constant.
 */
package com.ralravia.automate.workflow.core.execution.options.relativityscript;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Export formats for a Relativity script.
 */
public enum RelativityScriptExportType {
    HTML,
    CSV,
    PDF,
    XLS,
    XLSX,
    RTF,
    PNG;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
