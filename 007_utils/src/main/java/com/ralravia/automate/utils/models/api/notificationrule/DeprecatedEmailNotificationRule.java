package com.ralravia.automate.utils.models.api.notificationrule;

public class DeprecatedEmailNotificationRule {
}
