/*
 * Lists the two kinds a Collection's collectionType field can hold: ECC or PURVIEW.
 */
package com.ralravia.automate.utils.utilization;

public enum CollectionType {
    ECC,
    PURVIEW
}
