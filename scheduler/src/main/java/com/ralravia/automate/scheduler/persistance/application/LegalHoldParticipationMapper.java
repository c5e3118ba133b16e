/*
 * Builds a LegalHoldParticipation from the JSON in the participation column, then sets the hold
 * id, user id and role from their own columns.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class LegalHoldParticipationMapper implements RowMapper<LegalHoldParticipation> {
    @Override
    public LegalHoldParticipation map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {

        final LegalHoldParticipation legalHoldParticipation = SerializationUtils.fromJson(resultSet.getString("participation"), LegalHoldParticipation.class);
        legalHoldParticipation.setLegalHoldId(resultSet.getString("legalHoldId"));
        legalHoldParticipation.setUserId(resultSet.getString("userId"));
        // valueOf needs the role text to match a LegalHoldRole constant name exactly; any other
        // value throws IllegalArgumentException.
        legalHoldParticipation.setRole(LegalHoldRole.valueOf(resultSet.getString("role")));

        return legalHoldParticipation;
    }
}
