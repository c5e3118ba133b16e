/*
 * Names the two roles a user can hold in a legal hold participation.
 */
package com.ralravia.automate.utils.models.api.legalhold;

public enum LegalHoldRole {
    ADMINISTRATOR, CUSTODIAN
}
