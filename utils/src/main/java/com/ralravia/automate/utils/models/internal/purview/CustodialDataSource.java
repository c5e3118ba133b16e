package com.ralravia.automate.utils.models.internal.purview;

/**
 * You probably want the {@link Custodian} class, instead of this (almost entirely missing) class.
 */
public class CustodialDataSource {
    /**
     * Ties a custodian, given by ID, email and UPN, to one data source ID.
     */
    private String custodianId;
    private String custodianEmail;
    private String custodianUpn;
    private String dataSourceId;
}
