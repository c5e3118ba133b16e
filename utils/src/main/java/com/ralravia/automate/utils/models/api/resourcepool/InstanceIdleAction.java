/*
 * Names the three values an instance idle action field can take.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

public enum InstanceIdleAction {
    STOP,
    TERMINATE,
    NONE
}
