/*
 * Maps a webhook event row by first rewriting legacy enum names in the data column's JSON text.
 * The text is then deserialized into a WebhookEvent, and the id and webhook id are set from their
 * columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class WebhookEventMapper implements RowMapper<WebhookEvent> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookEventMapper.class);

	@Override
	public WebhookEvent map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		// Keep backwards compatibility with old version of WebHook Triggers
		String dataJson = resultSet.getString("data");
		// Each replace matches a leading quote, so only quoted strings that start with an old
		// prefix change. For example, "PROCESSING_JOB_X" becomes "JOB_X" and "COLLECTION_JOB_X"
		// becomes "COLLECTION_X".
		dataJson = dataJson.replace("\"PROCESSING_JOB", "\"JOB");
		dataJson = dataJson.replace("\"PROCESSING_SCHEDULE", "\"SCHEDULE");
		dataJson = dataJson.replace("\"COLLECTION_JOB", "\"COLLECTION");

		WebhookEvent webhookEvent = SerializationUtils.fromJson(dataJson, WebhookEvent.class);
		webhookEvent.setId(resultSet.getString("id"));
		webhookEvent.setWebhookId(resultSet.getString("webhookId"));

		return webhookEvent;
	}
}
