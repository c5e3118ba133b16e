/*
 * Describes one occurrence of a webhook trigger: which webhook and event type, the object type and
 * JSON body, the time, the user, the status and the list of WebhookCall attempts made to deliver
 * it. clone copies the call list and each call in it, so calls added to or changed on the copy do
 * not touch the original.
 */
package com.ralravia.automate.utils.models.api.webhook;

import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class WebhookEvent implements Cloneable {

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Schema(description = "Event ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Webhook ID", example = "11111111-1111-1111-1111-111111111111")
	private String webhookId;

	@Schema(description = "Event Trigger Type")
	private EventType.Type triggerType;

	@Schema(description = "Event Object Type", example = "Job")
	private String objectType;

	/**
	 * Primitive long, so an unset time reads as 0 rather than null, unlike the Long times in
	 * WebhookCall.
	 */
	@Schema(description = "Event Time (Epoch)", example = "1641034800000")
	private long epoch;

	@Schema(description = "Event Object Body (JSON)")
	private String body;

	@Schema(description = "Event Triggered By User", example = "jsmith@example.com")
	private String triggeredByUser;

	@Schema(description = "Event Status")
	private Status status;

	@Schema(description = "Event Calls")
	private List<WebhookCall> calls;

	/**
	 * Starts from a field-by-field copy, which leaves status shared with this event, then replaces
	 * calls with a new list holding a clone of each call in the same order. A null call list
	 * becomes an empty list in the copy.
	 */
	@Override
	public WebhookEvent clone() {
		WebhookEvent clone = null;
		try {
			clone = (WebhookEvent)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}

		clone.calls = new ArrayList<WebhookCall>();
		if (calls != null) {
			for (WebhookCall webhookCall : calls) {
				clone.calls.add(webhookCall.clone());
			}
		}

		return clone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWebhookId() {
		return webhookId;
	}

	public void setWebhookId(String webhookId) {
		this.webhookId = webhookId;
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Returns the stored list itself, which is null when never set, unlike Webhook.getAuditLog.
	 */
	public List<WebhookCall> getCalls() {
		return calls;
	}

	public void setCalls(List<WebhookCall> calls) {
		this.calls = calls;
	}

	public void setTriggerType(EventType.Type triggerType) {
		this.triggerType = triggerType;
	}

	public EventType.Type getTriggerType() {
		return triggerType;
	}

	public String getTriggeredByUser()
	{
		return triggeredByUser;
	}

	public void setTriggeredByUser(String triggeredByUser)
	{
		this.triggeredByUser = triggeredByUser;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}
}
