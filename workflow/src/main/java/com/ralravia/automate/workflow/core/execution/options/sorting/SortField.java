/*
 * Fields items can be sorted by, taken from the item or its top-level item; toString gives
 * localized display text.
 */
package com.ralravia.automate.workflow.core.execution.options.sorting;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SortField{
    POSITION,
    TOP_LEVEL_ITEM_DATE,
    TOP_LEVEL_PATH_NAME,
    TOP_LEVEL_EFFECTIVE_PATH_NAME,
    ITEM_DATE,
    PATH_NAME,
    EFFECTIVE_PATH_NAME
    ;
    
    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
