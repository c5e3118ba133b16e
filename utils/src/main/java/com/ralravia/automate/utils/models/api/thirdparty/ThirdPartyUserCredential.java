/*
 * Identifies a stored third-party credential by service ID, user ID and authentication scope, and
 * packs or unpacks those values as a single string key. With USER scope the key is the service ID
 * followed by the user ID, with SERVICE scope it is the service ID alone, and with any other scope
 * it is empty. setId reverses this by fixed character positions. Cloning keeps the subclass type,
 * and the non-sensitive copy adds these identifying fields before the base class masks the
 * secrets.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class ThirdPartyUserCredential extends UserCredential {
    protected static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    @Schema(description = "Third Party Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String thirdPartyServiceId;
    @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "Authentication Scope")
    private ThirdPartyAuthenticationScope authenticationScope;

    @Override
    public ThirdPartyUserCredential clone(){
        // The cast holds because the base clone starts from Object.clone, which keeps the runtime
        // class, so subclasses also get their own type back.
        return (ThirdPartyUserCredential)super.clone();
    }

    @Override
    public ThirdPartyUserCredential cloneNonSensitive(){
        ThirdPartyUserCredential clone = new ThirdPartyUserCredential();

        // A fresh instance is used so that no secret field of the original can reach the copy
        // except in masked form.
        clone.copyNonSensitiveProperties(this);

        return clone;
    }

    public void copyNonSensitiveProperties(ThirdPartyUserCredential originalCredentials){
        this.setThirdPartyServiceId(originalCredentials.getThirdPartyServiceId());
        this.setUserId(originalCredentials.getUserId());
        this.setAuthenticationScope(originalCredentials.getAuthenticationScope());
        // Identifying fields are set first, then the base class copies the shared fields, masks
        // the secrets and recomputes signedIn.
        super.copyNonSensitiveProperties(originalCredentials);
    }

    public String getId(){
        return getId(this.thirdPartyServiceId, this.userId, this.authenticationScope);
    }

    public static String getId(ThirdPartyService thirdPartyService, String userId){
        return getId(thirdPartyService.getId(), userId, thirdPartyService.getAuthenticationScope());
    }

    /**
     * Example: serviceId "S" and userId "U" give "SU" under USER, "S" under SERVICE, and "" when
     * scope is null.
     */
    public static String getId(String serviceId, String userId, ThirdPartyAuthenticationScope scope){
        if(scope != null){
            switch(scope){
            case USER:
                return serviceId + userId;
            case SERVICE:
                return serviceId;
            default:
                break;
            }
        }
        return "";
    }

    public void setId(String id){
        // The id must be at least 36 characters long. The first 36 characters are always read as
        // the service ID, and SERVICE scope is assumed until a user part is found.
        this.thirdPartyServiceId = id.substring(0, 36);
        this.authenticationScope = ThirdPartyAuthenticationScope.SERVICE;

        // Only an id of 72 or more characters carries a user part, in characters 36 to 71.
        // Anything past character 72 is ignored, and an id of 37 to 71 characters keeps SERVICE
        // scope.
        if(id.length() >= 72){
            this.userId = id.substring(36, 72);
            this.authenticationScope = ThirdPartyAuthenticationScope.USER;
        }
    }

    public String getThirdPartyServiceId(){
        return this.thirdPartyServiceId;
    }
    public void setThirdPartyServiceId(String thirdPartyServiceId){
        this.thirdPartyServiceId = thirdPartyServiceId;
    }

    public String getUserId(){
        return this.userId;
    }
    public void setUserId(String userId){
        this.userId = userId;
    }

    public ThirdPartyAuthenticationScope getAuthenticationScope(){
        return this.authenticationScope;
    }
    public void setAuthenticationScope(ThirdPartyAuthenticationScope authenticationScope){
        this.authenticationScope = authenticationScope;
    }
}
