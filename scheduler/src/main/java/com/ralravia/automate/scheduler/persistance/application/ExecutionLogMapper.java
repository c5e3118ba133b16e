/*
 * Maps one execution log row to a JobExecutionLog holding its level, numeric date and message
 * text.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.JobExecutionLog;
import com.ralravia.automate.utils.workflow.LogLevel;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ExecutionLogMapper implements RowMapper<JobExecutionLog> {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionLogMapper.class);

  @Override
  public JobExecutionLog map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
    JobExecutionLog executionLogLine = new JobExecutionLog();

    String level = resultSet.getString("level");
    // valueOf needs the exact LogLevel constant name and throws for any other text or a null
    // column.
    executionLogLine.setLevel(LogLevel.valueOf(level));
    // getLong returns 0 for an SQL NULL, so a missing date becomes 0.
    long date = resultSet.getLong("date");
    executionLogLine.setDate(date);
    // The message is stored as bytes and decoded as UTF-8; a null column gives an empty message
    // instead of null.
    byte[] messageBlob = resultSet.getBytes("message");
    if (messageBlob == null) {
      executionLogLine.setMessage("");
    } else {
      executionLogLine.setMessage(new String(messageBlob, StandardCharsets.UTF_8));
    }
    return executionLogLine;
  }
}
