/*
 * Three named custodian states, with no attached behavior.
 */
package com.ralravia.automate.utils.models.api.legalhold;

public enum CustodianState {
	DRAFT,
	ON_HOLD,
	RELEASED
}
