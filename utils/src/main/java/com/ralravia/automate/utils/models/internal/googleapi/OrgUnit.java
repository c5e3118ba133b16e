package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

/**
 * Organizational unit of the directory.
 */
public class OrgUnit extends GoogleApiObject {
    private String orgUnitId;
    private String name;
    private String orgUnitPath;

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The path runs from the root, as in /Sales/East, while name holds only the unit's own name.
     * Two units with the same name under different parents differ only by path.
     */
    public String getOrgUnitPath() {
        return orgUnitPath;
    }

    public void setOrgUnitPath(String orgUnitPath) {
        this.orgUnitPath = orgUnitPath;
    }

    /**
     * Page of units kept under "organizationUnits". getValue() returns that list and may return null.
     */
    public static class PagedOrgUnitResponse extends PagedResponse<OrgUnit> {
        private List<OrgUnit> organizationUnits;

        /**
         * A missing "organizationUnits" list gives null here, so treat it as no units.
         */
        @Override
        public List<OrgUnit> getValue() {
            return organizationUnits;
        }

        public void setOrganizationUnits(List<OrgUnit> organizationUnits) {
            this.organizationUnits = organizationUnits;
        }
    }
}
