/*
 * Holds a matter's id, client id, name and active flag. Equality and hash code use only matterId,
 * so two Matter objects with the same id but different names or flags are equal. A matterId must
 * be set before hashing or comparing.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class Matter  implements Serializable {
	private String matterId;
	private String clientId;
	@Sensitive
	private String matterName;
	/**
	 * Primitive, so a matter whose flag was never set reads as inactive.
	 */
	private boolean matterIsActive;

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getMatterName() {
		return matterName;
	}

	public void setMatterName(String matterName) {
		this.matterName = matterName;
	}

	public boolean getMatterIsActive() {
		return matterIsActive;
	}

	public void setMatterIsActive(boolean matterIsActive) {
		this.matterIsActive = matterIsActive;
	}
	@Override
	public int hashCode() {
		return this.matterId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return matterId.equals(((Matter)obj).matterId);
	}
}
