/*
 * Pulls the execution log text out of legacy job details stored in the xml column, which holds
 * either XML or JSON. It turns each log line into a LogEventModel for the job. Any parse failure
 * is logged and yields an empty list rather than an exception.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.JsonObject;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.workflow.LogLevel;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LegacyJobExecutionLogMigrationMapper implements RowMapper<List<LogEventModel>> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegacyJobExecutionLogMigrationMapper.class);

    @Override
    public List<LogEventModel> map(final ResultSet rs, final StatementContext ctx) throws SQLException {
        final String jobId = rs.getString("id");
        String executionLog = null;

        final String xml = rs.getString("xml");
        try {
            // start distinguish json from xml format as an easy like hack
            if (xml.startsWith("<?xml")) {
                // XML
                final int startTag = xml.indexOf("<executionLog>");
                // Only the first executionLog element is read; if either tag is missing,
                // executionLog stays null and the result is empty.
                final int endTag = xml.indexOf("</executionLog>");
                if (startTag != -1 && endTag != -1) {
                    // The text starts right after the opening tag, and unescapeXml turns entities
                    // such as &amp; back into their characters.
                    executionLog = StringEscapeUtils.unescapeXml(xml.substring(startTag + "<executionLog>".length(), endTag));
                }
            } else {
                // JSON
                final JsonObject jsonJobDetails = SerializationUtils.fromJson(xml, JsonObject.class);
                // JSON without an executionLog member leaves the log null.
                if (jsonJobDetails.has("executionLog")) {
                    executionLog = jsonJobDetails.get("executionLog").getAsString();
                }
            }
        } catch (final Exception e) {
            // This catch also covers a null xml column, since startsWith then throws inside the
            // try.
            LOGGER.error("Cannot deserialize legacy job details", e);
        }

        final List<LogEventModel> executionLogs = new ArrayList<>();
        if (executionLog != null) {
            // Splits on CRLF only, so "a\r\nb" gives two events, while lines joined by a bare \n
            // stay in one event.
            final String[] lines = executionLog.split("\r\n");

            for (final String line : lines) {
                // Each event is stamped with the current UTC time at mapping, not the time the
                // line was originally logged.
                final LogEventModel executionLogEventModel = new LogEventModel(jobId, LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), line.getBytes(StandardCharsets.UTF_8));
                executionLogs.add(executionLogEventModel);
            }
        }

        return executionLogs;
    }
}
