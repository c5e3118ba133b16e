package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of one object type that overwrite their security, with the type's id and name.
 */
public class OverwrittenPermissionTypeResult {
    private Long typeId;
    private String typeName;
    /**
     * There is no setter; callers add to the list returned by getObjects. The list starts empty,
     * and no method of this class replaces it.
     */
    private List<ItemLevelPermissionObject> objects = new ArrayList<>();

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public List<ItemLevelPermissionObject> getObjects() {
        return objects;
    }
}
