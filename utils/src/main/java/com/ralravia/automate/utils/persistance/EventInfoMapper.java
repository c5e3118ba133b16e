/*
 * Reads the encrypted details column of an event row, decrypts it with an IdEncryptor built on the
 * name "session", and parses the resulting JSON into an EventInfo.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class EventInfoMapper implements RowMapper<EventInfo> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EventInfoMapper.class);

    @Override
    public EventInfo map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String encryptedDetails = resultSet.getString("details");

        // A new IdEncryptor is built for every mapped row.
        IdEncryptor idEncryptor = new IdEncryptor("session");

        String decryptedDetails = null;

        // If decryption throws IOException, decryptedDetails stays null and the failure is written
        // to the debug log only. Parsing then goes ahead with null.
        try {
            decryptedDetails = idEncryptor.decrypt(encryptedDetails);
        } catch (IOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot decrypt EventInfo", e);
            }
        }

        EventInfo eventInfo = SerializationUtils.fromJson(decryptedDetails, EventInfo.class);

        return eventInfo;
    }
}
