/*
 * Converts a legacy Relativity user credential row into the generic ThirdPartyUserCredential
 * model. The credential JSON has its password and token fields decrypted in place, gains a type
 * field naming RelativityUserCredential, and is then deserialized. Service id, user id and the
 * stale flag come from columns, and the scope is always USER.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class DeprecatedRelativityServiceUserCredentialMapper implements RowMapper<ThirdPartyUserCredential> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeprecatedRelativityServiceUserCredentialMapper.class);

	@Override
	public ThirdPartyUserCredential map(ResultSet resultSet, StatementContext statementContext) throws SQLException {

		JsonObject relativityCredentialObject = SerializationUtils.fromJson(resultSet.getString("credential"), JsonObject.class);

		JsonElement passwordElement = relativityCredentialObject.get("password");
		if (passwordElement != null) {
			// addProperty replaces the encrypted text; when decrypt returns null, Gson stores a
			// JSON null, so the deserialized field ends up null.
			relativityCredentialObject.addProperty("password", decrypt(passwordElement.getAsString()));
		}
		JsonElement tokenElement = relativityCredentialObject.get("token");
		if (tokenElement != null) {
			relativityCredentialObject.addProperty("token", decrypt(tokenElement.getAsString()));
		}

		// add type
		relativityCredentialObject.addProperty("type", RelativityUserCredential.class.getSimpleName());

		// deserialize to ThirdPartyUserCredential object
		ThirdPartyUserCredential userCredential = SerializationUtils.fromJson(relativityCredentialObject.toString(), ThirdPartyUserCredential.class);

		userCredential.setThirdPartyServiceId(resultSet.getString("relativityServiceId"));
		userCredential.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
		userCredential.setUserId(resultSet.getString("userId"));
		// getBoolean returns false for an SQL NULL, so a missing stale value reads as not stale.
		userCredential.setStale(resultSet.getBoolean("stale"));

		return userCredential;
	}

	/**
	 * Returns the plaintext, or null for null or blank input and for a decryption failure, which
	 * is logged; it does not throw, so one bad field does not stop the row.
	 */
	private String decrypt(String encryptedValue) {
		try {
			if (encryptedValue == null || encryptedValue.trim().isEmpty()) {
				return null;
			}
			return SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedValue);
		} catch (IOException e) {
			LOGGER.error("Error during decryption", e);
			return null;
		}
	}
}
