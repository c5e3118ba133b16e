/*
 * Graph group that adds resource provisioning options, a mail address and a web URL to the
 * directory fields. The mail field has two names: getMail/setMail and getEmail/setEmail read and
 * write the same field, so input under either name lands in mail.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import com.ralravia.automate.utils.models.internal.purview.ResourceProvisioningOption;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

public class Group extends DirectoryObject {
    @Schema(description = "Resource Provisioning Options", example = "[Team]")
    private Set<ResourceProvisioningOption> resourceProvisioningOptions;

    @Schema(description = "Mail", example = "jsmith@example.com")
    private String mail;

    @Schema(description = "Web URL", example = "https://example.sharepoint.com/sites/Design")
    private String webUrl;

    public Group() {
    }

    /**
     * Sets only mail; every other field stays null.
     */
    public Group(String mail) {
        this.mail = mail;
    }

    public Set<ResourceProvisioningOption> getResourceProvisioningOptions() {
        return resourceProvisioningOptions;
    }

    public void setResourceProvisioningOptions(Set<ResourceProvisioningOption> resourceProvisioningOptions) {
        this.resourceProvisioningOptions = resourceProvisioningOptions;
    }

    /**
     * Alias for setMail. Both write the same field, so whichever is called last wins.
     */
    public void setEmail(String email) {
        this.mail = email;
    }

    public String getEmail() {
        return mail;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
