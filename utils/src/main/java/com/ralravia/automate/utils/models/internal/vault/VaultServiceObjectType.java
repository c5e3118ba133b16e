/*
 * Names the kinds of vault objects: matters, saved queries, exports, and all held locations.
 */
package com.ralravia.automate.utils.models.internal.vault;

public enum VaultServiceObjectType
{
    MATTERS, SAVED_QUERIES, EXPORTS, ALL_HELD_LOCATIONS;
}
