/*
 * Maps an SMTP server row by parsing the whole model from its JSON smtp column, setting the id
 * from its own column, and decrypting the stored password.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.smtp.SmtpServerModel;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class SmtpServerMapper implements RowMapper<SmtpServerModel> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpServerMapper.class);

    @Override
    public SmtpServerModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        SmtpServerModel smtpServerModel = SerializationUtils.fromJson(resultSet.getString("smtp"), SmtpServerModel.class);
        smtpServerModel.setId(resultSet.getString("id"));

        // The password is decrypted only when authentication is on; otherwise it is left exactly
        // as it was stored in the JSON.
        if (smtpServerModel.getAuthentication() == Boolean.TRUE) {
            try {
                smtpServerModel.setPassword(
                        SchedulerApplication.getInstance().getEncryptor().decrypt(smtpServerModel.getPassword()));
            } catch (IOException e) {
                // On a failed decryption the password is cleared to null, so the model never
                // carries the encrypted text in place of the password.
                LOGGER.error("Cannot decrypt LDAP Authentication Service password", e);
                smtpServerModel.setPassword(null);
            }
        }

        return smtpServerModel;
    }
}
