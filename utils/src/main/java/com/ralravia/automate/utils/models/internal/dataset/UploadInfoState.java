/*
 * The two states an upload info can be in: ACTIVE or IDLE.
 */
package com.ralravia.automate.utils.models.internal.dataset;

public enum UploadInfoState {
    ACTIVE,
    IDLE
}
