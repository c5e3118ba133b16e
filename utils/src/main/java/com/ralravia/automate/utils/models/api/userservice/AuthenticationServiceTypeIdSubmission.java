package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.api.user.UserServiceType;

import java.io.Serializable;

/**
 * An authentication service named by its type and id; the id may hold parameters.
 */
public class AuthenticationServiceTypeIdSubmission implements Serializable {
    /**
     * Both fields start null and are never checked here, so a half-filled submission can be built.
     */
    private UserServiceType serviceType;
    /**
     * Any parameters stay inside this one string; nothing here parses them.
     */
    private String serviceId;

    public UserServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(UserServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
