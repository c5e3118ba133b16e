package com.ralravia.automate.utils.ecc.internal;

/**
 * A user of an authentication service together with a computer that the user manages.
 */
public class UserComputerMapping {
    private String userId;
    private String userServiceId;
    private String computerName;
    private String computerId;

    /**
     * Argument order is userId, userServiceId, computerName, computerId; all are Strings, so
     * swapped arguments still compile, and none is checked for null.
     */
    public UserComputerMapping(String userId, String userServiceId, String computerName, String computerId) {
        this.userId = userId;
        this.userServiceId = userServiceId;
        this.computerName = computerName;
        this.computerId = computerId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserServiceId() {
        return userServiceId;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getComputerId() {
        return computerId;
    }
}
