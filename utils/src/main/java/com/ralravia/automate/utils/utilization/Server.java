package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Server that engines ran on. Identity is serverId alone.
 */
public class Server implements Serializable {

	private String serverId;
	@Sensitive
	private String serverName;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public int hashCode() {
		// A null serverId throws, and the id must not change while the server sits in a hash set
		// or map.
		return serverId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return serverId.equals(((Server) obj).serverId);
	}
}
