/*
 * Carries a login session as a serializable bean: an API token, a UI token, the user name and a
 * redirect URL, each with Swagger schema metadata. The three-argument constructor sets the name
 * and both tokens. It leaves redirectUrl null, so that value can be set only through
 * setRedirectUrl.
 */
package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * User Session <br>
 */
public class UserSession implements Serializable {
    @Schema(description = "Session Token", example = "bf46c49d-986a-442c-ae5d-b3bf4dd8582e:clOd6StgcRADPVpeGKbU9L2RAPBlcmUo")
    private String token;

    @Schema(description = "UI Session Token", example = "bf46c49d-986a-442c-ae5d-b3bf4dd8582e:clOd6StgcRADPVpeGKbU9L2RAPBlcmUo")
    private String uiToken;

    @Schema(description = "User Name", example = "jsmith@example.com")
    private String name;

    @Schema(description = "Redirect URL", example = "http://localhost/#/legalHold")
    private String redirectUrl;

    /**
     * Leaves all four fields null; they are filled through the setters.
     */
    public UserSession() {
    }

    /**
     * The arguments come in the order name, token, uiToken, which is not the field order. All
     * three are Strings, so swapping the two tokens still compiles.
     */
    public UserSession(String name, String token, String uiToken) {
        this.name = name;
        this.token = token;
        this.uiToken = uiToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUiToken() {
        return uiToken;
    }

    public void setUiToken(String uiToken) {
        this.uiToken = uiToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
