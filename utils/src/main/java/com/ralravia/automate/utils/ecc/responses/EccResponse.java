package com.ralravia.automate.utils.ecc.responses;

/**
 * Response of the ECC API to a create request: the id of the created object.
 */
public class EccResponse {
    /**
     * A primitive int, so it stays 0 unless an id is set.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
