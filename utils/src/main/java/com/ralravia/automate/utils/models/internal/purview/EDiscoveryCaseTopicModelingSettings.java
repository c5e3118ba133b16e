/*
 * Holds the topic modeling settings for an eDiscovery case, with schema annotations for API docs
 * and form field annotations that enable the other three fields only when isEnabled is set. A new
 * instance is disabled, with 100 topics, numbers kept and the topic count adjusted dynamically.
 * isInvalid checks the topic count only while the feature is enabled and returns a localized
 * message or null.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * TopicModelingSettings schema definition.
 */
public class EDiscoveryCaseTopicModelingSettings
{
    /**
     * One shared text lookup for the WorkflowText bundle, which isInvalid uses for its error
     * message.
     */
    final static private InternationalizationUtils iu = InternationalizationUtils.getInstance( "WorkflowText" );
    /**
     * Is Themes Model Enabled for the Case.
     */
    @Schema(description = "Is Themes Model Enabled for the Case", example = "false")
    @FormField
    private Boolean isEnabled = false;

    /**
     * When set to true the number of generated topics is optimized dynamically.
     */
    @Schema(description = "Dynamically Optimize Number of Generated Topics", example = "true")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private Boolean dynamicallyAdjustTopicCount;
    
    /**
     * Specify whether numbers should be excluded while parsing document texts.
     */
    @Schema(description = "Exclude Numbers While Parsing Document Texts", example = "false")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private Boolean ignoreNumbers;

    /**
     * Specify the number of topics that can be generated.
     */
    @Schema(description = "Topic Count Model Will Generate", example = "100")
    @FormField(enableOn = @OnField(name = "isEnabled"))
    private Integer topicCount = 100;
    
    
    /**
     * Together with the field initializers, this gives a new instance its defaults: disabled, 100
     * topics, ignoreNumbers false and dynamicallyAdjustTopicCount true.
     */
    public EDiscoveryCaseTopicModelingSettings()
    {
        ignoreNumbers = false;
        dynamicallyAdjustTopicCount = true;
    }

    /**
     * Kept out of JSON mapping so that the validation message is not written or read as a
     * property.
     */
    @JsonIgnore
    public String isInvalid()
    {
        // Compares by reference against Boolean.TRUE, which autoboxing and Boolean.valueOf return;
        // a null or false flag skips all checks.
        if (isEnabled == Boolean.TRUE)
        {
            // The null check comes first so that unboxing cannot throw; the accepted range is 4 to
            // 10000 inclusive, so 3 and 10001 fail while 4 and 10000 pass.
            if (topicCount == null || topicCount < 4 || topicCount > 10000)
            {
                return iu.getString( "CaseTopicModelingSettings.InvalidTopicCount" );
            }
        }
        // Null means the settings are valid.
        return null;
    }

	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Boolean getDynamicallyAdjustTopicCount() {
		return dynamicallyAdjustTopicCount;
	}

	public void setDynamicallyAdjustTopicCount(Boolean dynamicallyAdjustTopicCount) {
		this.dynamicallyAdjustTopicCount = dynamicallyAdjustTopicCount;
	}

	public Boolean getIgnoreNumbers() {
		return ignoreNumbers;
	}

	public void setIgnoreNumbers(Boolean ignoreNumbers) {
		this.ignoreNumbers = ignoreNumbers;
	}

	public Integer getTopicCount() {
		return topicCount;
	}

	public void setTopicCount(Integer topicCount) {
		this.topicCount = topicCount;
	}
}
