/*
 * Enumerates six command names, from enabling and disabling to resetting a submission.
 */
package com.ralravia.automate.utils.models.api.notice;

public enum Command {
    ENABLE, DISABLE, DISABLE_COMMENTS, ENABLE_COMMENTS, CREATE_DATASET, RESET_SUBMISSION;
}
