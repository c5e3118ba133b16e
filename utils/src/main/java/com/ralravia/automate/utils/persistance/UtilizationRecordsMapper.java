/*
 * Decrypts the details column with an IdEncryptor built on the name "utilization" and parses the
 * resulting JSON into UtilizationRecords, much as EventInfoMapper handles event rows.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UtilizationRecordsMapper implements RowMapper<UtilizationRecords> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationRecordsMapper.class);

    @Override
    public UtilizationRecords map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String encryptedDetails = resultSet.getString("details");

        IdEncryptor idEncryptor = new IdEncryptor("utilization");

        String decryptedDetails = null;

        // On IOException the error is logged at error level and decryptedDetails stays null, which
        // is then passed on to fromJson.
        try {
            decryptedDetails = idEncryptor.decrypt(encryptedDetails);
        } catch (IOException e) {
            LOGGER.error("Cannot decrypt utilization record", e);
        }

        UtilizationRecords utilizationRecords = SerializationUtils.fromJson(decryptedDetails, UtilizationRecords.class);
        return utilizationRecords;
    }
}
