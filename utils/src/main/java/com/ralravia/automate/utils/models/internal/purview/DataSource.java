/*
 * Models one data source from Microsoft Graph, which may be a user, a unified group or a site,
 * together with its hold status and the objects that describe it. Its kind is kept in sourceType
 * and exchanged in JSON as the @odata.type string through the paired getter and setter, which map
 * to and from DataSourceType. getDataSourceValue picks the single identifying value for that kind.
 * It falls back to the nested group or site when the direct field is blank.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.ralravia.automate.utils.models.internal.graphapi.Group;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
import com.ralravia.automate.utils.models.internal.graphapi.Site;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents a Data Source of any {@link DataSourceType}
 */
public class DataSource extends MicrosoftGraphObject {

    @Schema(description = "Source Type")
    private DataSourceType sourceType;

    @Schema(description = "Hold Status")
    private DataSourceHoldStatus holdStatus;

    @Schema(description = "User Source Email", example = "jsmith@example.com")
    private String email;

    @Schema(description = "User Source Site Web URL", example = "https://example-my.sharepoint.com/personal/jsmith_example_com/")
    private String siteWebUrl;

    @Schema(description = "Site")
    private Site site;

    @Schema(description = "Group")
    private Group group;

    @Schema(description = "Included Sources", example = "mailbox, site")
    private String includedSources;

    /**
     * Excluded from JSON so that the derived value is not written as an extra property. For users
     * it returns the email as is. For unified groups and sites it returns the direct email or web
     * URL, unless that value is null or empty and the nested object exists. Example: a site with
     * an empty siteWebUrl and a Site holding a web URL returns the Site's URL. With an empty
     * siteWebUrl and no Site, it returns the empty string.
     */
    @JsonIgnore
    public String getDataSourceValue() {
        switch (getSourceType()) {
            case USER:
                return email;
            case UNIFIED_GROUP:
                if ((email == null || email.isEmpty()) && group != null)
                    return group.getMail();
                else return email;
            case SITE:
                if ((siteWebUrl == null || siteWebUrl.isEmpty()) && site != null)
                    return site.getWebUrl();
                else return siteWebUrl;
            default:
                return null;
        }
    }

    public DataSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(DataSourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Returns the OData type of the {@link DataSourceType}, or null if none is set
     */
    @JsonGetter("@odata.type")
    public String getODataSourceType() {
        if (sourceType != null) {
            return sourceType.getOdataType();
        }
        return null;
    }

    /**
     * Parses OData type into the correct {@link DataSourceType}
     * via {@link DataSourceType#forOdataType(String)}
     */
    @JsonSetter("@odata.type")
    public void setODataSourceType(String odataType) {
        // Remove leading hashtag, if necessary
        if (odataType.startsWith("#")) {
            // replaceFirst treats # literally here and removes only the first one, so
            // #microsoft.graph.security.userSource becomes microsoft.graph.security.userSource,
            // which maps to USER.
            odataType = odataType.replaceFirst("#", "");
        }
        // An unrecognised type string leaves sourceType null, and getODataSourceType then returns
        // null as well.
        sourceType = DataSourceType.forOdataType(odataType);
    }

    public DataSourceHoldStatus getHoldStatus() {
        return holdStatus;
    }

    public void setHoldStatus(DataSourceHoldStatus holdStatus) {
        this.holdStatus = holdStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSiteWebUrl() {
        return siteWebUrl;
    }

    public void setSiteWebUrl(String siteWebUrl) {
        this.siteWebUrl = siteWebUrl;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public String getIncludedSources() {
        return includedSources;
    }

    public void setIncludedSources(String includedSources) {
        this.includedSources = includedSources;
    }

    @Override
    public String toString() {
        // Lists the data source's own fields first, then the inherited id, display name and
        // description.
        return "DataSource{" +
                "sourceType=" + sourceType +
                ", holdStatus=" + holdStatus +
                ", email='" + email + '\'' +
                ", siteWebUrl='" + siteWebUrl + '\'' +
                ", site=" + site +
                ", group=" + group +
                ", includedSources='" + includedSources + '\'' +
                ", id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
