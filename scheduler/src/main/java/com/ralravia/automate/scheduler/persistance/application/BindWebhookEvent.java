/*
 * Binds a WebhookEvent argument for JDBI: id and webhookId are bound as scalars, and the rest of
 * the event is serialized into a JSON string named data. The two bound fields are cleared on a
 * clone first, so data holds null for them instead of repeating them.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;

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
 * Serializes a Webhook Event for a database operation.
 * 
 */
@SqlStatementCustomizingAnnotation(BindWebhookEvent.WebhookEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindWebhookEvent {
    public static class WebhookEventBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // Invoked with the argument on each execution of the annotated method; a
            // non-WebhookEvent argument fails the cast.
            return (q, obj) -> {
                WebhookEvent arg = (WebhookEvent) obj;
                q.bind("id", arg.getId());
                q.bind("webhookId", arg.getWebhookId());

                // Create copy that allows us to modify it
                WebhookEvent copyWebhookEvent = arg.clone();
                // Both ids were read from arg, not from the clone, so clearing them here leaves
                // the already bound scalar values unchanged.
                copyWebhookEvent.setId(null);
                copyWebhookEvent.setWebhookId(null);

                q.bind("data", SerializationUtils.toDbJson(copyWebhookEvent));
            };
        }
    }
}
