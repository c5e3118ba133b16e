package com.ralravia.automate.utils.ecc.responses.cases;

import java.util.List;

/**
 * Response wrapper holding a case list; the list stays null when the field is absent.
 */
public class Cases {
    private List<Case> cases;

    /**
     * Returns null, not an empty list, when the field was never set.
     */
    public List<Case> getCases() {
        return cases;
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }
}
