/*
 * The two scopes for DatasetMetadata's assign mode: SELF or SELF_AND_DESCENDANTS.
 */
package com.ralravia.automate.utils.workflow;

public enum MetadataAssignMode {
    SELF,
    SELF_AND_DESCENDANTS;
}
