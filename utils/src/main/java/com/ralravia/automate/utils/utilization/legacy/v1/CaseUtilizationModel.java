package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Plain holder of a case as v1 utilization recorded it.
 */
public class CaseUtilizationModel implements Serializable {

    /**
     * There is no equals or hashCode here. The migrator dedupes cases by caseId itself, and a null
     * id is a valid map key there.
     */
    private String caseId;
    private String caseName;
    private String caseLocation;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getCaseLocation() {
        return caseLocation;
    }

    public void setCaseLocation(String caseLocation) {
        this.caseLocation = caseLocation;
    }
}
