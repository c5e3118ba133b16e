package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Resource pool, a group of engines. Identity is resourcePoolId alone.
 */
public class ResourcePool implements Serializable {

	private String resourcePoolId;
	@Sensitive
	private String resourcePoolName;

	public String getResourcePoolId() {
		return resourcePoolId;
	}

	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}

	public String getResourcePoolName() {
		return resourcePoolName;
	}

	public void setResourcePoolName(String resourcePoolName) {
		this.resourcePoolName = resourcePoolName;
	}

	@Override
	public int hashCode() {
		// A null id throws NullPointerException, so adding a pool with no id to a hash set fails.
		return resourcePoolId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The name takes no part in equality.
		return resourcePoolId.equals(((ResourcePool) obj).resourcePoolId);
	}
}
