/*
 * Builds a notice for the legal hold named by legalHoldId from a notice template and a
 * configuration, on top of the fields inherited from NoticeTemplate. The constructor gives the
 * notice a fresh random id and a UTC creation time and links the configuration back to it. It
 * copies the template's content, so later edits to the notice's parameter map or form options
 * leave the template's untouched. The enabled flag is not stored on the notice but is read and
 * written through the attached configuration.
 */
package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.general.UidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Notice extends NoticeTemplate
{
    public Notice() {
    }

    /**
     * The id must be assigned before configuration.setNoticeId reads it through getId. Both the
     * configuration and the template's parameter map are used without null checks, so neither may
     * be null. The template version recorded on the configuration notes which template version the
     * copied content came from.
     */
    public Notice(String legalHoldId, NoticeTemplate noticeTemplate, NoticeConfiguration configuration) {
        this.legalHoldId = legalHoldId;
        setId(UidUtils.getRandom());
        setCreatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

        // Attach the configuration to the notice.
        configuration.setNoticeId(getId());
        // Attach the notice template version to the configuration.
        configuration.setNoticeTemplateVersion(noticeTemplate.getVersion());
        setConfiguration(configuration);

        setName(noticeTemplate.getName());
        setType(noticeTemplate.getType());
        setSubject(noticeTemplate.getSubject());
        setMessage(noticeTemplate.getMessage());
        // Copies the map, so entries put on the notice do not reach the template; the values
        // themselves are shared.
        setParameters(new HashMap<>(noticeTemplate.getParameters()));
        List<FormOption> surveyFormOptions = noticeTemplate.getSurveyFormOptions();
        // A null option list on the template leaves the notice's list unset.
        if (surveyFormOptions != null) {
            List<FormOption> formOptions = new ArrayList<>();
            // Each option goes through FormOption's copy constructor, so setting value or other
            // fields on the notice's options leaves the template's options unchanged.
            for (FormOption formOption : surveyFormOptions) {
                FormOption option = new FormOption(formOption);
                formOptions.add(option);
            }
            setSurveyFormOptions(formOptions);
        }
    }

    @Override
    public Notice clone() {
        return (Notice) super.clone();
    }

    private String legalHoldId;
    private String parentNoticeId;
    /**
     * Epoch milliseconds, taken from the UTC clock by the constructor.
     */
    private Long createdDate;
    private NoticeConfiguration configuration;

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getParentNoticeId() {
        return parentNoticeId;
    }

    public void setParentNoticeId(String parentNoticeId) {
        this.parentNoticeId = parentNoticeId;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public NoticeConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(NoticeConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Writes through to the configuration, so one must be attached first; the notice keeps no
     * enabled state of its own.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        this.configuration.setEnabled(enabled);
    }

    @Override
    public Boolean getEnabled() {
        // A missing configuration or a null flag reads as false.
        return this.configuration != null && Boolean.TRUE.equals(this.configuration.getEnabled());
    }

    @Override
    public Notice cloneLimited() {
        // Returns the same copy that clone produces.
        Notice limited = this.clone();
    return limited;
    }
}
