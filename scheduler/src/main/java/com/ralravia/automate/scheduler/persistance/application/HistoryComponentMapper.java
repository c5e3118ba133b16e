/*
 * Builds a HistoryComponent from four columns: id, version, type and raw data text.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponent;
import com.ralravia.automate.utils.models.internal.logging.history.HistoryComponentType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class HistoryComponentMapper implements RowMapper<HistoryComponent> {
    @Override
    public HistoryComponent map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
        final HistoryComponent historyComponent = new HistoryComponent();
        historyComponent.setId(resultSet.getString("id"));
        historyComponent.setVersion(resultSet.getLong("version"));
        // The stored text must match an enum constant name exactly, case included; any other value
        // makes valueOf throw IllegalArgumentException and the row fails to map.
        historyComponent.setType(HistoryComponentType.valueOf(resultSet.getString("type")));
        historyComponent.setData(resultSet.getString("data"));
        return historyComponent;
    }
}
