/*
 * Maps a row to an OfflineUser by parsing the whole object from the JSON in the details column. It
 * then sets the id from the id column, so the row's key takes precedence over any id stored in the
 * JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class OfflineUserMapper implements RowMapper<OfflineUser> {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(OfflineUserMapper.class);

    @Override
    public OfflineUser map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        var scheduleRun = SerializationUtils.fromJson(resultSet.getString("details"), OfflineUser.class);
        scheduleRun.setId(resultSet.getString("id"));

        return scheduleRun;
    }
}
