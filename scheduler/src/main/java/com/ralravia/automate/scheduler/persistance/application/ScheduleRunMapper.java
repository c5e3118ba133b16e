/*
 * Turns a schedule run row into a Run by deserializing the JSON details column.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.schedule.Run;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ScheduleRunMapper implements RowMapper<Run> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleRunMapper.class);

    @Override
    public Run map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        Run scheduleRun = SerializationUtils.fromJson(resultSet.getString("details"), Run.class);
        // The id comes from its own column and is set after parsing, so it overrides any id found
        // in the JSON.
        scheduleRun.setId(resultSet.getString("id"));
        return scheduleRun;
    }
}
