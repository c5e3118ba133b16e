/*
 * Holds a notice's settings for enablement, comments, required responses, reminders, escalation
 * and recurrence, in nullable fields where null means unset. Incoming configurations work as
 * patches. isChangeValid decides whether a patch is allowed, different detects whether it sets any
 * value that differs, and update copies its non-null fields. updateReminder and updateEscalate
 * derive a follow-up notice's settings from its parent. The main template id locks once noticeId
 * is set, and the reminder and escalation template ids lock once their own notice ids are set.
 * isValid checks that an enabled configuration has the fields its options need.
 */
package com.ralravia.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

public class NoticeConfiguration implements Cloneable
{
    /**
     * Returns a field-by-field copy from Object.clone. The class implements Cloneable, so the
     * catch branch is not reached.
     */
    @Override
    public NoticeConfiguration clone() {
        try {
            return (NoticeConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Before this configuration is attached to a notice (noticeId null), any change is accepted,
     * even null. After that, null is rejected, and so is a non-null noticeTemplateId that differs.
     * Reminder and escalation template ids are compared only once their notice exists, and a null
     * incoming id always passes. Example: with noticeId set and template A, incoming template B
     * returns false and incoming template null returns true.
     */
    public boolean isChangeValid(NoticeConfiguration configuration) {
        if (this.getNoticeId() == null) {
            return true;
        }

        if (configuration == null) {
            return false;
        }

        if (configuration.getNoticeTemplateId() != null && !configuration.getNoticeTemplateId().equals(this.getNoticeTemplateId())) {
            return false;
        }
        if (this.getReminderNoticeId() != null && configuration.getReminderNoticeTemplateId() != null &&
                !configuration.getReminderNoticeTemplateId().equals(this.getReminderNoticeTemplateId())) {
            return false;
        }
        if (this.getEscalateNoticeId() != null && configuration.getEscalateNoticeTemplateId() != null &&
                !configuration.getEscalateNoticeTemplateId().equals(this.getEscalateNoticeTemplateId())) {
            return false;
        }
        return true;
    }

    /**
     * A null argument counts as different. Each null field in the argument means "no change", and
     * each non-null field is compared with equals against this one. Example: if this has enabled
     * true and remindEveryNDays 3, an argument setting only remindEveryNDays 3 returns false,
     * while one setting enabled false returns true. The id fields, the version and noticeType are
     * not compared.
     */
    public boolean different(NoticeConfiguration configuration) {
        if (configuration == null) {
            return true;
        }

        if (configuration.getNoticeTemplateId() != null && !configuration.getNoticeTemplateId().equals(this.getNoticeTemplateId())) {
            return true;
        }
        if (configuration.getEnabled() != null && !configuration.getEnabled().equals(this.getEnabled())) {
            return true;
        }
        if (configuration.getDisableComments() != null && !configuration.getDisableComments().equals(this.getDisableComments())) {
            return true;
        }
        if (configuration.getDisableAdminNotes() != null && !configuration.getDisableAdminNotes().equals(this.getDisableAdminNotes())) {
            return true;
        }
        if (configuration.getRequireResponse() != null && !configuration.getRequireResponse().equals(this.getRequireResponse())) {
            return true;
        }
        if (configuration.getRespondByDate() != null && !configuration.getRespondByDate().equals(this.getRespondByDate())) {
            return true;
        }
        if (configuration.getRespondByNDays() != null && !configuration.getRespondByNDays().equals(this.getRespondByNDays())) {
            return true;
        }
        if (configuration.getEnableRemind() != null && !configuration.getEnableRemind().equals(this.getEnableRemind())) {
            return true;
        }
        if (configuration.getRemindEveryNDays() != null && !configuration.getRemindEveryNDays().equals(this.getRemindEveryNDays())) {
            return true;
        }
        if (configuration.getReminderNoticeTemplateId() != null && !configuration.getReminderNoticeTemplateId().equals(this.getReminderNoticeTemplateId())) {
            return true;
        }
        if (configuration.getEscalateOnResponseFail() != null && !configuration.getEscalateOnResponseFail().equals(this.getEscalateOnResponseFail())) {
            return true;
        }
        if (configuration.getEscalateNoticeTemplateId() != null && !configuration.getEscalateNoticeTemplateId().equals(this.getEscalateNoticeTemplateId())) {
            return true;
        }
        if (configuration.getSendRecurringNoticeEveryN() != null && !configuration.getSendRecurringNoticeEveryN().equals(this.getSendRecurringNoticeEveryN())) {
            return true;
        }
        // The last comparison is returned directly: true only when recurringNoticeFrequency is set
        // and differs.
        return configuration.getRecurringNoticeFrequency() != null && !configuration.getRecurringNoticeFrequency().equals(this.getRecurringNoticeFrequency());
    }

    /**
     * Copies each non-null field of the argument and leaves the fields that are null in it
     * unchanged. The argument must not be null, because its getters are called without checks.
     * enabled is copied only when updateEnabled is true, so a caller can patch other settings
     * without toggling the notice. Each template id is copied only while its matching notice id is
     * still null, matching the locks in isChangeValid. id, version, noticeType and the notice ids
     * are never copied.
     */
    public void update(NoticeConfiguration configuration, boolean updateEnabled) {
        if (this.getNoticeId() == null && configuration.getNoticeTemplateId() != null) {
            this.setNoticeTemplateId(configuration.getNoticeTemplateId());
        }
        if (updateEnabled && configuration.getEnabled() != null) {
            this.setEnabled(configuration.getEnabled());
        }
        if (configuration.getDisableComments() != null) {
            this.setDisableComments(configuration.getDisableComments());
        }
        if (configuration.getDisableAdminNotes() != null) {
            this.setDisableAdminNotes(configuration.getDisableAdminNotes());
        }
        if (configuration.getRequireResponse() != null) {
            this.setRequireResponse(configuration.getRequireResponse());
        }
        if (configuration.getRespondByDate() != null) {
            this.setRespondByDate(configuration.getRespondByDate());
        }
        if (configuration.getRespondByNDays() != null) {
            this.setRespondByNDays(configuration.getRespondByNDays());
        }
        if (configuration.getEnableRemind() != null) {
            this.setEnableRemind(configuration.getEnableRemind());
        }
        if (configuration.getRemindEveryNDays() != null) {
            this.setRemindEveryNDays(configuration.getRemindEveryNDays());
        }
        if (this.getReminderNoticeId() == null && configuration.getReminderNoticeTemplateId() != null) {
            this.setReminderNoticeTemplateId(configuration.getReminderNoticeTemplateId());
        }
        if (configuration.getEscalateOnResponseFail() != null) {
            this.setEscalateOnResponseFail(configuration.getEscalateOnResponseFail());
        }
        if (this.getEscalateNoticeId() == null && configuration.getEscalateNoticeTemplateId() != null) {
            this.setEscalateNoticeTemplateId(configuration.getEscalateNoticeTemplateId());
        }
        if (configuration.getSendRecurringNoticeEveryN() != null) {
            this.setSendRecurringNoticeEveryN(configuration.getSendRecurringNoticeEveryN());
        }
        if (configuration.getRecurringNoticeFrequency() != null) {
            this.setRecurringNoticeFrequency(configuration.getRecurringNoticeFrequency());
        }
    }

    /**
     * Derives this reminder configuration from its parent. The template comes from the parent's
     * reminderNoticeTemplateId, but only before this one is attached to a notice. Comment settings
     * are copied when set. The reminder ends up enabled only if the parent requires a response and
     * has reminders on.
     */
    public void updateReminder(NoticeConfiguration parentConfiguration) {
        if (this.getNoticeId() == null && parentConfiguration.getReminderNoticeTemplateId() != null) {
            this.setNoticeTemplateId(parentConfiguration.getReminderNoticeTemplateId());
        }
        // First step: when the parent sets enableRemind, enabled becomes requireResponse AND
        // enableRemind, with a null requireResponse counting as false. For example,
        // requireResponse null with enableRemind true gives false.
        if (parentConfiguration.getEnableRemind() != null) {
            this.setEnabled(Boolean.TRUE.equals(parentConfiguration.getRequireResponse()) && parentConfiguration.getEnableRemind());
        }
        // Second step, run after the first, which can only turn enabled off. requireResponse false
        // disables the reminder whatever enableRemind says; true keeps the current value, with
        // null read as false. Example: parent requireResponse true and enableRemind null leaves an
        // already enabled reminder enabled.
        if (parentConfiguration.getRequireResponse() != null) {
            this.setEnabled(parentConfiguration.getRequireResponse() && Boolean.TRUE.equals(this.getEnabled()));
        }
        if (parentConfiguration.getDisableComments() != null) {
            this.setDisableComments(parentConfiguration.getDisableComments());
        }
        if (parentConfiguration.getDisableAdminNotes() != null) {
            this.setDisableAdminNotes(parentConfiguration.getDisableAdminNotes());
        }
    }

    /**
     * Follows the same two steps as updateReminder, using escalateNoticeTemplateId and
     * escalateOnResponseFail. The escalation is enabled only when the parent requires a response
     * and escalates on failure, and requireResponse false disables it regardless.
     */
    public void updateEscalate(NoticeConfiguration parentConfiguration) {
        if (this.getNoticeId() == null && parentConfiguration.getEscalateNoticeTemplateId() != null) {
            this.setNoticeTemplateId(parentConfiguration.getEscalateNoticeTemplateId());
        }
        if (parentConfiguration.getEscalateOnResponseFail() != null) {
            this.setEnabled(Boolean.TRUE.equals(parentConfiguration.getRequireResponse()) && parentConfiguration.getEscalateOnResponseFail());
        }
        if (parentConfiguration.getRequireResponse() != null) {
            this.setEnabled(parentConfiguration.getRequireResponse() && Boolean.TRUE.equals(this.getEnabled()));
        }
        if (parentConfiguration.getDisableComments() != null) {
            this.setDisableComments(parentConfiguration.getDisableComments());
        }
        if (parentConfiguration.getDisableAdminNotes() != null) {
            this.setDisableAdminNotes(parentConfiguration.getDisableAdminNotes());
        }
    }

    /**
     * A configuration whose enabled is false or null always passes. An enabled one needs a
     * noticeTemplateId and must pass all four option checks, which run left to right and stop at
     * the first failure.
     */
    public boolean isValid() {
        if (Boolean.TRUE.equals(this.enabled)) {
            if (this.noticeTemplateId == null) {
                return false;
            }
            return this.isRequireResponseValid() && this.isReminderOptionsValid() && this.isEscalateOptionsValid() && this.isRecurringValid();
        }
        return true;
    }

    /**
     * When a response is required, a deadline must be given either as respondByDate or as
     * respondByNDays. getRespondByMillis relies on this, because it reads respondByNDays whenever
     * respondByDate is null.
     */
    public boolean isRequireResponseValid() {
        if (Boolean.TRUE.equals(this.requireResponse)) {
            if (this.respondByDate != null) {
                return true;
            }
            return this.respondByNDays != null;
        }
        return true;
    }

    /**
     * Checked only when both requireResponse and enableRemind are true. A reminder template id and
     * a positive interval are then needed, so remindEveryNDays 0 or null fails while 1 passes.
     */
    public boolean isReminderOptionsValid() {
        if (Boolean.TRUE.equals(this.requireResponse) && Boolean.TRUE.equals(this.enableRemind)) {
            if (this.reminderNoticeTemplateId == null) {
                return false;
            }
            return this.remindEveryNDays != null && this.remindEveryNDays > 0;
        }
        return true;
    }

    /**
     * Checked only when a response is required and escalateOnResponseFail is true. It then needs
     * only the escalation template id.
     */
    public boolean isEscalateOptionsValid() {
        if (Boolean.TRUE.equals(this.requireResponse) && Boolean.TRUE.equals(this.escalateOnResponseFail)) {
            return this.escalateNoticeTemplateId != null;
        }
        return true;
    }

    /**
     * A RECURRING notice needs a frequency and a positive count, so sendRecurringNoticeEveryN 0
     * fails. Any other noticeType, including null, passes.
     */
    public boolean isRecurringValid() {
        if (this.noticeType == NoticeType.RECURRING){
            return this.recurringNoticeFrequency != null && this.sendRecurringNoticeEveryN != null
                    && this.sendRecurringNoticeEveryN > 0;
        }
        return true;
    }

    /**
     * Returns the deadline in epoch milliseconds. respondByDate wins when set; otherwise the
     * result is noticeCreatedDate plus respondByNDays whole days. Example: created at 1,000,000
     * with 3 days gives 1,000,000 + 3 × 86,400,000 = 260,200,000. If both fields are null,
     * unboxing respondByNDays throws NullPointerException.
     */
    public long getRespondByMillis(long noticeCreatedDate) {
        if (this.getRespondByDate() != null) {
            return this.getRespondByDate();
        }
        // Widening to long before multiplying keeps the arithmetic in 64 bits. In int, 25 days ×
        // 86,400,000 = 2,160,000,000 would already exceed Integer.MAX_VALUE.
        long respondByNDays = this.getRespondByNDays().longValue();
        return noticeCreatedDate + respondByNDays * 24 * 3600 * 1000;
    }

    @Schema(description = "Notice Configuration ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateId;
    @Schema(description = "Notice Template Version", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateVersion;
    /**
     * Null until a Notice attaches this configuration. While it is null, isChangeValid accepts any
     * change and update may still set noticeTemplateId.
     */
    @Schema(description = "Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeId;
    /**
     * Nullable. isValid treats null as disabled, and Notice.getEnabled reports false for it.
     */
    @Schema(description = "Is Notice Configuration Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Are Notice Configuration Comments Disabled?", example = "false")
    private Boolean disableComments;
    @Schema(description = "Are Notice Configuration Admin Notes Disabled?", example = "false")
    private Boolean disableAdminNotes;
    @Schema(description = "Is Notice Configuration Response Required", example = "false")
    private Boolean requireResponse;
    /**
     * Absolute deadline in epoch milliseconds; when set, it overrides respondByNDays in
     * getRespondByMillis.
     */
    @Schema(description = "Notice Configuration Respond By Date (Epoch)", example = "1641034800000")
    private Long respondByDate;
    @Schema(description = "Notice Configuration Respond After (Days Count)", example = "3")
    private Integer respondByNDays;
    @Schema(description = "Are Notice Configuration Reminders Enabled?", example = "false")
    private Boolean enableRemind;
    @Schema(description = "Notice Configuration Remind Every (Days Count)", example = "3")
    private Integer remindEveryNDays;
    @Schema(description = "Notice Configuration Reminder Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String reminderNoticeTemplateId;
    /**
     * Once set, reminderNoticeTemplateId can no longer change through isChangeValid or update.
     */
    @Schema(description = "Notice Configuration Reminder Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String reminderNoticeId;
    @Schema(description = "Notice Configuration Escalate If No Response?", example = "false")
    private Boolean escalateOnResponseFail;
    @Schema(description = "Notice Configuration Escalation Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String escalateNoticeTemplateId;
    /**
     * Once set, escalateNoticeTemplateId can no longer change through isChangeValid or update.
     */
    @Schema(description = "Notice Configuration Escalation Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String escalateNoticeId;
    @Schema(description = "Notice Type")
    private NoticeType noticeType;
    /**
     * Must be positive for a RECURRING notice, as isRecurringValid requires.
     */
    @Schema(description = "Send Recurring Notice Every N (Days or Months)", example = "3")
    private Integer sendRecurringNoticeEveryN;
    @Schema(description = "Recurring Notice Frequency")
    private RecurringNoticeFrequency recurringNoticeFrequency;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeTemplateId() {
        return this.noticeTemplateId;
    }

    /**
     * Private, so callers change the template id only through update, updateReminder and
     * updateEscalate, and each does so only while noticeId is null.
     */
    private void setNoticeTemplateId(String noticeTemplateId) {
        this.noticeTemplateId = noticeTemplateId;
    }

    public String getNoticeTemplateVersion() {
        return this.noticeTemplateVersion;
    }

    public void setNoticeTemplateVersion(String noticeTemplateVersion) {
        this.noticeTemplateVersion = noticeTemplateVersion;
    }

    public String getNoticeId() {
        return this.noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDisableComments() {
        return this.disableComments;
    }

    public void setDisableComments(Boolean disableComments) {
        this.disableComments = disableComments;
    }

    public Boolean getDisableAdminNotes() {
        return this.disableAdminNotes;
    }

    public void setDisableAdminNotes(Boolean disableAdminNotes) {
        this.disableAdminNotes = disableAdminNotes;
    }

    public Boolean getRequireResponse() {
        return this.requireResponse;
    }

    public void setRequireResponse(Boolean requireResponse) {
        this.requireResponse = requireResponse;
    }

    public Long getRespondByDate() {
        return this.respondByDate;
    }

    public void setRespondByDate(Long respondByDate) {
        this.respondByDate = respondByDate;
    }

    public Integer getRespondByNDays() {
        return this.respondByNDays;
    }

    public void setRespondByNDays(Integer respondByNDays) {
        this.respondByNDays = respondByNDays;
    }

    public Boolean getEnableRemind() {
        return this.enableRemind;
    }

    public void setEnableRemind(Boolean enableRemind) {
        this.enableRemind = enableRemind;
    }

    public Integer getRemindEveryNDays() {
        return this.remindEveryNDays;
    }

    public void setRemindEveryNDays(Integer remindEveryNDays) {
        this.remindEveryNDays = remindEveryNDays;
    }

    public String getReminderNoticeTemplateId() {
        return this.reminderNoticeTemplateId;
    }

    public void setReminderNoticeTemplateId(String reminderNoticeTemplateId) {
        this.reminderNoticeTemplateId = reminderNoticeTemplateId;
    }

    public String getReminderNoticeId() {
        return this.reminderNoticeId;
    }

    public void setReminderNoticeId(String reminderNoticeId) {
        this.reminderNoticeId = reminderNoticeId;
    }

    public Boolean getEscalateOnResponseFail() {
        return this.escalateOnResponseFail;
    }

    public void setEscalateOnResponseFail(Boolean escalateOnResponseFail) {
        this.escalateOnResponseFail = escalateOnResponseFail;
    }

    public String getEscalateNoticeTemplateId() {
        return this.escalateNoticeTemplateId;
    }

    public void setEscalateNoticeTemplateId(String escalateNoticeTemplateId) {
        this.escalateNoticeTemplateId = escalateNoticeTemplateId;
    }

    public String getEscalateNoticeId() {
        return this.escalateNoticeId;
    }

    public void setEscalateNoticeId(String escalateNoticeId) {
        this.escalateNoticeId = escalateNoticeId;
    }

    public NoticeType getNoticeType() {
        return this.noticeType;
    }

    public void setNoticeType(NoticeType noticeType) {
        this.noticeType = noticeType;
    }

    public Integer getSendRecurringNoticeEveryN() {
        return this.sendRecurringNoticeEveryN;
    }

    public void setSendRecurringNoticeEveryN(Integer sendRecurringNoticeEveryN) {
        this.sendRecurringNoticeEveryN = sendRecurringNoticeEveryN;
    }

    public RecurringNoticeFrequency getRecurringNoticeFrequency() {
        return this.recurringNoticeFrequency;
    }

    public void setRecurringNoticeFrequency(RecurringNoticeFrequency recurringNoticeFrequency) {
        this.recurringNoticeFrequency = recurringNoticeFrequency;
    }
}
