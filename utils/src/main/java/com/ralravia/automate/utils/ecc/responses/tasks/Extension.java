/*
 * Pairs one file extension string with a collectAll flag; the flag defaults to false when the JSON
 * omits it.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

public class Extension {
    private String extension;
    private boolean collectAll;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isCollectAll() {
        return collectAll;
    }

    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }
}
