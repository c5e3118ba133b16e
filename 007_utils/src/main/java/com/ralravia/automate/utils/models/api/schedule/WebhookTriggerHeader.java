package com.ralravia.automate.utils.models.api.schedule;

public class WebhookTriggerHeader {
}
