package com.ralravia.automate.utils.models.api.userservice;

/**
 * Update request for the service: the same fields as when adding it.
 */
public class MicrosoftUserServiceUpdateSubmission extends MicrosoftUserServiceSubmission {
}
