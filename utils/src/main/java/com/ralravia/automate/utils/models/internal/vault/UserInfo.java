package com.ralravia.automate.utils.models.internal.vault;

/**
 * The user that requested an export; no field of it is read.
 */
public class UserInfo {
}
