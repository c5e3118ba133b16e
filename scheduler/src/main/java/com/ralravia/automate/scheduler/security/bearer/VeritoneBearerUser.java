/*
 * Offline bearer user that adds no behaviour of its own.
 */
package com.ralravia.automate.scheduler.security.bearer;

public class VeritoneBearerUser extends OfflineBearerUser {
	public VeritoneBearerUser(OfflineUser offlineUser) {
		super(offlineUser);
	}
}
