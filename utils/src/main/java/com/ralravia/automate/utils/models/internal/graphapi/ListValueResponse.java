/*
 * Wraps one page of a Graph list response: the items, the OData context and the next link to the
 * following page. setValue sorts the list in place as it stores it, so getValue returns the items
 * ordered by display name, descending.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.List;

public class ListValueResponse<T extends MicrosoftGraphObject> {
    private List<T> value;
    @JsonProperty("@odata.context")
    private String oDataContext;
    @JsonProperty("@odata.nextLink")
    private String nextLink;

    public List<T> getValue() {
        return value;
    }

    /**
     * The list must be non-null and mutable because sort runs on the stored list itself, which
     * also reorders the caller's list. For example, the names "b", null, "a" become "b", "a",
     * null.
     */
    public void setValue(List<T> value) {
        this.value = value;

        // Put null values at end instead of beginning
        value.sort(Comparator.comparing(
                MicrosoftGraphObject::getDisplayName, Comparator.nullsLast(Comparator.<String>reverseOrder()))
        );
    }

    public String getODataContext() {
        return oDataContext;
    }

    public void setODataContext(String oDataContext) {
        this.oDataContext = oDataContext;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }
}
