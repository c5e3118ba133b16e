package com.ralravia.automate.utils.models.internal.graphapi;

import java.util.Objects;

/**
 * One identity of an identity set: its display name and, for users, the user principal name.
 */
public class MicrosoftGraphIdentity {
    private String displayName;
    private String userPrincipalName;

    /**
     * Value equality over both fields, with nulls compared as equal, so identities read from
     * different responses match in sets. hashCode must keep using the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MicrosoftGraphIdentity other)) {
            return false;
        }
        return Objects.equals(this.displayName, other.displayName)
                && Objects.equals(this.userPrincipalName, other.userPrincipalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, userPrincipalName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }
}
