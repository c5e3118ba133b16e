/*
 * Describes one branded header or footer slot. The type selects which of the other fields apply:
 * the field identifier pair, the free text, or the advanced formatting. Both constructors start
 * every value as non-null, so an unset slot reads as type NONE with empty strings. The setters
 * store whatever they are given, including null.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.workflow.RelativityIdentifierType;

public class BrandingHeaderFooter {
    private BrandingHeaderFooterType type;
    private String friendlyName;

    // Used for the Field option
    private RelativityIdentifierType fieldIdentifierType;
    /**
     * Paired with fieldIdentifierType above. It is meaningful only when the type is FIELD and
     * defaults to an empty string.
     */
    private String fieldIdentifier;

    // Used for Free Text option
    private String freeText;

    // Used for Advanced Formatting option
    private String advancedFormatting;

    /**
     * Defaults to type NONE, ARTIFACT_ID and empty strings, so a fresh object never returns null.
     */
    public BrandingHeaderFooter() {
        this.type = BrandingHeaderFooterType.NONE;
        this.fieldIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
        this.fieldIdentifier = "";
        this.freeText = "";
        this.advancedFormatting = "";
        this.friendlyName = "";
    }

    /**
     * Sets the same defaults as the no-argument constructor, except friendlyName, which is taken
     * as given and may be null.
     */
    public BrandingHeaderFooter(String friendlyName) {
        this.type = BrandingHeaderFooterType.NONE;
        this.fieldIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
        this.fieldIdentifier = "";
        this.freeText = "";
        this.advancedFormatting = "";
        this.friendlyName = friendlyName;
    }

    public BrandingHeaderFooterType getType() {
        return type;
    }

    /**
     * No check ties the type to the other fields. Changing the type leaves the old free text or
     * field values in place.
     */
    public void setType(BrandingHeaderFooterType type) {
        this.type = type;
    }

    public RelativityIdentifierType getFieldIdentifierType() {
        return fieldIdentifierType;
    }

    public void setFieldIdentifierType(RelativityIdentifierType fieldIdentifierType) {
        this.fieldIdentifierType = fieldIdentifierType;
    }

    public String getFieldIdentifier() {
        return fieldIdentifier;
    }

    public void setFieldIdentifier(String fieldIdentifier) {
        this.fieldIdentifier = fieldIdentifier;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getAdvancedFormatting() {
        return advancedFormatting;
    }

    public void setAdvancedFormatting(String advancedFormatting) {
        this.advancedFormatting = advancedFormatting;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
