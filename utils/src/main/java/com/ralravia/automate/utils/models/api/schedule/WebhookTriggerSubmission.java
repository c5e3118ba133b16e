/*
 * Carries only the HTTP verb and signature key of a webhook trigger, the form ScheduleSubmission
 * holds where Schedule holds a full WebhookTrigger.
 */
package com.ralravia.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class WebhookTriggerSubmission extends Trigger implements Serializable {

	@Schema(description = "HTTP Verb")
	private HttpVerb httpVerb;

	/**
	 * Defines no equals, hashCode or clone, so instances compare by identity.
	 */
	@Schema(description = "Webhook Signature Key", example = "I7zG7gm1O8EGIbv8bpRA2qYZkJsCBUMM")
	private String signatureKey;

	public HttpVerb getHttpVerb() {
		return httpVerb;
	}

	public void setHttpVerb(HttpVerb httpVerb) {
		this.httpVerb = httpVerb;
	}

	public String getSignatureKey() {
		return signatureKey;
	}

	public void setSignatureKey(String signatureKey) {
		this.signatureKey = signatureKey;
	}
}
