/*
 * Sort orders with a token from toNuixString, found again by fromNuixString or fromString.
 */
package com.ralravia.automate.workflow.core.execution.options.sorting;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SortOrder{
    NONE{
        @Override
        public String toNuixString(){return "none";}
    },
    TOP_LEVEL_ITEM_DATE{
        @Override
        public String toNuixString(){return "top_level_item_date";}
    },
    TOP_LEVEL_ITEMS_DESCENDING{
        @Override
        public String toNuixString(){return "top_level_item_date_descending";}
    },
    POSITION{
        @Override
        public String toNuixString(){return "position";}
    },
    /**
     * CUSTOM and METADATA_PROFILE return null from toNuixString, so fromNuixString never returns
     * them.
     */
    CUSTOM{
        @Override
        public String toNuixString(){return null;}
    },
    METADATA_PROFILE{
        @Override
        public String toNuixString(){return null;}
    },
    ;
    
    public abstract String toNuixString();
    
    /**
     * Returns the first constant whose non-null token equals the argument, e.g. "position" gives
     * POSITION; unknown or null input gives null.
     */
    public static SortOrder fromNuixString(String nuixString){
        for(SortOrder sortOrder : SortOrder.values()){
            // Some orders have no Nuix string
            if(sortOrder.toNuixString() != null && sortOrder.toNuixString().equals(nuixString)){
                return sortOrder;
            }
        }
        return null;
    }
    
    /**
     * Matches name() or localized toString(), so "NONE" finds NONE; no match gives null, and a
     * null argument throws NullPointerException.
     */
    public static SortOrder fromString(String string){
        for(SortOrder sortOrder : SortOrder.values()){
            if(string.equals(sortOrder.name()) || sortOrder.toString().equals(string)){
                return sortOrder;
            }
        }
        return null;
    }

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
