/*
 * Plain bean holding a list of internal job id strings; the getter hands back the stored list
 * itself, which is null until a list is set.
 */
package com.ralravia.automate.utils.models.internal.veritone.response;

import java.util.List;

public class CreateJobResponse {
    private List<String> internalJobIds;

    public List<String> getInternalJobIds() {
        return internalJobIds;
    }

    public void setInternalJobIds(List<String> internalJobIds) {
        this.internalJobIds = internalJobIds;
    }
}
