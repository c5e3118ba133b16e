/*
 * Enumerates three constants; no fields or logic are attached to them.
 */
package com.ralravia.automate.utils.utilization;

public enum OrganizationType {
	ADMIN_CREATED,
	SELF_REGISTERED,
	UNDEFINED
}
