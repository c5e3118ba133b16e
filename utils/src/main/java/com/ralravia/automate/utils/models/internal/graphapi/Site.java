/*
 * Graph site with a root marker and a web URL. The map constructor copies known keys from a
 * generic entry, casting each to String, so those values must be strings or null or the cast
 * throws ClassCastException. createdDateTime goes through the parsing setter and becomes epoch
 * milliseconds.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

public class Site extends MicrosoftGraphObject {
    @Schema(description = "Root", example = "{}")
    private Object root;

    @Schema(description = "Site Web URL", example = "contoso.sharepoint.com")
    protected String webUrl;

    public Site() {}

    public Site(Map<String, Object> entry) {
        this.setId((String) entry.get("id"));
        this.setDisplayName((String) entry.get("displayName"));
        this.setDescription((String) entry.get("description"));
        this.setCreatedDateTime((String) entry.get("createdDateTime"));
        this.setWebUrl((String) entry.get("webUrl"));
        this.setRoot(entry.get("root"));
    }

    /**
     * A site counts as root whenever root is present at all, even as an empty object such as {};
     * only null means it is not the root.
     */
    public boolean isRoot() {
        return root != null;
    }

    public Object getRoot() {
        return root;
    }

    public void setRoot(Object root) {
        this.root = root;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public String toString() {
        return "Site{" +
                "root=" + root +
                ", webUrl=" + webUrl +
                '}';
    }
}
