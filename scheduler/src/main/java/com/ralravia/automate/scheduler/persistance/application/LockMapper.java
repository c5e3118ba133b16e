/*
 * Maps a row to a Lock by parsing the whole object from the JSON in the data column; no other
 * column is read.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.lock.Lock;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class LockMapper implements RowMapper<Lock> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LockMapper.class);


    @Override
    public Lock map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
        return SerializationUtils.fromJson(resultSet.getString("data"), Lock.class);
    }
}
