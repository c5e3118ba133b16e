/*
 * Turns a rule row into the NotificationRule subclass named by its ruleType column: the type picks
 * the class, the rule column's JSON is parsed into it, and id and type are then set from the row.
 * Any failure along the way is logged and yields null instead of an exception, so result lists can
 * contain null entries.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.RuleType;
import com.ralravia.automate.utils.models.api.notificationrule.WebhookNotificationRule;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NotificationRuleMapper implements RowMapper<NotificationRule> {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleMapper.class);

    @Override
    public NotificationRule map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        try {
            var ruleType = RuleType.valueOf(resultSet.getString("ruleType"));
            Class<? extends NotificationRule> clazz;
            switch (ruleType) {
                case EMAIL_SMTP:
                    clazz = EmailNotificationRule.class;
                    break;
                case WEBHOOK:
                    clazz = WebhookNotificationRule.class;
                    break;
                // Any RuleType other than the two handled cases ends here. The exception is caught
                // below, so such rows also map to null.
                default:
                    throw new IllegalArgumentException("Unsupported rule type " + ruleType);
            }
            var notificationRule = SerializationUtils.fromJson(resultSet.getString("rule"), clazz);
            notificationRule.setId(resultSet.getString("id"));
            notificationRule.setRuleType(ruleType);

            return notificationRule;
        }
        catch (Exception e) {
            // Reading id again here can itself throw SQLException, which map would then not catch.
            LOGGER.error("Cannot parse notification rule " + resultSet.getString("id"), e);
            return null;
        }
    }
}
