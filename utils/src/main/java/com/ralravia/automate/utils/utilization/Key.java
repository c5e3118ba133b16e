package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.security.SecurityUtils;
import java.io.Serializable;

/**
 * Key that sensitive utilization values are encrypted with (the secret), named by its id.
 */
public class Key implements Serializable {

	/**
	 * There is no equals or hashCode, so keys with the same id and secret are still distinct in
	 * sets and maps.
	 */
	private String id;
	private String secret;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * A new key with a random id and a random secret.
	 */
	public static Key generate() {
		Key key = new Key();
		// Each call makes a new id; nothing here checks it against existing keys.
		key.setId(UidUtils.getRandom());
		key.setSecret(SecurityUtils.getSecureRandomSecret());
		return key;
	}

}
