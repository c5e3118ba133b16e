/*
 * Models a webhook: callback address, trigger event types, flags, certificate fingerprints, status
 * and audit log, on top of the inherited permission data. setDefaults fills in null values and
 * builds a name from the triggers and the callback host, so triggers and callbackAddress should be
 * set before it runs. clone returns a full copy with its own sets, while cloneLimited returns a
 * reduced copy. The getters hand out the stored collections themselves, so changes made to them by
 * callers also change this webhook.
 */
package com.ralravia.automate.utils.models.api.webhook;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.CaseFormat;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Webhook extends UserPermissionModel {

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Webhook ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Webhook Name", example = "Power Apps On Job Created")
	private String name;

	@Schema(description = "Webhook Signature Key", example = "I7zG7gm1O8EGIbv8bpRA2qYZkJsCBUMM")
	private String signatureKey;

	@Schema(description = "Is Webhook Active?", example = "true")
	private Boolean active;

	@Schema(description = "Webhook Triggers")
	private SortedSet<EventType.Type> triggers;

	@Schema(description = "Webhook Status")
	private Status status;

	@Schema(description = "Webhook Callback Address", example = "https://example.com/webhooks?id=1")
	private String callbackAddress;
	
	@Schema(description = "Is Webhook History?", example = "true")
	private Boolean historyEnabled;
	
	@Schema(description = "Webhook Whitelisted Certificates Fingerprints (SHA-512)", example= "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
	private SortedSet<String> whitelistedCertFingerprints;
	
	@Schema(description = "Webhook Audit Log")
	private List<AuditEvent> auditLog;
	
	/**
	 * After the inherited clone, both sets are replaced by new TreeSets, so changing the copy's
	 * sets leaves this webhook's sets alone; a null set becomes an empty one in the copy.
	 */
	@Override
	public Webhook clone() {
		Webhook clone = (Webhook)super.clone();

		clone.triggers = new TreeSet<EventType.Type>();
		if (triggers != null) {
			clone.triggers.addAll(triggers);
		}
		
		clone.whitelistedCertFingerprints = new TreeSet<String>();
		if (whitelistedCertFingerprints != null) {
			clone.whitelistedCertFingerprints.addAll(whitelistedCertFingerprints);
		}

		// The copy points at the same Status instance, not at a copy of it.
		clone.setStatus(status);
		return clone;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Status getStatus() {
		return this.status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public String getCallbackAddress() {
		return this.callbackAddress;
	}
	
	public void setCallbackAddress(String callbackAddress) {
		this.callbackAddress = callbackAddress;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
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

	/**
	 * Stores an empty list on the first call if none is set, so this never returns null and events
	 * added to the result stay on the webhook.
	 */
	public List<AuditEvent> getAuditLog()
	{
		if (auditLog == null) {
			auditLog = new ArrayList<AuditEvent>();
		}

		return auditLog;
	}

	public void setAuditLog(List<AuditEvent> auditLog)
	{
		this.auditLog = auditLog;
	}

	public SortedSet<EventType.Type> getTriggers()
	{
		return triggers;
	}

	public void setTriggers(SortedSet<EventType.Type> triggers)
	{
		this.triggers = triggers;
	}

	public String getSignatureKey()
	{
		return signatureKey;
	}

	public void setSignatureKey(String signatureKey)
	{
		this.signatureKey = signatureKey;
	}


	/**
	 * Returns the text "null", not a null reference, when no id is set, so toString prints e.g.
	 * "Webhook X (null)"; JsonIgnore keeps it out of JSON.
	 */
	@JsonIgnore
	public String getShortSessionId() {
		if (id != null) {
			return UidUtils.getShortId(id);
		}

		return "null";
	}

	@Override
	public String toString() {
		return "Webhook " + name + " (" + getShortSessionId() + ")";
	}

	/**
	 * Fills only values that are still null: active and historyEnabled become true and triggers an
	 * empty set. The name prefix is "On" plus "None" for no triggers, "MultipleEvents" for two or
	 * more, or the single trigger's constant name turned from UPPER_UNDERSCORE to UpperCamel, so a
	 * constant named JOB_CREATED gives "OnJobCreated".
	 */
	public void setDefaults() {
		if (getActive() == null) {
			setActive(true);
		}
		if (getHistoryEnabled() == null) {
			setHistoryEnabled(true);
		}
		if (triggers == null) {
			triggers = new TreeSet<EventType.Type>();
		}

		String triggersName = "None";
		if (triggers.size() == 1) {
			triggersName = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, triggers.first().name());
		}
		else if(triggers.size() > 1) {
			triggersName = "MultipleEvents";
		}

		String eventName = "On" + triggersName;

		if (getName() == null) {
			try {
				URL aURL = new URL(getCallbackAddress());
				// If the address is a URL, name the webhook after the event and the host.
				setName( eventName + " - " + aURL.getHost());
			}
			catch (MalformedURLException e) {
				// If it's not a URL, use the event name as the name of the webhook.
				setName(eventName);
			}
		}
	}
	
	/**
	 * Built from a new Webhook, so signature key, callback address, flags, fingerprints and audit
	 * log stay unset; permissions come from cloneUserPermissions, and a null status stays null.
	 */
	public Webhook cloneLimited() {
		Webhook limited = new Webhook();

		// Copy over non-security related values
		limited.id = id;
		limited.name = name;
		limited.setUserPermissions(cloneUserPermissions());
		if (status != null) {
			limited.setStatus(status.cloneLimited());
		}

		limited.triggers = new TreeSet<EventType.Type>();

		return limited;
	}
}
