package com.ralravia.automate.workflow.core.execution.options.report;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExcludeDates {
    NONE,
    EDGE_DATES_WITH_NO_VALUES,
    ANY_DATE_WITH_NO_VALUES;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Null or an unmatched value falls back to NONE, never throwing.
     */
    public static ExcludeDates fromString(String value){
        if(value == null){
            return NONE;
        }
        for(ExcludeDates e : values()){
            // The first test compares against the constant name, the next against the
            // localized label from the overridden toString.
            if(value.equals(e.name())){
                return e;
            }
            else if (value.equals(e.toString())) {
                return e;
            }
        }
        return NONE;
    }
}
