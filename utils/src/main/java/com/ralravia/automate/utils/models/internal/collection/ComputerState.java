/*
 * The two lifecycle states of a ComputerModel, ACTIVE and DELETED.
 */
package com.ralravia.automate.utils.models.internal.collection;

public enum ComputerState {
    ACTIVE,
    DELETED
}
