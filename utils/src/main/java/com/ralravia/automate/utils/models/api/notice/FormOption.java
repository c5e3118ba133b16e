/*
 * Describes one survey form element of a notice: its type, key, texts, a set of allowed values and
 * a current value, plus enabled and optional flags. The @Schema annotations give each field its
 * OpenAPI description and example. The copy constructor lets a Notice take its own copy of a
 * template's options. It copies the scalar fields by reference and builds a new set for
 * allowedValues.
 */
package com.ralravia.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;

public class FormOption
{
    public FormOption() {
    }

    /**
     * Copies every field. The new LinkedHashSet keeps the source's order, so adding to or removing
     * from one object's allowedValues does not affect the other. A null set stays null.
     */
    public FormOption(FormOption obj) {
        this.enabled = obj.enabled;
        this.optional = obj.optional;
        this.type = obj.type;
        this.key = obj.key;
        this.title = obj.title;
        this.description = obj.description;
        this.label = obj.label;
        this.modelNamingPattern = obj.modelNamingPattern;
        this.value = obj.value;
        if (obj.allowedValues != null) {
            this.allowedValues = new LinkedHashSet<>(obj.allowedValues);
        }
    }

    /**
     * enabled and optional are primitives, so both read as false until set.
     */
    @Schema(description = "Is Form Option Enabled?", example = "true")
    private boolean enabled;
    @Schema(description = "Is Form Option Optional?", example = "false")
    private boolean optional;
    @Schema(description = "Form Option Type")
    private FormElementType type;
    @Schema(description = "Form Option Key", example = "11111111-1111-1111-1111-111111111111")
    private String key;
    @Schema(description = "Form Option Title", example = "Relevant Section Title")
    private String title;
    @Schema(description = "Form Option Description", example = "Do you have any relevant data")
    private String description;
    @Schema(description = "Form Option Label", example = "RelevantData")
    private String label;
    @Schema(description = "Form Option Model Naming Pattern", example = "{legal_hold_name} - {notice_subject} - {custodian_name}")
    private String modelNamingPattern;
    @Schema(description = "Form Option Value", example = "Yes")
    private String value;
    /**
     * LinkedHashSet keeps the values in insertion order and drops duplicates. For example, adding
     * "Yes", "No", "Yes" leaves two entries in that order.
     */
    @Schema(description = "Form Option Allowed Values")
    private LinkedHashSet<String> allowedValues;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public FormElementType getType() {
        return type;
    }

    public void setType(FormElementType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getModelNamingPattern() {
        return modelNamingPattern;
    }

    public void setModelNamingPattern(String modelNamingPattern) {
        this.modelNamingPattern = modelNamingPattern;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it alter this option.
     */
    public LinkedHashSet<String> getAllowedValues() {
        return allowedValues;
    }

    /**
     * Stores the given set itself, so the caller and this option share it afterwards.
     */
    public void setAllowedValues(LinkedHashSet<String> allowedValues) {
        this.allowedValues = allowedValues;
    }
}
