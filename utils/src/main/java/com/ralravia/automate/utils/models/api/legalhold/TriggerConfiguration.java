/*
 * Describes one job trigger on a legal hold: the workflow library and template to use, the event
 * it fires on and, for custodian responses, the notice template, version, form option and answer
 * values that fire it. isValid checks that an enabled configuration is complete, and
 * triggeredByNotice tests a custodian's survey answers against it. different, differentSensitive,
 * isChangeValid and update handle partial edits, where a null field in the incoming copy means
 * unchanged. Once the triggered flag is set, update changes only enabled.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

public class TriggerConfiguration implements Cloneable {
    @Schema(description = "Job Configuration ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Is Job Configuration Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Workflow Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String workflowLibraryId;
    @Schema(description = "Workflow Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String workflowTemplateId;
    @Schema(description = "The Job Trigger")
    private JobTriggerType trigger;
    @Schema(description = "Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateId;
    @Schema(description = "Notice Template Version", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateVersion;
    @Schema(description = "Notice Option Key", example = "11111111-1111-1111-1111-111111111111")
    private String optionKey;
    @Schema(description = "Trigger Responses")
    private Set<String> triggerResponses;
    /**
     * This is a primitive, so it defaults to false and cannot be null; both update and
     * isChangeValid read it.
     */
    @Schema(description = "Was Job Configuration Triggered?", example = "true")
    private boolean triggered;

    /**
     * The copy is shallow: the clone shares the same triggerResponses set, so an answer added to
     * one shows up in the other.
     */
    @Override
    public TriggerConfiguration clone() {
        try {
            return (TriggerConfiguration) super.clone();
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Returns true only when this configuration is enabled, fires on custodian responses, targets
     * the notice's template ID and version, and the answer given for optionKey is one of
     * triggerResponses. The template checks call equals on this object's own fields, so
     * noticeTemplateId and noticeTemplateVersion must be non-null, which isValid requires for this
     * trigger type.
     */
    public boolean triggeredByNotice(Notice notice, Map<String, String> responseValues) {
        NoticeConfiguration noticeConfiguration = notice.getConfiguration();
        // enabled is compared with Boolean.TRUE itself, so a null value counts as disabled.
        if (enabled != Boolean.TRUE || trigger != JobTriggerType.ON_CUSTODIAN_RESPONSE || triggerResponses == null ||
                !noticeTemplateId.equals(noticeConfiguration.getNoticeTemplateId()) ||
                !noticeTemplateVersion.equals(noticeConfiguration.getNoticeTemplateVersion())) {
            return false;
        }
        String value = responseValues.get(optionKey);
        FormOption formOption = null;
        // Takes the first form option whose key equals optionKey, so optionKey must be non-null
        // whenever the notice has any options; a missing answer or option makes the result false.
        for (FormOption option : notice.getSurveyFormOptions()) {
            if (optionKey.equals(option.getKey())) {
                formOption = option;
                break;
            }
        }
        if (value == null || formOption == null) {
            return false;
        }
        // Checkbox answers match regardless of case; any other option type relies on the set's own
        // contains. For example, with triggerResponses {"Yes"} and the answer "yes", a CHECKBOX
        // option gives true, while any other type backed by a HashSet gives false.
        switch (formOption.getType()) {
            case CHECKBOX:
                for (String triggerResponse : triggerResponses) {
                    if (triggerResponse.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
                return false;
            default:
                return triggerResponses.contains(value);
        }
    }

    /**
     * A configuration that is disabled, or whose enabled value is null, always passes. An enabled
     * one needs both workflow IDs and then a check that depends on the trigger. trigger must be
     * non-null at that point, because a switch on a null enum throws NullPointerException.
     */
    public boolean isValid() {
        if (this.enabled != Boolean.TRUE) {
            return true;
        }
        if (this.workflowLibraryId == null || this.workflowTemplateId == null) {
            return false;
        }
        switch (this.trigger) {
            case ON_CUSTODIAN_RELEASE:
            case ON_CUSTODIAN_REMINDER:
            case ON_CUSTODIAN_ESCALATION:
            case ON_CUSTODIAN_HOLD:
            case ON_MATTER_ACTIVATE:
            case ON_MATTER_ARCHIVED:
            case ON_MATTER_RELEASE:
            case ON_MATTER_DELETE:
            case ON_MATTER_CUSTODIANS_HOLD:
            case ON_MATTER_CUSTODIANS_RELEASE:
                return true;
            // A response trigger also needs the notice template ID and version, the option key and
            // a non-empty set of responses. For example, with the other three set, {} gives false
            // and {"Yes"} gives true.
            case ON_CUSTODIAN_RESPONSE:
                return this.noticeTemplateId != null && this.noticeTemplateVersion != null &&
                        this.optionKey != null && this.triggerResponses != null && this.triggerResponses.size() > 0;
        }
        // This line is reached for any JobTriggerType constant not named in the cases above.
        return false;
    }

    /**
     * An untriggered configuration accepts any change, even null. Once it has been triggered, the
     * change must be non-null and must leave every sensitive field alone. A change to enabled
     * alone still passes, because differentSensitive ignores that field.
     */
    public boolean isChangeValid(TriggerConfiguration configuration) {
        if (getTriggered()) {
            return configuration != null && !differentSensitive(configuration);
        }
        return true;
    }

    /**
     * A null incoming configuration counts as different; otherwise enabled is compared before the
     * sensitive fields. For example, an incoming false against a stored true gives true, and an
     * incoming null is skipped.
     */
    public boolean different(TriggerConfiguration configuration) {
        if (configuration == null) {
            return true;
        }
        if (configuration.getEnabled() != null && !configuration.getEnabled().equals(getEnabled())) {
            return true;
        }
        return differentSensitive(configuration);
    }

    /**
     * Only fields that are set in the incoming configuration are compared, so a null there means
     * unchanged. configuration must be non-null, and the callers here check this first.
     */
    public boolean differentSensitive(TriggerConfiguration configuration) {
        if (configuration.getWorkflowLibraryId() != null && !configuration.getWorkflowLibraryId().equals(getWorkflowLibraryId())) {
            return true;
        }
        if (configuration.getWorkflowTemplateId() != null && !configuration.getWorkflowTemplateId().equals(getWorkflowTemplateId())) {
            return true;
        }
        if (configuration.getTrigger() != null && !configuration.getTrigger().equals(getTrigger())) {
            return true;
        }
        if (configuration.getNoticeTemplateId() != null && !configuration.getNoticeTemplateId().equals(getNoticeTemplateId())) {
            return true;
        }
        if (configuration.getNoticeTemplateVersion() != null && !configuration.getNoticeTemplateVersion().equals(getNoticeTemplateVersion())) {
            return true;
        }
        if (configuration.getOptionKey() != null && !configuration.getOptionKey().equals(getOptionKey())) {
            return true;
        }
        // The sets count as equal when their sizes match and the incoming set contains every
        // stored value. For example, stored {"A","B"} against incoming {"B","A"} gives false;
        // against {"A"} the sizes differ, so it gives true; an incoming null is skipped.
        if (configuration.getTriggerResponses() != null) {
            if (getTriggerResponses() == null || configuration.getTriggerResponses().size() != getTriggerResponses().size()) {
                return true;
            }
            return !configuration.getTriggerResponses().containsAll(getTriggerResponses());
        }
        return false;
    }

    /**
     * Copies the non-null fields of the incoming configuration into this one. enabled is applied
     * before the early return, so it can change even after triggering, while the return freezes
     * every other field, matching isChangeValid. id and triggered are never copied, and
     * triggerResponses is taken by reference rather than copied.
     */
    public void update(TriggerConfiguration configuration) {
        if (configuration.getEnabled() != null) {
            setEnabled(configuration.getEnabled());
        }
        if (getTriggered()) {
            return;
        }
        if (configuration.getWorkflowLibraryId() != null) {
            setWorkflowLibraryId(configuration.getWorkflowLibraryId());
        }
        if (configuration.getWorkflowTemplateId() != null) {
            setWorkflowTemplateId(configuration.getWorkflowTemplateId());
        }
        if (configuration.getTrigger() != null) {
            setTrigger(configuration.getTrigger());
        }
        if (configuration.getNoticeTemplateId() != null) {
            setNoticeTemplateId(configuration.getNoticeTemplateId());
        }
        if (configuration.getNoticeTemplateVersion() != null) {
            setNoticeTemplateVersion(configuration.getNoticeTemplateVersion());
        }
        if (configuration.getOptionKey() != null) {
            setOptionKey(configuration.getOptionKey());
        }
        if (configuration.getTriggerResponses() != null) {
            setTriggerResponses(configuration.getTriggerResponses());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getWorkflowLibraryId() {
        return workflowLibraryId;
    }

    public void setWorkflowLibraryId(String workflowLibraryId) {
        this.workflowLibraryId = workflowLibraryId;
    }

    public String getWorkflowTemplateId() {
        return workflowTemplateId;
    }

    public void setWorkflowTemplateId(String workflowTemplateId) {
        this.workflowTemplateId = workflowTemplateId;
    }

    public JobTriggerType getTrigger() {
        return trigger;
    }

    public void setTrigger(JobTriggerType trigger) {
        this.trigger = trigger;
    }

    public String getNoticeTemplateId() {
        return noticeTemplateId;
    }

    public void setNoticeTemplateId(String noticeTemplateId) {
        this.noticeTemplateId = noticeTemplateId;
    }

    public String getNoticeTemplateVersion() {
        return noticeTemplateVersion;
    }

    public void setNoticeTemplateVersion(String noticeTemplateVersion) {
        this.noticeTemplateVersion = noticeTemplateVersion;
    }

    public String getOptionKey() {
        return optionKey;
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    public Set<String> getTriggerResponses() {
        return triggerResponses;
    }

    public void setTriggerResponses(Set<String> triggerResponses) {
        this.triggerResponses = triggerResponses;
    }

    public boolean getTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }
}
