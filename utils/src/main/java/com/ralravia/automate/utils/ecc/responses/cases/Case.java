package com.ralravia.automate.utils.ecc.responses.cases;

import com.ralravia.automate.utils.ecc.internal.FilterableEcc;

/**
 * Representation of a case from ECC API
 */
public class Case extends FilterableEcc {
    /**
     * Status is plain text, so any value from the API is accepted unchecked.
     */
    private String status;

    @Override
    public String getTypeName() {
        return "case";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
