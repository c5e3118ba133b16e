/*
 * Lists the two collection target kinds, ECC_COMPUTER and ECC_USER, with no other state.
 */
package com.ralravia.automate.utils.utilization;

public enum CollectionTargetType {
    ECC_COMPUTER,
    ECC_USER
}
