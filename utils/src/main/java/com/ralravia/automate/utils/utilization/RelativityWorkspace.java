/*
 * Holds one workspace reference made of an artifact id, a name and a service id, with the name and
 * service id marked @Sensitive. Equality and hashing ignore the name and compare only the artifact
 * id joined with the service id.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Represents a Relativity workspace used in a Nuix session.
 */
public class RelativityWorkspace implements Serializable {
	
	/** The workspace artifact ID in Relativity. */
	private String relativityWorkspaceArtifactId;
	
	/** The workspace name. */
	@Sensitive
	private String relativityWorkspaceName;
	
	/** The service ID associated with the workspace. */
	@Sensitive
	private String relativityServiceId;

	public String getRelativityWorkspaceArtifactId() {
		return relativityWorkspaceArtifactId;
	}

	public void setRelativityWorkspaceArtifactId(String relativityWorkspaceArtifactId) {
		this.relativityWorkspaceArtifactId = relativityWorkspaceArtifactId;
	}

	public String getRelativityWorkspaceName() {
		return relativityWorkspaceName;
	}

	public void setRelativityWorkspaceName(String relativityWorkspaceName) {
		this.relativityWorkspaceName = relativityWorkspaceName;
	}

	public String getRelativityServiceId() {
		return relativityServiceId;
	}

	public void setRelativityServiceId(String relativityServiceId) {
		this.relativityServiceId = relativityServiceId;
	}
	
	/**
	 * Joins the two ids with a slash, e.g. artifact 12 and service abc give 12/abc. String
	 * concatenation turns a null part into the text null, so equals and hashCode never throw on
	 * unset ids.
	 */
	private String getHashId() {
		return relativityWorkspaceArtifactId + "/" + relativityServiceId;
	}

	@Override
	public int hashCode() {
		return getHashId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RelativityWorkspace other = (RelativityWorkspace) obj;
		return getHashId().equals(other.getHashId());
	}
}
