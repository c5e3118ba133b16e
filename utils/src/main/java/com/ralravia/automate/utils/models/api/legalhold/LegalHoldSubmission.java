/*
 * Gathers the settings of a legal hold into one object: its name, the client and matter it belongs
 * to, job execution settings, notice delivery settings, the administrators and custodians, the
 * notice configurations and the job trigger configurations. It has no logic or constructor of its
 * own. Each field starts null and is read and written only through its getter and setter, which
 * store and return the same object references without copying.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LegalHoldSubmission {
    /**
     * Name and description are free text; this class checks neither their length nor whether they
     * are empty.
     */
    @Schema(description = "Legal Hold Name", example = "Globex Legal Hold")
    private String name;
    @Schema(description = "Legal Hold Description", example = "Sample description")
    private String description;
    /**
     * IDs are kept as plain strings, and nothing here checks their format.
     */
    @Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;
    @Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;
    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String executionProfileId;
    @Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;
    @Schema(description = "Priority")
    private Priority priority;
    @Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
    private String dataRepositoryId;
    @Schema(description = "SMTP Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServerId;
    /**
     * Holds ON_HOLD, ON_HOLD_RESPONSE, or null when no value is given.
     */
    @Schema(description = "Survey Notices Trigger")
    private SurveyNoticesTrigger surveyNoticesTrigger;
    @Schema(description = "Automate URL", example = "https://scheduler.example")
    private String schedulerUrl;
    /**
     * This is a Boolean wrapper rather than a boolean, so a missing value stays null instead of
     * becoming false; silent and triggerJobs work the same way.
     */
    @Schema(description = "Enable login links", example = "true")
    private Boolean enableLoginLinks;
    /**
     * Because this is a Set, an ID listed twice is stored once. A user may still appear in both
     * administratorIds and custodianIds, since nothing here compares the two sets.
     */
    @Schema(description = "Legal Hold Administrator IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> administratorIds;
    @Schema(description = "Legal Hold Custodian IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> custodianIds;
    @Schema(description = "Silent Legal Hold")
    private Boolean silent;
    /**
     * The hold, release and recurring notices each have their own NoticeConfiguration object, and
     * any of them may be left null.
     */
    @Schema(description = "Recurring Notice Configuration")
    private NoticeConfiguration recurringNoticeConfiguration;
    @Schema(description = "Hold Notice Configuration")
    private NoticeConfiguration holdNoticeConfiguration;
    @Schema(description = "Relase Notice Configuration")
    private NoticeConfiguration releaseNoticeConfiguration;
    /**
     * The field is declared as LinkedHashMap rather than Map, so the survey notice configurations
     * keep the order in which their keys were inserted; the setter accepts only that type.
     */
    @Schema(description = "Survey Notice Configurations")
    private LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations;
    /**
     * Parameters are keyed by string and declared as a plain Map, so no particular order is
     * promised, unlike the two LinkedHashMap fields.
     */
    @Schema(description = "Parameters")
    private Map<String, Parameter> parameters;
    /**
     * This flag is separate from each trigger configuration's own enabled field;
     * TriggerConfiguration checks only its own field and never reads this one.
     */
    @Schema(description = "Enable Job Triggers")
    private Boolean triggerJobs;
    /**
     * Trigger configurations are keyed by string and kept in insertion order. Each value carries
     * its own checks, such as isValid and triggeredByNotice, and nothing in this class calls them.
     */
    @Schema(description = "Trigger Configurations")
    private LinkedHashMap<String, TriggerConfiguration> triggerConfigurations;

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

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public String getSmtpServerId() {
        return smtpServerId;
    }

    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    public SurveyNoticesTrigger getSurveyNoticesTrigger() {
        return surveyNoticesTrigger;
    }

    public void setSurveyNoticesTrigger(SurveyNoticesTrigger surveyNoticesTrigger) {
        this.surveyNoticesTrigger = surveyNoticesTrigger;
    }

    public String getSchedulerUrl() {
        return schedulerUrl;
    }

    public void setSchedulerUrl(String schedulerUrl) {
        this.schedulerUrl = schedulerUrl;
    }

    public Boolean getEnableLoginLinks() {
        return enableLoginLinks;
    }

    public void setEnableLoginLinks(Boolean enableLoginLinks) {
        this.enableLoginLinks = enableLoginLinks;
    }

    public Set<String> getAdministratorIds() {
        return administratorIds;
    }

    /**
     * Stores the given set itself, so the code that built it can still add or remove IDs
     * afterwards.
     */
    public void setAdministratorIds(Set<String> administratorIds) {
        this.administratorIds = administratorIds;
    }

    public Set<String> getCustodianIds() {
        return custodianIds;
    }

    public void setCustodianIds(Set<String> custodianIds) {
        this.custodianIds = custodianIds;
    }

    public Boolean getSilent() {
        return silent;
    }

    public void setSilent(Boolean silent) {
        this.silent = silent;
    }

    public NoticeConfiguration getRecurringNoticeConfiguration() {
        return recurringNoticeConfiguration;
    }

    public void setRecurringNoticeConfiguration(NoticeConfiguration recurringNoticeConfiguration) {
        this.recurringNoticeConfiguration = recurringNoticeConfiguration;
    }

    public NoticeConfiguration getHoldNoticeConfiguration() {
        return holdNoticeConfiguration;
    }

    public void setHoldNoticeConfiguration(NoticeConfiguration holdNoticeConfiguration) {
        this.holdNoticeConfiguration = holdNoticeConfiguration;
    }

    public NoticeConfiguration getReleaseNoticeConfiguration() {
        return releaseNoticeConfiguration;
    }

    public void setReleaseNoticeConfiguration(NoticeConfiguration releaseNoticeConfiguration) {
        this.releaseNoticeConfiguration = releaseNoticeConfiguration;
    }

    /**
     * Returns the live map, so any change the caller makes to it also changes this submission.
     */
    public LinkedHashMap<String, NoticeConfiguration> getSurveyNoticeConfigurations() {
        return surveyNoticeConfigurations;
    }

    public void setSurveyNoticeConfigurations(LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations) {
        this.surveyNoticeConfigurations = surveyNoticeConfigurations;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public LinkedHashMap<String, TriggerConfiguration> getTriggerConfigurations() {
        return triggerConfigurations;
    }

    /**
     * Replaces the whole map; existing entries are not merged, unlike TriggerConfiguration.update,
     * which merges field by field.
     */
    public void setTriggerConfigurations(LinkedHashMap<String, TriggerConfiguration> triggerConfigurations) {
        this.triggerConfigurations = triggerConfigurations;
    }

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Returns the wrapper, so a caller that tests it in a condition must handle null first, or
     * unboxing will throw.
     */
    public Boolean getTriggerJobs() {
        return triggerJobs;
    }

    public void setTriggerJobs(Boolean triggerJobs) {
        this.triggerJobs = triggerJobs;
    }
}
