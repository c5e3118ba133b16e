/*
 * Jdbi row mapper that turns the current result row into a LogColumnMetadata by copying its string
 * columns name and type. It reads only the row the cursor already points at and never moves the
 * cursor.
 */
package com.ralravia.automate.scheduler.persistance.logging;

import com.ralravia.automate.utils.models.internal.logging.LogColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class LogColumnMetadataMapper implements RowMapper<LogColumnMetadata> {
    public LogColumnMetadataMapper(){}

    @Override
    public LogColumnMetadata map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        LogColumnMetadata logColumnMetadata = new LogColumnMetadata();
        // getString gives null for an SQL NULL, so either property can end up null.
        String name = resultSet.getString("name");
        logColumnMetadata.setName(name);

        String type = resultSet.getString("type");
        logColumnMetadata.setType(type);

        return logColumnMetadata;
    }
}
