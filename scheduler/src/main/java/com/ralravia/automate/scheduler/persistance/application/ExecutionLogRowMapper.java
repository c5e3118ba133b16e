/*
 * Turns one row of an execution log query into a JobExecutionLogRow, copying the level, date and
 * message columns into a JobExecutionLog and pairing it with the row's id column.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.workflow.LogLevel;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ExecutionLogRowMapper implements RowMapper<JobExecutionLogRow> {

    @Override
    public JobExecutionLogRow map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        JobExecutionLog executionLogLine = new JobExecutionLog();
        // Enum.valueOf needs the stored text to match a LogLevel constant name exactly; a null or
        // unknown value throws, and the row is not mapped.
        executionLogLine.setLevel(LogLevel.valueOf(resultSet.getString("level")));
        executionLogLine.setDate(resultSet.getLong("date"));
        byte[] messageBlob = resultSet.getBytes("message");
        if (messageBlob == null) {
            executionLogLine.setMessage("");
        } else {
            executionLogLine.setMessage(new String(messageBlob, StandardCharsets.UTF_8));
        }
        return new JobExecutionLogRow(resultSet.getLong("id"), executionLogLine);
    }
}
