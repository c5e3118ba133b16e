package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Engine that ran an operation, on a server. Identity is engineId alone.
 */
public class Engine implements Serializable {

	private String engineId;
	private String serverId;
	@Sensitive
	private String engineName;

	public String getEngineId() {
		return engineId;
	}

	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getEngineName() {
		return engineName;
	}

	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}

	@Override
	public int hashCode() {
		return engineId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return engineId.equals(((Engine) obj).engineId);
	}
}
