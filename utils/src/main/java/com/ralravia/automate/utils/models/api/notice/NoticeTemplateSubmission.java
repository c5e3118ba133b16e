package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.models.api.job.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Create or update request for a notice template; it has no id, version or permissions, which
 * NoticeTemplate has.
 */
public class NoticeTemplateSubmission implements Serializable {
    @Schema(description = "Notice Type")
    private NoticeType type;
    /**
     * Boxed, so null (not sent) is a third state besides true and false; unboxing a null here
     * throws.
     */
    @Schema(description = "Is Notice Template Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Notice Template Name", example = "Default Hold Notice")
    private String name;
    @Schema(description = "Notice Template Description", example = "This is a sample description")
    private String description;
    @Schema(description = "Notice Template Subject", example = "Project X Legal Hold Notice")
    private String subject;
    /**
     * Stored as Markdown text; nothing in this class renders or checks it.
     */
    @Schema(description = "Notice Template Message (Markdown)", example = "Sample notice template message")
    private String message;
    /**
     * The setters store and the getters return the caller's map and list themselves, not copies,
     * so changes on either side are shared.
     */
    @Schema(description = "Notice Parameters")
    private Map<String, Parameter> parameters;
    @Schema(description = "Notice Survey Form Options")
    private List<FormOption> surveyFormOptions;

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
}
