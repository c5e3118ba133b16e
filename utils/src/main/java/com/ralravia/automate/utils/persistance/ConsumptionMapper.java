/*
 * JDBI row mapper that rebuilds a Consumption from the encrypted details column alone, reversing
 * BindConsumption's binder: it decrypts with the consumption label, then parses the JSON. The id
 * and timestamp columns are not read, so every field comes from the JSON.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ConsumptionMapper implements RowMapper<Consumption> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConsumptionMapper.class);

    @Override
    public Consumption map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String encryptedDetails = resultSet.getString("details");
        IdEncryptor idEncryptor = new IdEncryptor("consumption");
        String decryptedDetails = null;
        try {
            decryptedDetails = idEncryptor.decrypt(encryptedDetails);
        } catch (IOException e) {
            LOGGER.error("Cannot decrypt consumption record", e);
        }
        Consumption consumption = SerializationUtils.fromJson(decryptedDetails, Consumption.class);
        return consumption;
    }
}
