package com.ralravia.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request body for adding a UMS authentication service: the UMS url and its service account.
 */
public class UmsUserServiceSubmission extends UserServiceSubmission {
    /**
     * The schema examples only feed the generated API description; this class checks none of these
     * values and any may be null.
     */
    @Schema(description = "UMS URL", example = "https://ums.example.com")
    private String url;
    @Schema(description = "Service Account Name", example = "automate")
    private String serviceAccountName;
    /**
     * Held and returned as given; the getter passes the stored text straight back to the caller.
     */
    @Schema(description = "Service Account Password", example = "Password1234")
    private String serviceAccountPassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceAccountName() {
        return serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
    }

    public String getServiceAccountPassword() {
        return serviceAccountPassword;
    }

    public void setServiceAccountPassword(String serviceAccountPassword) {
        this.serviceAccountPassword = serviceAccountPassword;
    }
}
