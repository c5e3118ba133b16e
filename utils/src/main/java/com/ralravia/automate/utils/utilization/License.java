package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Licence used for an activity, owned by an organization. Identity is licenseId alone.
 */
public class License implements Serializable {

	private String licenseId;
	private String organizationId;
	@Sensitive
	private String licenseName;
	/**
	 * The active flag and the environment are plain data and do not affect identity.
	 */
	private boolean licenseIsActive;
	private String licenseEnvironment;

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public boolean getLicenseIsActive() {
		return licenseIsActive;
	}

	public void setLicenseIsActive(boolean licenseIsActive) {
		this.licenseIsActive = licenseIsActive;
	}

	public String getLicenseEnvironment() {
		return licenseEnvironment;
	}

	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when licenseId is null.
		return licenseId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The organization, the environment and the active flag are ignored. The same licenseId
		// under another organization or environment counts as the same licence.
		return licenseId.equals(((License) obj).licenseId);
	}
}
