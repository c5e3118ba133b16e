/*
 * Turns a schedule row into a Schedule by deserializing the JSON details column.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.schedule.Schedule;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ScheduleMapper implements RowMapper<Schedule> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleMapper.class);

    @Override
    public Schedule map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        Schedule schedule = SerializationUtils.fromJson(resultSet.getString("details"), Schedule.class);
        // The id has its own column, and setting it after parsing means it replaces any id the
        // JSON may carry.
        schedule.setId(resultSet.getString("id"));
        return schedule;
    }
}
