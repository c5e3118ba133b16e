/*
 * Maps an email row by parsing the message from its JSON email column, then overwriting its id,
 * initiator, server, type, state, recipient and dates from their own columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class SmtpEmailMapper implements RowMapper<SmtpEmail> {

    @Override
    public SmtpEmail map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        SmtpEmail smtpEmail = SerializationUtils.fromJson(resultSet.getString("email"), SmtpEmail.class);
        smtpEmail.setId(resultSet.getString("id"));
        smtpEmail.setInitiatorId(resultSet.getString("initiatorId"));
        smtpEmail.setSmtpServerId(resultSet.getString("smtpServerId"));
        // valueOf throws when the type or state column holds a name outside its enum.
        smtpEmail.setType(EmailType.valueOf(resultSet.getString("type")));
        smtpEmail.setState(EmailState.valueOf(resultSet.getString("state")));
        smtpEmail.setTo(resultSet.getString("to"));
        smtpEmail.setCreatedDate(resultSet.getLong("createdDate"));
        // getLong returns 0 for a SQL NULL, so 0 is treated as not yet sent and stored as null.
        // createdDate gets no such handling and stays 0 when NULL.
        long sentDate = resultSet.getLong("sentDate");
        smtpEmail.setSentDate(sentDate == 0 ? null : sentDate);
        return smtpEmail;
    }
}
