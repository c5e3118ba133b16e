/*
 * Flags whether a drive hold also covers shared drive files. The constructor sets it to false,
 * matching the primitive default, so a new instance prints as
 * HeldDriveQuery{includeSharedDriveFiles=false}.
 */
package com.ralravia.automate.utils.models.internal.vault.hold;

public class HeldDriveQuery {
	private boolean includeSharedDriveFiles;

	public HeldDriveQuery() {
		includeSharedDriveFiles = false;
	}

	public boolean getIncludeSharedDriveFiles() { return includeSharedDriveFiles; }

	public void setIncludeSharedDriveFiles(boolean includeSharedDriveFiles) { this.includeSharedDriveFiles = includeSharedDriveFiles; }

	@Override
	public String toString() {
		String str = "HeldDriveQuery{"
				+ "includeSharedDriveFiles=" + includeSharedDriveFiles;
		return str + '}';
	}
}
