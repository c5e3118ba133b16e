/*
 * Enumerates the nine kinds of element a survey form option can have.
 */
package com.ralravia.automate.utils.models.api.notice;

public enum FormElementType {
    CHECKBOX, DATA_UPLOAD, DATE, DROPDOWN, HEADER, INPUT, NUMBER, TEXTAREA, TIME;
}
