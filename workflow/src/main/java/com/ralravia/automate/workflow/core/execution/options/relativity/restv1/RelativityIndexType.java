/*
 * Pairs each index kind with a wire string, for example DT_SEARCH with "dt". getRelativityType
 * returns that string, while toString returns LocalizableEnumUtils text, so only the getter suits
 * request values.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityIndexType {
    CONCEPTUAL("conceptual-analytics"),
    CLASSIFICATION("classification-analytics"),
    DT_SEARCH("dt"),
    ANY("any");

    String relativityType;

    RelativityIndexType(String relativityType){
        this.relativityType = relativityType;
    }

    public String getRelativityType() {
        return relativityType;
    }

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
