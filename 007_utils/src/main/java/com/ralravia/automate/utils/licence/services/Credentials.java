package com.ralravia.automate.utils.licence.services;

import java.io.Serializable;

/**
 * The licence id and key a licence session authenticates with.
 */
public class Credentials implements Serializable {
	private String licenseId;
	private String licenseKey;

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
