/*
 * Marks a filterable ECC record as a custodian by returning the fixed type name "custodian".
 */
package com.ralravia.automate.utils.ecc.responses.custodians;

import com.ralravia.automate.utils.ecc.internal.FilterableEcc;

public class Custodian extends FilterableEcc {
    @Override
    public String getTypeName() {
        return "custodian";
    }
}
