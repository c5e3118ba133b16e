/*
 * Eleven custodian and matter events that can start jobs, each able to give a localized label.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum JobTriggerType {
	ON_CUSTODIAN_HOLD,
	ON_CUSTODIAN_RESPONSE,
	ON_CUSTODIAN_REMINDER,
	ON_CUSTODIAN_ESCALATION,
	ON_CUSTODIAN_RELEASE,
	ON_MATTER_ACTIVATE,
	ON_MATTER_CUSTODIANS_HOLD,
	ON_MATTER_CUSTODIANS_RELEASE,
	ON_MATTER_RELEASE,
	ON_MATTER_ARCHIVED,
	ON_MATTER_DELETE;
	
	/**
	 * Delegates to LocalizableEnumUtils with the "SchedulerText" key and this constant to look up
	 * the display text.
	 */
	public String getLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
	}
}
