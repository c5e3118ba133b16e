/*
 * Four address-type constants whose toString takes display text from LocalizableEnumUtils instead
 * of the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.filteremails;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum AddressType {
    EMAIL_ADDRESS,DOMAIN_NAME,DISPLAY_NAME,FULL_ADDRESS;

    public String toString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
