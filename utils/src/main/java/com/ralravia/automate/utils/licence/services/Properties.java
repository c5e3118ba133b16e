/*
 * Lists property keys; ALLOWED_USERS is its only constant.
 */
package com.ralravia.automate.utils.licence.services;

public enum Properties {
	ALLOWED_USERS
}
