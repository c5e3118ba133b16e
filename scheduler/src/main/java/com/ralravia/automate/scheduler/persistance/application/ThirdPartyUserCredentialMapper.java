/*
 * Turns a stored third-party credential row into a ThirdPartyUserCredential. The JSON in the
 * credential column is deserialized first, and the row's own columns then overwrite the
 * identifying fields. Every secret field, including those of a nested Purview download credential,
 * is passed through the scheduler's encryptor. Both decrypt overloads use the SchedulerApplication
 * encryptor, and they log an IOException and carry on instead of failing the row.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ThirdPartyUserCredentialMapper implements RowMapper<ThirdPartyUserCredential> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyUserCredentialMapper.class);

	@Override
	public ThirdPartyUserCredential map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		ThirdPartyUserCredential userCredential = SerializationUtils.fromJson(resultSet.getString("credential"), ThirdPartyUserCredential.class);

		// Column values replace whatever the JSON held for these fields, so the row columns win
		// over the serialized copy.
		userCredential.setThirdPartyServiceId(resultSet.getString("thirdPartyServiceId"));
		// Enum.valueOf throws on a null or unknown scope name, which aborts mapping of the whole
		// row.
		userCredential.setAuthenticationScope(ThirdPartyAuthenticationScope.valueOf(resultSet.getString("scope")));
		userCredential.setUserId(resultSet.getString("userId"));
		// ResultSet.getBoolean yields false when the stale column is SQL NULL.
		userCredential.setStale(resultSet.getBoolean("stale"));
		// Decryption runs after deserialization because the JSON holds ciphertext. A null, blank
		// or undecryptable value ends up as null.
		userCredential.setToken(decrypt(userCredential.getToken()));
		userCredential.setRefreshToken(decrypt(userCredential.getRefreshToken()));
		userCredential.setPassword(decrypt(userCredential.getPassword()));
		userCredential.setProperties(decrypt(userCredential.getProperties()));

		// Purview credentials carry a nested download credential whose token and refresh token are
		// stored encrypted too. When there is no nested credential, nothing more is done.
		if (userCredential instanceof PurviewUserCredential) {
			PurviewUserCredential purviewUserCredential = (PurviewUserCredential) userCredential;
			PurviewDownloadUserCredential downloadUserCredential = purviewUserCredential.getDownloadUserCredential();

			if (downloadUserCredential != null) {
				downloadUserCredential.setToken(decrypt(downloadUserCredential.getToken()));
				downloadUserCredential.setRefreshToken(decrypt(downloadUserCredential.getRefreshToken()));
			}
		}

		return userCredential;
	}

	/**
	 * Returns null for null or whitespace-only input without calling the encryptor. When
	 * decryption throws IOException it logs the error and also returns null, so the result is
	 * either plaintext or null.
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

	/**
	 * Builds a new map instead of changing the one passed in, and a null map yields null. A value
	 * whose decryption throws IOException is logged and its key is left out: with {a: x, b: y}
	 * where y fails, the result holds only key a. Values go to the encryptor without the null or
	 * blank check used for single strings.
	 */
	private Map<String, String> decrypt(Map<String, String> map) {
		Map<String, String> result = new HashMap<>();

		if (map != null) {
			for (String key : map.keySet()) {
				String value = map.get(key);

				try {
					result.put(key, SchedulerApplication.getInstance().getEncryptor().decrypt(value));
				} catch (IOException e) {
					LOGGER.error("Error during decryption", e);
				}
			}

			return result;
		}

		return null;
	}
}
