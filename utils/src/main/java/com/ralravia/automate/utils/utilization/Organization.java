package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Organization holding a licence. Identity is organizationId alone; hashing or comparing an
 * organization with a null id throws.
 */
public class Organization implements Serializable {

	private String organizationId;
	@Sensitive
	private String organizationName;
	/**
	 * A primitive, so it defaults to false and cannot hold an unknown state, unlike the Boolean
	 * flag of the v1 client model.
	 */
	private boolean organizationIsActive;
	private String organizationType;

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public boolean getOrganizationIsActive() {
		return organizationIsActive;
	}

	public void setOrganizationIsActive(boolean organizationIsActive) {
		this.organizationIsActive = organizationIsActive;
	}

	public String getOrganizationType() {
		return organizationType;
	}

	public void setOrganizationType(String organizationType) {
		this.organizationType = organizationType;
	}

	@Override
	public int hashCode() {
		// Hashes the id only, so changing the name, flag or type keeps the set position. Changing
		// the id while the organization is in a hash set strands the entry.
		return organizationId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return organizationId.equals(((Organization) obj).organizationId);
	}
}
