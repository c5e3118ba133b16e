package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/**
 * The outcome of running one saved search: its folder, name, query text and number of hits.
 */
public class SavedSearchRunResult {
    private String folder;
    private String name;
    /**
     * The query text is kept next to the hit count so each result can be reported on its own.
     */
    private String query;
    /**
     * This is a primitive long, so it reads 0, not null, until setHits is called.
     */
    private long hits;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getHits() {
        return hits;
    }

    public void setHits(long hits) {
        this.hits = hits;
    }
}
