package com.ralravia.automate.utils.ecc.responses.filter;

/**
 * Body of an ECC list request: page size, where clause and sort order. Fields left unset stay null,
 * so they are left out of the request.
 */
public class FilterRequest {
    private Integer limit;
    private String where;
    private String sortBy;
    private Boolean ascending;

    public FilterRequest() {
    }

    public FilterRequest(int limit) {
        this.limit = limit;
    }

    public Integer getLimit() {
        return limit;
    }

    /**
     * Takes a primitive, so once set the limit can never be put back to null.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public Boolean getAscending() {
        return ascending;
    }

    /**
     * The same holds here: after a call ascending is true or false and never null again.
     */
    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
