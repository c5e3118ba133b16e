package com.ralravia.automate.utils.models.internal.user;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user of a managed authentication service: name and email. Records with an email come first,
 * ordered by email; records without one follow, ordered by name.
 */
public class UserRecord implements Serializable, Comparable<UserRecord> {
    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public int compareTo(UserRecord o) {
        if (this.email != null) {
            if (o.getEmail() != null) {
                // String order is case-sensitive, so "Bob@x" sorts before "alice@x", because upper
                // case comes first.
                return this.email.compareTo(o.getEmail());
            } else {
                return -1;
            }
        } else if (o.getEmail() != null) {
            return 1;
        } else {
            // If either name is null, the two records rank equal, so a sort leaves them in the
            // order it found them.
            if (this.name != null && o.getName() != null) {
                return this.name.compareTo(o.getName());
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        UserRecord other = (UserRecord) obj;
        // Both fields count, and two nulls are equal; hashCode uses the same two fields.
        return Objects.equals(name, other.name) && Objects.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, email);
    }
}
