/*
 * Names five cloud instance states, from STOPPED to OTHER.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

public enum CloudInstanceState {
    STOPPED,
    RUNNING,
    TERMINATED,
    PENDING,
    OTHER
}
