/*
 * Holds the settable fields of a webhook, matching the same-named fields of Webhook but without
 * id, signature key, status or audit log, and with no behaviour beyond getters and setters.
 */
package com.ralravia.automate.utils.models.api.webhook;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.SortedSet;

public class WebhookSubmission {

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Webhook Name", example = "Power Apps On Job Created")
	private String name;

	/**
	 * A Boolean wrapper, so an omitted value can stay null; Webhook.setDefaults turns a null
	 * active or historyEnabled into true.
	 */
	@Schema(description = "Is Webhook Active?", example = "true")
	private Boolean active;

	/**
	 * Sorted in the enum's natural order; the setter stores the given set without copying it, so
	 * later changes made by the caller show here.
	 */
	@Schema(description = "Webhook Triggers")
	private SortedSet<EventType.Type> triggers;

	@Schema(description = "Webhook Callback Address", example = "https://example.com/webhooks?id=1")
	private String callbackAddress;
	
	@Schema(description = "Is Webhook History?", example = "true")
	private Boolean historyEnabled;
	
	/**
	 * Being a SortedSet, duplicate fingerprints collapse to one entry, and iteration follows
	 * string order whatever order the entries arrived in.
	 */
	@Schema(description = "Webhook Whitelisted Certificates Fingerprints (SHA-512)", example= "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
	private SortedSet<String> whitelistedCertFingerprints;
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public SortedSet<EventType.Type> getTriggers()
	{
		return triggers;
	}

	public void setTriggers(SortedSet<EventType.Type> triggers)
	{
		this.triggers = triggers;
	}

	public String getCallbackAddress() {
		return this.callbackAddress;
	}

	public void setCallbackAddress(String callbackAddress) {
		this.callbackAddress = callbackAddress;
	}

	public Boolean getHistoryEnabled() {
		return historyEnabled;
	}

	public void setHistoryEnabled(Boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	public SortedSet<String> getWhitelistedCertFingerprints()
	{
		return whitelistedCertFingerprints;
	}

	public void setWhitelistedCertFingerprints(SortedSet<String> whitelistedCertFingerprints)
	{
		this.whitelistedCertFingerprints = whitelistedCertFingerprints;
	}
}
