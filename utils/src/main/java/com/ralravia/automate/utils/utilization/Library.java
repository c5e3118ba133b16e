package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Workflow library. Identity is libraryId alone.
 */
public class Library implements Serializable {

	private String libraryId;
	@Sensitive
	private String libraryName;

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when libraryId is null.
		return libraryId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The name is ignored, so renaming a library does not change its identity.
		return libraryId.equals(((Library) obj).libraryId);
	}
}
