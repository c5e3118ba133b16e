/*
 * Builds a licence source model from one row. It converts the type columns to enums, decrypts the
 * stored password with the application's encryptor and normalizes the JSON list of allowed
 * certificate fingerprints. Only the password step is guarded: a decryption failure is logged and
 * the rest of the row still maps, while a bad sourceType or relayType value aborts the row with an
 * exception.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NuixLicenceSourceMapper implements RowMapper<NuixLicenseSourceModel> {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceMapper.class);

    @Override
    public NuixLicenseSourceModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var nuixLicenseSource = new NuixLicenseSourceModel();

        nuixLicenseSource.setId(resultSet.getString("id"));

        nuixLicenseSource.setName(resultSet.getString("name"));
        nuixLicenseSource.setDescription(resultSet.getString("description"));

        // sourceType is required: a NULL value makes valueOf throw NullPointerException.
        nuixLicenseSource.setSourceType(SourceType.valueOf(resultSet.getString("sourceType")));

        var relayType = resultSet.getString("relayType");
        // relayType is optional, and a NULL column leaves the model's relay type unset.
        if (relayType != null) {
            nuixLicenseSource.setRelayType(RelayType.valueOf(relayType));
        }

        nuixLicenseSource.setServerName(resultSet.getString("serverName"));
        // A NULL port reads as 0.
        nuixLicenseSource.setServerPort(resultSet.getInt("serverPort"));

        nuixLicenseSource.setUsername(resultSet.getString("username"));

        var encryptedPassword = resultSet.getString("password");
        try {
            nuixLicenseSource.setPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedPassword));
        } catch (IOException e) {
            // When decryption fails, setPassword is never called, so the model keeps whatever
            // password it was constructed with.
            LOGGER.error("Cannot encrypt Engine Licence Location password", e);
        }

        nuixLicenseSource.setFilter(resultSet.getString("filter"));
        // The column's JSON is parsed as a raw Set before FormattingUtils normalizes the
        // fingerprints.
        nuixLicenseSource.setWhitelistedCertFingerprints(
                FormattingUtils.normalizeCertificateFingerprints(SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class))
        );

        return nuixLicenseSource;
    }
}
