package com.ralravia.automate.scheduler.security.bearer;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import java.util.Set;

/**
 * A user as last seen at sign-in, kept in the store so that work done later on the user's behalf
 * (jobs, schedules, API keys) can act as that user while the user is not signed in.
 */
public class OfflineUser {
    /**
     * These are plain bean properties with no checks, so any field may be null until set. The
     * identifiers getter returns the stored set itself, so changes made through it change this
     * user.
     */
    private String id;
    private Identifier mainIdentifier;
    private Set<Identifier> identifiers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Identifier getMainIdentifier() {
        return mainIdentifier;
    }

    public void setMainIdentifier(Identifier mainIdentifier) {
        this.mainIdentifier = mainIdentifier;
    }

    public Set<Identifier> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(Set<Identifier> identifiers) {
        this.identifiers = identifiers;
    }
}
