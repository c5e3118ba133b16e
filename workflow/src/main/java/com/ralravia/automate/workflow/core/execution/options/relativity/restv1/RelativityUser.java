/*
 * Gson maps this user record to and from JSON, with each field using the property name in its
 * @SerializedName, and the class can be Java-serialized. Beyond the getters and setters, two copy
 * constructors build a new user from an existing one. The first puts a given client in place of
 * the source's. The second keeps the source's client and can rewrite that client's ArtifactID as a
 * whole number. Neither copy constructor copies artifactId, so every copy starts with a null ID.
 * All other fields are assigned by reference, so objects such as documentViewerProperties end up
 * shared.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RelativityUser implements Serializable {
    /**
     * Kept as a string here, whereas RequestIdentifier holds its ArtifactID as a Long.
     */
    @SerializedName("ArtifactID")
    private String artifactId;
    @SerializedName("AllowSettingsChange")
    private Boolean allowSettingsChange;
    @SerializedName("Client")
    private SecuredObject client;
    @SerializedName("DefaultFilterVisibility")
    private Boolean defaultFilterVisibility;
    @SerializedName("DocumentViewerProperties")
    private DocumentViewerProperties documentViewerProperties;
    @SerializedName("DisableOnDate")
    private Boolean disableOnDate;
    @SerializedName("EmailAddress")
    private String emailAddress;
    @SerializedName("EmailPreference")
    private String emailPreference;
    @SerializedName("FirstName")
    private String firstName;
    @SerializedName("ItemListPageLength")
    private Integer itemListPageLength;
    @SerializedName("LastName")
    private String lastName;
    @SerializedName("RelativityAccess")
    private Boolean relativityAccess;
    @SerializedName("SavedSearchDefaultsToPublic")
    private Boolean savedSearchDefaultsToPublic;
    @SerializedName("TrustedIPs")
    private String trustedIPs;
    @SerializedName("Type")
    private RelativityUserType type;
    @SerializedName("Keywords")
    private String keywords;
    @SerializedName("Notes")
    private String notes;

    /**
     * Copies every field except artifactId from o and uses the given client instead of o.client; o
     * must not be null. The new user and o then share the same documentViewerProperties object, so
     * a change made through one shows in the other.
     */
    public RelativityUser(RelativityUser o, SecuredObject client) {
        allowSettingsChange = o.allowSettingsChange;
        this.client = client;
        defaultFilterVisibility = o.defaultFilterVisibility;
        documentViewerProperties = o.documentViewerProperties;
        disableOnDate = o.disableOnDate;
        emailAddress = o.emailAddress;
        emailPreference = o.emailPreference;
        firstName = o.firstName;
        itemListPageLength = o.itemListPageLength;
        lastName = o.lastName;
        relativityAccess = o.relativityAccess;
        savedSearchDefaultsToPublic = o.savedSearchDefaultsToPublic;
        trustedIPs = o.trustedIPs;
        keywords = o.keywords;
        notes = o.notes;
        type = o.type;
    }

    /**
     * Copies every field except artifactId from o. When fixClientSerialization is false, the
     * result is a plain copy that shares o.client. When it is true, o.client must not be null, and
     * the shared SecuredObject is changed in place, so o also sees the new value.
     */
    public RelativityUser(RelativityUser o, boolean fixClientSerialization) {
        allowSettingsChange = o.allowSettingsChange;
        client = o.client;

        // The client's ArtifactID may have been read as a decimal number;
        // replace it with a whole number so it serializes without a fraction
        if(fixClientSerialization) {
            // Only the ArtifactID entry is read; when it is absent, the client's value map is left
            // as it was.
            Map<String,Object> clientValues = o.client.getValue();
            if(clientValues.containsKey("ArtifactID")) {
                // String.valueOf accepts a Number or a String, so a Double 1017.0 becomes the text
                // 1017.0.
                String artifactIdStr = String.valueOf(clientValues.get("ArtifactID"));
                // Parsing as a double and then casting drops any fraction toward zero: 1017.0
                // gives 1017 and 12.9 gives 12. Text that is not a number throws
                // NumberFormatException, and so does a null entry, because it becomes the text
                // null.
                long artifactId = (long)Double.parseDouble(artifactIdStr);
                // A fresh map holding only ArtifactID replaces the whole value, so any other keys
                // the client had are dropped.
                Map<String, Object> values = new HashMap<>();
                values.put("ArtifactID", artifactId);
                client.setValue(values);
            }
        }

        defaultFilterVisibility = o.defaultFilterVisibility;
        documentViewerProperties = o.documentViewerProperties;
        disableOnDate = o.disableOnDate;
        emailAddress = o.emailAddress;
        emailPreference = o.emailPreference;
        firstName = o.firstName;
        itemListPageLength = o.itemListPageLength;
        lastName = o.lastName;
        relativityAccess = o.relativityAccess;
        savedSearchDefaultsToPublic = o.savedSearchDefaultsToPublic;
        trustedIPs = o.trustedIPs;
        keywords = o.keywords;
        notes = o.notes;
        type = o.type;
    }



    /**
     * Leaves every field null, to be filled by Gson or by the setters.
     */
    public RelativityUser() {

    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public Boolean getAllowSettingsChange() {
        return allowSettingsChange;
    }

    public void setAllowSettingsChange(Boolean allowSettingsChange) {
        this.allowSettingsChange = allowSettingsChange;
    }

    public SecuredObject getClient() {
        return client;
    }

    public void setClient(SecuredObject client) {
        this.client = client;
    }

    public Boolean getDefaultFilterVisibility() {
        return defaultFilterVisibility;
    }

    public void setDefaultFilterVisibility(Boolean defaultFilterVisibility) {
        this.defaultFilterVisibility = defaultFilterVisibility;
    }

    public DocumentViewerProperties getDocumentViewerProperties() {
        return documentViewerProperties;
    }

    public void setDocumentViewerProperties(DocumentViewerProperties documentViewerProperties) {
        this.documentViewerProperties = documentViewerProperties;
    }

    public Boolean getDisableOnDate() {
        return disableOnDate;
    }

    public void setDisableOnDate(Boolean disableOnDate) {
        this.disableOnDate = disableOnDate;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailPreference() {
        return emailPreference;
    }

    public void setEmailPreference(String emailPreference) {
        this.emailPreference = emailPreference;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Integer getItemListPageLength() {
        return itemListPageLength;
    }

    public void setItemListPageLength(Integer itemListPageLength) {
        this.itemListPageLength = itemListPageLength;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getRelativityAccess() {
        return relativityAccess;
    }

    public void setRelativityAccess(Boolean relativityAccess) {
        this.relativityAccess = relativityAccess;
    }

    public Boolean getSavedSearchDefaultsToPublic() {
        return savedSearchDefaultsToPublic;
    }

    public void setSavedSearchDefaultsToPublic(Boolean savedSearchDefaultsToPublic) {
        this.savedSearchDefaultsToPublic = savedSearchDefaultsToPublic;
    }

    public String getTrustedIPs() {
        return trustedIPs;
    }

    public void setTrustedIPs(String trustedIPs) {
        this.trustedIPs = trustedIPs;
    }

    public RelativityUserType getType() {
        return type;
    }

    public void setType(RelativityUserType type) {
        this.type = type;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


}
