package com.ralravia.automate.workflow.core.utils.antlr.criteria;

import com.google.gson.annotations.SerializedName;

/**
 * Names the field a condition applies to; Gson writes it as the FieldIdentifier object of a
 * Relativity search condition.
 */
public class FieldIdentifier {

	/**
	 * Boxed so it can stay null until the workspace lookup sets it; Gson leaves null fields out
	 * unless serializeNulls is on.
	 */
	@SerializedName("ArtifactID")
	private Long artifactId;

	@SerializedName("Name")
	private String name;

	public Long getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(Long artifactId) {
		this.artifactId = artifactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
