package com.ralravia.automate.utils.licence.services;

import java.io.Serializable;

/**
 * The licence id and key a licence session authenticates with.
 */
public class Credentials implements Cloneable, Serializable {
	private String licenseId;
	private String licenseKey;

	@Override
	public Credentials clone() {
		try {
			// The copy is shallow. It shares the two String fields, which are immutable, so
			// changing one copy's fields never affects the other.
			return (Credentials) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cloneable, so this does not happen
			return null;
		}
	}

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
