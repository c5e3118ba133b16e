package com.ralravia.automate.scheduler.security;

/**
 * The {@link AuthType} {@code enum} defines the various authentication methods used for authorized access.
 */
public enum AuthType
{
	/**
	 * Reordering these constants changes their ordinal() and compareTo() results.
	 */
	UMS,
	LDAP,
	INTERNAL
}
