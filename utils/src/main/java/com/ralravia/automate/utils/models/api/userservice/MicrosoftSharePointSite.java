/*
 * Represents a SharePoint site as a user-service object, built either from a raw key/value map or
 * from a Site model. The web URL is both its display text and its sort key. toDbObject returns a
 * copy with both identifiers cleared. Equality and hashing compare id, owning service id and web
 * URL together.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.graphapi.Site;

import java.util.Map;
import java.util.Objects;

public class MicrosoftSharePointSite implements UserServiceObject {
    private String id;
    private String userServiceId;
    private String webUrl;

    public MicrosoftSharePointSite() {
    }

    /**
     * Reads the "webUrl" and "id" entries. A missing key leaves that field null, and a non-String
     * value fails with ClassCastException. The service id is left for setUserServiceId.
     */
    public MicrosoftSharePointSite(Map<String, Object> entry) {
        this.webUrl = (String)entry.get("webUrl");
        this.id = (String)entry.get("id");
    }

    /**
     * The site must be non-null; only its web URL and id are taken, so userServiceId stays null.
     */
    public MicrosoftSharePointSite(Site site) {
        this.webUrl = site.getWebUrl();
        this.id = site.getId();
    }

    @Override
    public MicrosoftSharePointSite clone() {
        try{
            // UserServiceObject extends Cloneable, so Object.clone makes a shallow field copy and
            // the catch below is not reached in practice; sharing the String fields is harmless
            // because they are immutable.
            return (MicrosoftSharePointSite)super.clone();
        }
        catch(CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // Works on a clone so the caller's object keeps its ids; only the web URL carries into the
        // returned copy.
        MicrosoftSharePointSite dbSite = clone();
        dbSite.setId(null);
        dbSite.setUserServiceId(null);
        return dbSite;
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.SHARE_POINT_SITE;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUserServiceId() {
        return userServiceId;
    }

    @Override
    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    @Override
    public String getText() {
        return webUrl;
    }

    @Override
    public String sortKey() {
        return getText();
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so a subclass instance never equals a base
        // instance; each field pair matches when both are null or both are equal.
        if(obj == null || !obj.getClass().equals(this.getClass())) return false;
        MicrosoftSharePointSite site = (MicrosoftSharePointSite)obj;
        return (this.id == null && site.id == null || this.id != null && this.id.equals(site.id))
                && (this.userServiceId == null && site.userServiceId == null || this.userServiceId != null && this.userServiceId.equals(site.userServiceId))
                && (this.webUrl == null && site.webUrl == null || this.webUrl != null && this.webUrl.equals(site.webUrl));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userServiceId, webUrl);
    }

    @Override
    public String toString() {
        return "Microsoft SharePoint site " + getId();
    }
}
