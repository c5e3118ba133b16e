/*
 * Graph object that adds a deletion time stored as epoch milliseconds. setDeletedDateTime passes
 * an ISO-8601 instant string through parseDateTime, so a null string clears the date.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import io.swagger.v3.oas.annotations.media.Schema;

public class DirectoryObject extends MicrosoftGraphObject {
    @Schema(description = "Deleted Date (Epoch)", example = "1641034800000")
    private Long deletedDate;

    public Long getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Long deletedDate) {
        this.deletedDate = deletedDate;
    }

    public void setDeletedDateTime(String deletedDateTime) {
        deletedDate = parseDateTime(deletedDateTime);
    }
}
