package com.ralravia.automate.utils.resources;

import com.ralravia.automate.utils.general.UidUtils;

/**
 * Base class for versionable items.
 * Each time data included in this resource are changed, the version must be reset.
 */
public abstract class Versionable {
    /**
     * Changes only through resetVersion, so it stays null until a subclass first calls it.
     */
    private String version;

    protected void resetVersion() {
        this.version = UidUtils.getRandom();
    }

    public String getVersion() {
        return version;
    }
}
