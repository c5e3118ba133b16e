/*
 * Describes a field reference nested in ProductionSetNumbering, serialized by Gson under
 * ArtifactID, ViewFieldID, Guids and Name. Unlike the other request classes, every field starts
 * with a non-null default: zero IDs, an empty array and an empty string. So an untouched instance
 * still writes every key instead of dropping them.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

public class ProductionSetAttachmentRelationalField {

	@SerializedName(value="ArtifactID")
	private Long artifactId = 0L;

	@SerializedName(value="ViewFieldID")
	private Long viewFieldId = 0L;

	@SerializedName(value="Guids")
	private String[] guids = new String[0];

	@SerializedName(value="Name")
	private String name = "";

	public Long getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(Long artifactId) {
		this.artifactId = artifactId;
	}

	public Long getViewFieldId() {
		return viewFieldId;
	}

	public void setViewFieldId(Long viewFieldId) {
		this.viewFieldId = viewFieldId;
	}

	public String[] getGuids() {
		return guids;
	}

	public void setGuids(String[] guids) {
		this.guids = guids;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
