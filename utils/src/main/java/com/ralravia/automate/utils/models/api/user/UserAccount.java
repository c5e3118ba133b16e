/*
 * Holds one account record from a user service: its ids, platform, name, email, state and a
 * free-form attribute map. As a UserServiceObject it reports type USER_ACCOUNT and uses email as
 * its text and, with a leading dot removed, as its sort key. toDbObject returns a clone that keeps
 * id and userServiceId and gives the clone its own attribute map. compareTo orders by email first
 * and then by name, while equals and hashCode use the six scalar fields and leave the attributes
 * out.
 */
package com.ralravia.automate.utils.models.api.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * User Account
 */
public class UserAccount implements UserServiceObject, Cloneable, Comparable<UserAccount> {
    @Schema(description = "User Account ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Authentication Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String userServiceId;

    @Schema(description = "User Account Platform")
    private UserAccountPlatform platform;

    @Schema(description = "User Account Name", example = "John Smith")
    private String name;

    @Schema(description = "User Account Email", example = "jsmith@example.com")
    private String email;

    @Schema(description = "User Account State")
    private UserAccountState userAccountState;

    @Schema(description = "User Account Attributes")
    private Map<String, Object> attributes;

    /**
     * attributes starts as an empty HashMap so that lookups and clone work on a new object;
     * setAttributes can still store null, and both of those methods allow for it.
     */
    public UserAccount() {
        attributes = new HashMap<>();
    }
    /**
     * Looks the key up and converts any non-null value with String.valueOf, so an Integer 42 gives
     * "42". A null map, an absent key and a key mapped to null all give "", which callers cannot
     * tell apart.
     */
    public String getNonNullAttributeValue(String key){
        if (this.attributes != null) {
            Object value = this.attributes.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }
    @Override
    public UserAccount clone() {
        try {
            // super.clone already copies every field shallowly, so the assignments below copy the
            // same references again.
            UserAccount userAccount = (UserAccount) super.clone();
            userAccount.id = id;
            userAccount.userServiceId = userServiceId;
            userAccount.platform = platform;
            userAccount.name = name;
            userAccount.email = email;
            userAccount.userAccountState = userAccountState;

            // The clone gets a new HashMap, so adding or removing keys on it leaves the original's
            // map alone; the values themselves are still shared. A null source map becomes an
            // empty map here, not null.
            userAccount.attributes = new HashMap<>();
            if (this.attributes != null) {
                userAccount.attributes.putAll(this.attributes);
            }
            return userAccount;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    public UserServiceObject toDbObject() {
        // Unlike the Google types, the stored copy keeps id and userServiceId set.
        return this.clone();
    }

    @Override
    public UserServiceObjectType getObjectType() {
        return UserServiceObjectType.USER_ACCOUNT;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public UserAccountPlatform getPlatform() {
        return this.platform;
    }

    public void setPlatform(UserAccountPlatform platform) {
        this.platform = platform;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public boolean hasEmail() {
        return this.email != null && this.email.trim().length() > 0;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getUserServiceId() {
        return this.userServiceId;
    }

    @Override
    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    @Override
    public String getText() {
        return this.email;
    }

    @Override
    public String sortKey() {
        if (this.email == null) {
            return "";
        } else if (this.email.startsWith(".")) {
            return this.email.substring(1);
        } else {
            return this.email;
        }
    }

    public UserAccountState getUserAccountState() {
        return this.userAccountState;
    }

    public void setUserAccountState(UserAccountState userAccountState) {
        this.userAccountState = userAccountState;
    }

    @Override
    public int compareTo(@NotNull UserAccount o) {
        // Uses the raw email, not sortKey, so a leading dot does change the order here. An account
        // with an email sorts before one without (-1), and one without sorts after (1).
        if (this.email != null) {
            if (o.getEmail() != null) {
                return this.email.compareTo(o.getEmail());
            } else {
                return -1;
            }
        } else if (o.getEmail() != null) {
            return 1;
        } else {
            // With no email on either side, names decide only when both are present; otherwise the
            // two count as equal (0).
            if (this.name != null && o.getName() != null) {
                return this.name.compareTo(o.getName());
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing classes exactly means an instance of a subclass never equals a UserAccount.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        } else {
            UserAccount u = (UserAccount)obj;
            // The attributes are not compared, so two accounts that differ only in attributes are
            // equal; hashCode uses the same six fields, so equal accounts hash alike.
            return id.equals(u.id) &&
                    (userServiceId == null && u.userServiceId == null || userServiceId != null && userServiceId.equals(u.userServiceId)) &&
                    (platform == null && u.platform == null || platform != null && platform.equals(u.platform)) &&
                    (name == null && u.name == null || name != null && name.equals(u.name)) &&
                    (email == null && u.email == null || email != null && email.equals(u.email)) &&
                    (userAccountState == null && u.userAccountState == null || userAccountState != null && userAccountState.equals(u.userAccountState));
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userServiceId, platform, name, email, userAccountState);
    }

    @Override
    public String toString() {
        // Shows only the id, so two accounts with the same id print the same.
        return "UserAccount " + this.id;
    }
}
