/*
 * Builds an AuditEvent column by column from a row and turns the stored event type string into the
 * current type, keeping a legacy name alongside it. A parse failure is logged and leaves both type
 * fields as the new AuditEvent had them, rather than failing the row.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.internal.event.EventType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Maps audit event legacy types to newer modernized versions during deserialization
 */
public class AuditEventMapper implements RowMapper<AuditEvent> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AuditEventMapper.class);

    @Override
    public AuditEvent map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        AuditEvent auditEvent = new AuditEvent();

        auditEvent.setId(resultSet.getString("id"));
        auditEvent.setAffectedId(resultSet.getString("affectedId"));
        auditEvent.setDate(resultSet.getLong("date"));
        auditEvent.setPerformedBy(resultSet.getString("performedBy"));
        auditEvent.setDetails(resultSet.getString("details"));
        auditEvent.setIpAddress(resultSet.getString("ipAddress"));

        // Placeholder so the log message has a value if reading the column itself throws.
        String eventType = "N/A";

        try {
            eventType = resultSet.getString("eventType");
            EventType parsedEventType = EventType.fromString(eventType);

            auditEvent.setEventType(parsedEventType.getType());
            // A legacy string keeps its own text as the legacy type, while a modern one uses the
            // enum name of its type, so the legacy field is filled in both cases.
            if (parsedEventType.getKind().equals(EventType.Kind.LEGACY)) {
                auditEvent.setLegacyEventType(parsedEventType.toString());
            } else {
                auditEvent.setLegacyEventType(parsedEventType.getType().name());
            }
        } catch (Exception e) {
            LOGGER.error("Cannot parse event type " + eventType, e);
        }

        return auditEvent;
    }
}
