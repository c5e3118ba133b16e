/*
 * Holds the OCR settings for a case and checks them through isInvalid. OCR is off by default, with
 * a 24576 KB image limit and a one-minute timeout written as the ISO-8601 duration PT1M. The check
 * returns a localized message from the WorkflowText bundle, or null when the settings pass.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseOcrSettings {
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @Schema(description = "Is OCR Enabled for the Case", example = "true")
    @FormField
    private Boolean isEnabled = false;

    @Schema(description = "Max Image Size in KB", example = "24576")
    @FormField(enableOn = @OnField(name = "isEnabled"), positionLabel = @PositionLabel(right = "KB"))
    private Integer maxImageSize = 24576;

    @Schema(description = "Timeout for OCR Engine in Duration", example = "PT1M")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private String timeout = "PT1M";

    /**
     * Hidden from JSON so that the check is not serialized as a property. Only the image size is
     * checked, and only while OCR is on: enabled with 0 or null returns the message, while
     * disabled with 0 returns null. The timeout is not validated.
     */
    @JsonIgnore
    public String isInvalid() {
        if (this.isEnabled == Boolean.TRUE && (this.maxImageSize == null || this.maxImageSize <= 0))
            return iu.getString("CaseOcrSettings.InvalidMaxImageSize");

        return null;
    }

    // Gets & Sets

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Integer getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(Integer maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
