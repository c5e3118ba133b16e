package com.ralravia.automate.scheduler.security.relativity;

/**
 * A Relativity object (such as a group) that an impersonated user belongs to.
 */
public class RelativityObject {
    /**
     * Neither id nor name is checked or required to be set.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
