/*
 * Holds the email threading and near duplicate detection settings for a case. They are enabled by
 * default, with 10 to 500000 words and a 65 percent similarity threshold. isInvalid checks them
 * only while enabled and returns the localized message for the first rule broken, or null when
 * they pass. A disabled section is therefore accepted whatever its values.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseRedundancyDetectionSettings {
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    @Schema(description = "Is Email Threading and Near Duplicate Detection Enabled", example = "true")
    @FormField
    private Boolean isEnabled = true;

    @Schema(description = "Max Words", example = "500000")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private Integer maxWords = 500000;

    @Schema(description = "Min Words", example = "10")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private Integer minWords = 10;

    @Schema(description = "Similarity Level for Documents in Near Duplicate Set", example = "65")
    @FormField(enableOn = @OnField(name = "isEnabled"), positionLabel = @PositionLabel(right = "%"))
    private Integer similarityThreshold = 65;

    /**
     * Excluded from JSON. The word limits are checked before the threshold, so min 10, max 5 and
     * threshold 30 report the word-limit message, not the threshold one.
     */
    @JsonIgnore
    public String isInvalid() {
        if (this.isEnabled == Boolean.TRUE) {
            // Null word limits pass each of these tests; only a negative value or a minimum above
            // the maximum fails. Equal limits such as 100 and 100 are accepted.
            if ((this.minWords != null && this.minWords < 0)
                    || (this.maxWords != null && this.maxWords < 0)
                    || (this.minWords != null && this.maxWords!= null && this.minWords > this.maxWords))
                return iu.getString("CaseRedundancyDetectionSettings.InvalidMinMaxWords");

            // Allowed range is 40 to 100 inclusive, so 39 or 101 fails. A null threshold also
            // fails while enabled.
            if (this.similarityThreshold == null || this.similarityThreshold < 40 || this.similarityThreshold > 100)
                return iu.getString("CaseRedundancyDetectionSettings.InvalidSimilarityThreshold");
        }
        return null;
    }

    // Gets & Sets

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Integer getMaxWords() {
        return maxWords;
    }

    public void setMaxWords(Integer maxWords) {
        this.maxWords = maxWords;
    }

    public Integer getMinWords() {
        return minWords;
    }

    public void setMinWords(Integer minWords) {
        this.minWords = minWords;
    }

    public Integer getSimilarityThreshold() {
        return similarityThreshold;
    }

    public void setSimilarityThreshold(Integer similarityThreshold) {
        this.similarityThreshold = similarityThreshold;
    }
}
