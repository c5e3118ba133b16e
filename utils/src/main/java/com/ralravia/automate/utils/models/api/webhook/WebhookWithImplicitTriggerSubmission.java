/*
 * Holds the same webhook fields as WebhookSubmission except the trigger set, so it carries no
 * event types at all; it is a plain holder with getters and setters only.
 */
package com.ralravia.automate.utils.models.api.webhook;

import com.ralravia.automate.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.SortedSet;

public class WebhookWithImplicitTriggerSubmission {

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Webhook Name", example = "Power Apps On Job Created")
	private String name;

	/**
	 * Nullable like the other Boolean field, which lets an omitted value be told apart from false.
	 */
	@Schema(description = "Is Webhook Active?", example = "true")
	private Boolean active;

	/**
	 * Stored as plain text with no checks; in Webhook, setDefaults parses such an address to take
	 * its host for a generated name.
	 */
	@Schema(description = "Webhook Callback Address", example = "https://example.com/webhooks?id=1")
	private String callbackAddress;
	
	@Schema(description = "Is Webhook History?", example = "true")
	private Boolean historyEnabled;
	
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

	/**
	 * Returns the stored set itself, or null if it was never set, so callers should check before
	 * iterating.
	 */
	public SortedSet<String> getWhitelistedCertFingerprints()
	{
		return whitelistedCertFingerprints;
	}

	public void setWhitelistedCertFingerprints(SortedSet<String> whitelistedCertFingerprints)
	{
		this.whitelistedCertFingerprints = whitelistedCertFingerprints;
	}
}
