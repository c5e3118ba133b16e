/*
 * Two export-path constants; toString takes its display text from LocalizableEnumUtils rather than
 * the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.exportitems;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExportPathType {
    SINGLE_DIRECTORY,RECREATE_DIRECTORY_STRUCTURE;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
