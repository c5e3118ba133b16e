/*
 * Outcome categories for an OCR attempt, each shown to users through a localized label.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum OcrStatus{
    SUCCESS,
    FAILED,
    UNSUPPORTED;

    public String getLocalizedString(){
        return LocalizableEnumUtils.getLocalizedString(this);
    }

}
