package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Client that matters belong to. Identity is clientId alone; hashing or comparing a client with a
 * null id throws.
 */
public class Client implements Serializable {

	private String clientId;
	@Sensitive
	private String clientName;
	private boolean clientIsActive;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public boolean getClientIsActive() {
		return clientIsActive;
	}

	public void setClientIsActive(boolean clientIsActive) {
		this.clientIsActive = clientIsActive;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when clientId is null, so set the id before putting a client
		// in a hash set or map.
		return clientId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The name and the active flag play no part in equality. Subclasses never equal a Client,
		// because the classes are compared above.
		return clientId.equals(((Client) obj).clientId);
	}
}
