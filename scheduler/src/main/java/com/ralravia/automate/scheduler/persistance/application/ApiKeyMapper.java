/*
 * Rebuilds an API key from a row whose "data" column holds JSON with an encrypted secret,
 * reversing what BindApiKey writes. The JSON is parsed and the secret is decrypted through the
 * application's encryptor. The id comes from its own "id" column, because the binder leaves it out
 * of the JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Maps a database row to an ApiKeyWithSecret, decrypting the stored secret.
 */
public class ApiKeyMapper implements RowMapper<ApiKeyWithSecret> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiKeyMapper.class);

    @Override
    public ApiKeyWithSecret map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        ApiKeyWithSecret apiKey = SerializationUtils.fromJson(resultSet.getString("data"), ApiKeyWithSecret.class);

        String encryptedSecret = apiKey.getSecret();
        // If decryption throws IOException, the error is logged and the key is returned with this
        // empty secret instead of failing the row.
        String secret = "";
        try {
            secret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedSecret);
        } catch (IOException e) {
            LOGGER.error("Cannot decrypt API key secret", e);
        }

        apiKey.setSecret(secret);
        apiKey.setId(resultSet.getString("id"));

        return apiKey;
    }
}
