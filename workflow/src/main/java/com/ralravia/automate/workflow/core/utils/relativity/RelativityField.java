/*
 * Holds an object identifier as a loose key-value map, plus a flag saying whether the field is an
 * identifier. The field names keep their capitalised form as they stand.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import java.util.Map;

public class RelativityField {
    private Map<String, Object> ObjectIdentifier;
    private boolean IsIdentifier;

    public Map<String, Object> getObjectIdentifier() {
        return ObjectIdentifier;
    }

    public void setObjectIdentifier(Map<String, Object> objectIdentifier) {
        ObjectIdentifier = objectIdentifier;
    }

    public boolean isIdentifier() {
        return IsIdentifier;
    }

    public void setIdentifier(boolean identifier) {
        IsIdentifier = identifier;
    }
}
