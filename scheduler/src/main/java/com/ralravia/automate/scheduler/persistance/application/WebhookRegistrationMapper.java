/*
 * Loads a webhook registration row. Legacy trigger names in the data column's JSON text are
 * rewritten, the text is deserialized into a Webhook, and the webhook then receives the id column
 * and a decrypted signature key. If the JSON cannot be read, the row still yields an inactive
 * placeholder named ERROR instead of throwing, and the failure is logged with the row id.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.Webhook;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class WebhookRegistrationMapper implements RowMapper<Webhook> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookRegistrationMapper.class);

	@Override
	public Webhook map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		Webhook webhook = new Webhook();
		try {
			String webhookJson = resultSet.getString("data");
			// Keep backwards compatibility with old version of WebHook Triggers
			webhookJson = webhookJson.replace("\"PROCESSING_JOB", "\"JOB");
			webhookJson = webhookJson.replace("\"PROCESSING_SCHEDULE", "\"SCHEDULE");
			webhookJson = webhookJson.replace("\"COLLECTION_JOB", "\"COLLECTION");
			// This runs after the PROCESSING_JOB rewrite, so a stored "PROCESSING_JOB_ADDED" first
			// becomes "JOB_ADDED" and then "JOB_SUBMITTED".
			webhookJson = webhookJson.replace("\"JOB_ADDED\"", "\"JOB_SUBMITTED\"");

			webhook = SerializationUtils.fromJson(webhookJson, Webhook.class);

		} catch(Exception e) {
			// The placeholder is the Webhook created before the try. It is left inactive, with no
			// history, an empty callback address and empty trigger and fingerprint sets.
			webhook.setName("ERROR");
			webhook.setActive(false);
			webhook.setCallbackAddress("");
			webhook.setHistoryEnabled(false);
			webhook.setTriggers(new TreeSet<>());
			webhook.setWhitelistedCertFingerprints(new TreeSet<>());

			LOGGER.error("Cannot deserialize webhook " + resultSet.getString("id"), e);
		}
		webhook.setId(resultSet.getString("id"));
		String encryptedSecret = webhook.getSignatureKey();
		// secret stays an empty string when decryption throws IOException, so the signature key
		// ends up blank rather than holding ciphertext.
		String secret = "";

		try {
			secret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedSecret);
		} catch(IOException e) {
			LOGGER.error("Cannot decrypt WebHook signature key", e);
		}

		webhook.setSignatureKey(secret);

		return webhook;
	}
}
