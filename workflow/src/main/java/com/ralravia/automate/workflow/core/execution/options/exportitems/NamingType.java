/*
 * Two naming constants, ITEM_NAME or ITEM_GUID; toString takes its text from LocalizableEnumUtils.
 */
package com.ralravia.automate.workflow.core.execution.options.exportitems;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum NamingType {
    ITEM_NAME,ITEM_GUID;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
