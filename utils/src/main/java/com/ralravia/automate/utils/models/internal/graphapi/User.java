package com.ralravia.automate.utils.models.internal.graphapi;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Directory user.
 */
public class User extends DirectoryObject {
    /**
     * The schema example is documentation only, so the field stays null until it is set.
     */
    @Schema(description = "User Principal Name", example = "jsmith@example.com")
    private String userPrincipalName;

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }
}
