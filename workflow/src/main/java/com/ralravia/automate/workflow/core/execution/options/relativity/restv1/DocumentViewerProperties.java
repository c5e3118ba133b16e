/*
 * Serializable Gson model for the document viewer settings. Each private field is tied to a JSON
 * key by @SerializedName, and the getters and setters simply store and return values. Every field
 * starts as null and uses a boxed or String type, so "not set" stays distinct from false. With
 * Gson's default settings, unset fields are left out of the output.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents the model for the document viewer properties.
 */
public class DocumentViewerProperties implements Serializable {

    /**
     * Boxed Boolean allows three states: true, false, or null for not provided. Code reading this
     * field must check for null before unboxing.
     */
    @SerializedName("AllowDocumentSkipPreferenceChange")
    private Boolean allowDocumentSkipPreferenceChange;

    @SerializedName("AllowDocumentViewerChange")
    private Boolean allowDocumentViewerChange;

    @SerializedName("AllowKeyboardShortcuts")
    private Boolean allowKeyboardShortcuts;

    /**
     * Stored as a free string with no enum or validation. Whatever a caller sets is serialized
     * unchanged.
     */
    @SerializedName("DefaultSelectedFileType")
    private String defaultSelectedFileType;

    /**
     * Also an unchecked string, like defaultSelectedFileType.
     */
    @SerializedName("DocumentViewer")
    private String documentViewer;

    @SerializedName("SkipDefaultPreference")
    private Boolean skipDefaultPreference;

    /**
     * May return null. Unboxing it directly in a condition throws NullPointerException.
     */
    public Boolean getAllowDocumentSkipPreferenceChange() {
        return allowDocumentSkipPreferenceChange;
    }

    public void setAllowDocumentSkipPreferenceChange(Boolean allowDocumentSkipPreferenceChange) {
        this.allowDocumentSkipPreferenceChange = allowDocumentSkipPreferenceChange;
    }

    public Boolean getAllowDocumentViewerChange() {
        return allowDocumentViewerChange;
    }

    public void setAllowDocumentViewerChange(Boolean allowDocumentViewerChange) {
        this.allowDocumentViewerChange = allowDocumentViewerChange;
    }

    public Boolean getAllowKeyboardShortcuts() {
        return allowKeyboardShortcuts;
    }

    public void setAllowKeyboardShortcuts(Boolean allowKeyboardShortcuts) {
        this.allowKeyboardShortcuts = allowKeyboardShortcuts;
    }

    public String getDefaultSelectedFileType() {
        return defaultSelectedFileType;
    }

    public void setDefaultSelectedFileType(String defaultSelectedFileType) {
        this.defaultSelectedFileType = defaultSelectedFileType;
    }

    public String getDocumentViewer() {
        return documentViewer;
    }

    public void setDocumentViewer(String documentViewer) {
        this.documentViewer = documentViewer;
    }

    public Boolean getSkipDefaultPreference() {
        return skipDefaultPreference;
    }

    /**
     * Accepts null, which clears the setting so it is left out under Gson's default null handling.
     */
    public void setSkipDefaultPreference(Boolean skipDefaultPreference) {
        this.skipDefaultPreference = skipDefaultPreference;
    }
}
