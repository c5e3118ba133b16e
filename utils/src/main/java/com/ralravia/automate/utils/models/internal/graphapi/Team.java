package com.ralravia.automate.utils.models.internal.graphapi;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Team model. The team shares its id with its group; mail is the group's address.
 */
public class Team extends MicrosoftGraphObject {
    /**
     * The schema example only documents the API. It is not a default value.
     */
    @Schema(description = "Mail", example = "design@example.com")
    private String mail;

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
