/*
 * Adds creator and last-modifier identity to a Graph object for eDiscovery entities, with a
 * username derived from each identity set. Jackson hands the raw createdBy and lastModifiedBy JSON
 * to the setters, which parse the identity set and then the username through inherited helpers.
 * Equality and hashing use the id, names, description, identities and dates, but not the derived
 * usernames.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphIdentitySet;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Representation of a baseline EDiscovery object
 */
public class EDiscoveryObject extends MicrosoftGraphObject
{
    /**
     * User that created this object.
     */
    @Schema(description = "Created By", example = "{\n" +
        "        \"application\": null,\n" +
        "        \"user\": {\n" +
        "            \"id\": \"00000000-0000-0000-0000-000000000001\",\n" +
        "            \"displayName\": null,\n" +
        "            \"userPrincipalName\": \"00000000-0000-0000-0000-000000000001\"\n" +
        "        }\n" +
        "    }")
    private MicrosoftGraphIdentitySet createdBy;

    /**
     * Username of the user that created this object.
     */
    private String createdByUsername;
        
    /**
     * User that modified this object.
     */
    @Schema(description = "Last Modified By", example = "{\n" +
        "        \"application\": null,\n" +
        "        \"user\": {\n" +
        "            \"id\": \"00000000-0000-0000-0000-000000000001\",\n" +
        "            \"displayName\": null,\n" +
        "            \"userPrincipalName\": \"00000000-0000-0000-0000-000000000001\"\n" +
        "        }\n" +
        "    }")
    private MicrosoftGraphIdentitySet lastModifiedBy;

    /**
     * Username of the user that last modified this object.
     */
    private String lastModifiedByUsername;

    /**
     * Matches any EDiscoveryObject, including subclass instances, whose base fields are equal.
     * Fields added by subclasses, such as a content query, are not compared, and neither are the
     * usernames, since they follow from the identity sets.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        
        if (!(o instanceof EDiscoveryObject)) {
            return false;
        }
        
        EDiscoveryObject collection = (EDiscoveryObject) o;
        // Objects.equals lets two null values match, so two objects that lack createdBy still
        // compare equal on that field.
        return Objects.equals(getId(), collection.getId())
        && Objects.equals(getDisplayName(), collection.getDisplayName())
        && Objects.equals(getDescription(), collection.getDescription())
        && Objects.equals(createdBy, collection.createdBy)
        && Objects.equals(getCreatedDate(), collection.getCreatedDate())
        && Objects.equals(lastModifiedBy, collection.lastModifiedBy)
        && Objects.equals(getLastModifiedDate(), collection.getLastModifiedDate());
    }

    /**
     * Mixes the superclass hash with the same fields that equals compares.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), getId(), getDisplayName(), getDescription(), createdBy, getCreatedDate(), lastModifiedBy, getLastModifiedDate());
    }
    
    /**
     * @return the createdBy
     */
    public MicrosoftGraphIdentitySet getCreatedBy() {
        return createdBy;
    }

    /**
     * Jackson routes the createdBy property here as a raw node. This setter is the only way to set
     * createdBy and createdByUsername, so the two stay in step.
     */
    @JsonSetter
    public void setCreatedBy(JsonNode jsonNode)
    {
        this.createdBy = parseUserIdentitySet(jsonNode);
        // Must run after the identity set is parsed, since the username is read from the parsed
        // result.
        this.createdByUsername = parseUsername(this.createdBy);
    }

    /**
     * @return the createdByUsername
     */
    public String getCreatedByUsername() {
        return createdByUsername;
    }

    /**
     * @return the lastModifiedBy
     */
    public MicrosoftGraphIdentitySet getLastModifiedBy() {
        return lastModifiedBy;
    }

    /**
     * Jackson routes lastModifiedBy here as a raw node. The identity set and username are set
     * together in the same order as in setCreatedBy.
     */
    @JsonSetter
    public void setLastModifiedBy(JsonNode jsonNode)
    {
        this.lastModifiedBy = parseUserIdentitySet(jsonNode);
        this.lastModifiedByUsername = parseUsername(this.lastModifiedBy);
    }

    /**
     * @return the lastModifiedByUsername
     */
    public String getLastModifiedByUsername() {
        return lastModifiedByUsername;
    }
}
