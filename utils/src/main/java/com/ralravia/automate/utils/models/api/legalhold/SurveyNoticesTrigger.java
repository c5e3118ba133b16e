/*
 * Lists the two survey notice trigger values, ON_HOLD and ON_HOLD_RESPONSE.
 */
package com.ralravia.automate.utils.models.api.legalhold;

public enum SurveyNoticesTrigger {
    ON_HOLD, ON_HOLD_RESPONSE
}
