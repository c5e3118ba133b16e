/*
 * Builds a LegalHold from the JSON in the legalHold column, then overwrites id, client, matter,
 * state and created date with their column values. It then fills in a default survey notices
 * trigger.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class LegalHoldMapper implements RowMapper<LegalHold> {
    @Override
    public LegalHold map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {

        final LegalHold legalHold = SerializationUtils.fromJson(resultSet.getString("legalHold"), LegalHold.class);

        legalHold.setId(resultSet.getString("id"));
        legalHold.setClientId(resultSet.getString("clientId"));
        legalHold.setMatterId(resultSet.getString("matterId"));
        legalHold.setState(LegalHoldState.valueOf(resultSet.getString("state")));
        legalHold.setCreatedDate(resultSet.getLong("createdDate"));
        // Always reset to false when loaded, whatever the stored JSON says.
        legalHold.setCommandInProgress(false);

        // For backwards compatibility to support older models that dont have a survey notices trigger set
        setDefaults(legalHold);

        return legalHold;
    }

    private void setDefaults(final LegalHold legalHold) {
        // Applies only when the hold is not flagged silent (false or null) and has no trigger yet;
        // those holds get ON_HOLD.
        if (legalHold.getSilent() != Boolean.TRUE && legalHold.getSurveyNoticesTrigger() == null) {
            legalHold.setSurveyNoticesTrigger(SurveyNoticesTrigger.ON_HOLD);
        }

    }
}
