/*
 * Annotation that binds each AuditEvent field to its own named query parameter, the write-side
 * counterpart of AuditEventMapper.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * Simple annotation to bind properties of an audit event to a query
 */
@SqlStatementCustomizingAnnotation(BindAuditEvent.AuditEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindAuditEvent {
    /**
     * Jdbi creates this factory from the annotation; the customizer it returns casts the bound
     * value to AuditEvent and ignores the method and parameter details passed in.
     */
    class AuditEventBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                AuditEvent arg = (AuditEvent) obj;
                q.bind("id", arg.getId());
                q.bind("affectedId", arg.getAffectedId());
                // The date is bound as the event's own value, and AuditEventMapper reads it back
                // with getLong.
                q.bind("date", arg.getDate());
                q.bind("performedBy", arg.getPerformedBy());
                // The type is stored as its string form, which AuditEventMapper later passes to
                // EventType.fromString; the legacy type is not bound to any parameter here.
                q.bind("eventType", arg.getEventType().toString());
                q.bind("details", arg.getDetails());
                q.bind("ipAddress", arg.getIpAddress());
            };
        }
    }
}
