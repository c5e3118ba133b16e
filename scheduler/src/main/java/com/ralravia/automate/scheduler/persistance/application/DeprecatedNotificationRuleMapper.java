/*
 * Reads legacy email notification rules from the rule JSON column and returns null for any row it
 * will not or cannot map. The text is parsed twice: first as a generic JsonObject to detect the
 * newer format by its smtpServiceId field, then as a DeprecatedEmailNotificationRule. The SMTP
 * password is decrypted with the application's encryptor, and id and rule type come from their own
 * columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.JsonObject;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.notificationrule.DeprecatedEmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.RuleType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class DeprecatedNotificationRuleMapper implements RowMapper<DeprecatedEmailNotificationRule> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleMapper.class);

	@Override
	public DeprecatedEmailNotificationRule map(ResultSet resultSet, StatementContext statementContext)
			throws SQLException {
		try {
			String ruleText = resultSet.getString("rule");
			JsonObject ruleJson = SerializationUtils.fromJson(ruleText, JsonObject.class);

			// Rows with smtpServiceId belong to the newer rule format and yield null, so callers
			// must expect null results.
			if (ruleJson.has("smtpServiceId")) {
				// We have a new email notification rule that we don't process!
				return null;
			}
			DeprecatedEmailNotificationRule deprecatedEmailRule = SerializationUtils.fromJson(ruleText, DeprecatedEmailNotificationRule.class);

			// handle smtpPassword
			String encryptedPassword = deprecatedEmailRule.getSmtpPassword();
			// decrypt if is not null:
			if (encryptedPassword != null) {
				try {
					String decryptedPassword = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedPassword);
					deprecatedEmailRule.setSmtpPassword(decryptedPassword);
				} catch (IOException e) {
					// on error, set to null and log it
					deprecatedEmailRule.setSmtpPassword(null);
					LOGGER.error("Cannot decrypt notification rule password", e);
				}
			}
			deprecatedEmailRule.setId(resultSet.getString("id"));
			// valueOf throws for an unknown or null ruleType; the outer catch turns that, like any
			// parse error, into a logged null.
			deprecatedEmailRule.setRuleType(RuleType.valueOf(resultSet.getString("ruleType")));
			return deprecatedEmailRule;
		} catch (Exception e) {
			// on error, log rule id and exception and return null
			LOGGER.error("Cannot parse notification rule " + resultSet.getString("id"), e);
			return null;
		}
	}
}
