/*
 * The two values a ComputerModel platform can take, LDAP and ECC.
 */
package com.ralravia.automate.utils.models.internal.collection;

public enum ComputerPlatform {
    LDAP,
    ECC
}
