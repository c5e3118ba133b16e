/*
 * Maps a licence row by parsing the details JSON into an AutomateLicenceModel, taking the id from
 * its own column and clearing the status. If the parsed model holds credentials with a stored
 * licence key, that key is decrypted with the user Encryptor and the plain text is put back in its
 * place.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.Encryptor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class RampivaLicenceMapper implements RowMapper<AutomateLicenceModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RampivaLicenceMapper.class);

    @Override
    public AutomateLicenceModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {

        AutomateLicenceModel licenceDetails = SerializationUtils.fromJson(resultSet.getString("details"), AutomateLicenceModel.class);
        licenceDetails.setId(resultSet.getString("id"));
        // Status is always returned as null from this mapper, whatever the JSON held.
        licenceDetails.setStatus(null);

        if (licenceDetails != null && licenceDetails.getCredentials() != null) {
            Credentials credentials = licenceDetails.getCredentials();

            String encryptedPassword = credentials.getLicenseKey();

            // A null key is left unchanged. On IOException the key is set to null and an error is
            // logged, so callers get either the decrypted key or null, never the encrypted text.
            if (encryptedPassword != null) {
                try {
                    String decryptedPassword = Encryptor.getUserInstance().decrypt(encryptedPassword);

                    credentials.setLicenseKey(decryptedPassword);
                } catch (IOException e) {
                    credentials.setLicenseKey(null);
                    LOGGER.error("Cannot decrypt Automate license credentials", e);
                }
            }
        }

        return licenceDetails;
    }
}
