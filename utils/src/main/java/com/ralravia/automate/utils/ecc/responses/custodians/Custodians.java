/*
 * Holds the JSON array under the key custodians; the list stays null when the response omits that
 * key.
 */
package com.ralravia.automate.utils.ecc.responses.custodians;

import java.util.List;

public class Custodians {
    private List<Custodian> custodians;

    public List<Custodian> getCustodians() {
        return custodians;
    }

    public void setCustodians(List<Custodian> custodians) {
        this.custodians = custodians;
    }
}
