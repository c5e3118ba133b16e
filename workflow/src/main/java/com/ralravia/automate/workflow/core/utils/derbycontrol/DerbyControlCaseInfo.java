package com.ralravia.automate.workflow.core.utils.derbycontrol;

/**
 * The case a Derby server is asked for: the case GUID and the case folder.
 */
public class DerbyControlCaseInfo {
    private String caseId;
    private String casePath;

    /**
     * Both values are stored as given. Null or empty strings are not rejected.
     */
    public DerbyControlCaseInfo(String caseId, String casePath) {
        this.caseId = caseId;
        this.casePath = casePath;
    }

    public String getCaseId() {
        return caseId;
    }

    public String getCasePath() {
        return casePath;
    }
}
