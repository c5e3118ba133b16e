/*
 * Describes a reusable notice template: its subject and message text, typed parameters and survey
 * form options, plus the permissions inherited from UserPermissionModel. clone gives a copy with
 * its own parameter map and option list. cloneLimited builds a reduced copy that keeps only
 * identity, name, description, state, type and permissions. The two JsonIgnore checks scan the
 * options for a data upload element and for any enabled element that is not a header. version has
 * no setter, and resetVersion assigns it a new random ID.
 */
package com.ralravia.automate.utils.models.api.notice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.job.Parameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeTemplate extends UserPermissionModel implements Serializable, Cloneable {

	@Schema(description = "Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Notice Template Version", example = "11111111-1111-1111-1111-111111111111")
	private String version;

	@Schema(description = "Notice Type")
	private NoticeType type;

	@Schema(description = "Is Notice Template Enabled?", example = "true")
	private Boolean enabled;

	@Schema(description = "Notice Template Name", example = "Default Hold Notice")
	private String name;

	@Schema(description = "Notice Template Description", example = "This is a sample description")
	private String description;

	@Schema(description = "Notice Template Subject", example = "Project X Legal Hold Notice")
	private String subject;

	@Schema(description = "Notice Template Message (Markdown)", example = "Sample notice template message")
	private String message;

	@Schema(description = "Notice Parameters")
	private Map<String, Parameter> parameters;

	@Schema(description = "Notice Survey Form Options")
	private List<FormOption> surveyFormOptions;

	/**
	 * Parameters go into a new map, but the Parameter objects themselves are shared with the
	 * original. Each FormOption is rebuilt through its copy constructor, so edits to a cloned
	 * option do not reach this template.
	 */
	@Override
	public NoticeTemplate clone() {
		NoticeTemplate clone = (NoticeTemplate) super.clone();

		if (this.parameters != null) {
			clone.setParameters(new HashMap<>(this.parameters));
		}

		if (this.surveyFormOptions != null) {
			clone.surveyFormOptions = new ArrayList<>();
			for (FormOption formOption : this.surveyFormOptions) {
				clone.surveyFormOptions.add(new FormOption(formOption));
			}
		}

		return clone;
	}

	/**
	 * Checks every option for the DATA_UPLOAD type, enabled or not; a null list gives false.
	 */
	@JsonIgnore
	public boolean requiresDataRepository() {
		if (this.surveyFormOptions != null) {
			for (FormOption formOption : this.surveyFormOptions) {
				if (FormElementType.DATA_UPLOAD.equals(formOption.getType())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true at the first enabled option that is not a HEADER. A null or empty list, or one
	 * holding only headers or disabled options, gives false.
	 */
	@JsonIgnore
	public boolean hasSurveyFormOptions() {
		List<FormOption> surveyFormOptions = getSurveyFormOptions();

		if (surveyFormOptions != null) {
			for (FormOption formOption : surveyFormOptions) {
				if (formOption.getEnabled() && !FormElementType.HEADER.equals(formOption.getType())) {
					return true;
				}
			}
		}

		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Each call draws a new value from UidUtils.getRandom, and no other shown method changes
	 * version.
	 */
	public void resetVersion() {
		this.version = UidUtils.getRandom();
	}

	public NoticeType getType() {
		return type;
	}

	public void setType(NoticeType type) {
		this.type = type;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<FormOption> getSurveyFormOptions() {
		return surveyFormOptions;
	}

	public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
		this.surveyFormOptions = surveyFormOptions;
	}

	/**
	 * Subject, message, parameters, survey options and version stay null in the result;
	 * permissions come from cloneUserPermissions.
	 */
	public NoticeTemplate cloneLimited() {
		NoticeTemplate limited = new NoticeTemplate();
		limited.id = this.id;
		limited.name = this.name;
		limited.description = this.description;
		limited.enabled = this.enabled;
		limited.type = this.getType();
		limited.setUserPermissions(this.cloneUserPermissions());
		return limited;
	}
}
