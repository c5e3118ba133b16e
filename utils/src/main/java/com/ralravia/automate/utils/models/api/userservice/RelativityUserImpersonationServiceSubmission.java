/*
 * Adds no fields and carries only the common service submission settings.
 */
package com.ralravia.automate.utils.models.api.userservice;

public class RelativityUserImpersonationServiceSubmission extends UserServiceSubmission {
}
