package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

/**
 * Shared drive.
 */
public class Drive extends GoogleApiObject {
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

    /**
     * Page of shared drives kept under "drives". getValue() returns that list and may return null.
     */
    public static class PagedDriveResponse extends PagedResponse<Drive> {
        private List<Drive> drives;

        /**
         * This override lets code written against PagedResponse read a page of drives without
         * knowing the key. A null result should be read as no drives.
         */
        @Override
        public List<Drive> getValue() {
            return drives;
        }

        public void setDrives(List<Drive> drives) {
            this.drives = drives;
        }
    }
}
