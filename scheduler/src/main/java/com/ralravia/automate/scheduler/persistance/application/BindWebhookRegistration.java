/*
 * Binds a Webhook registration for JDBI: id is bound as a scalar, and a JSON string named data is
 * built from a clone. On that clone, id and the audit log are cleared and the signature key is
 * replaced with its encrypted form. The encryptor comes from SchedulerApplication.getInstance(),
 * so that instance must be available whenever this parameter is bound.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.webhook.Webhook;

import java.io.IOException;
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
 * Serializes a Webhook registration for a database operation.
 * 
 */
@SqlStatementCustomizingAnnotation(BindWebhookRegistration.WebhookRegistrationBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindWebhookRegistration {
    public static class WebhookRegistrationBinder implements SqlStatementCustomizerFactory {
        /**
         * Used here only to report a failure to encrypt the signature key.
         */
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                Webhook arg = (Webhook) obj;
                q.bind("id", arg.getId());

                // Create copy that allows us to modify it
                Webhook copyWebhookRegistration = arg.clone();
                copyWebhookRegistration.setId(null);
                // The audit log is cleared so it does not become part of the stored data JSON.
                copyWebhookRegistration.setAuditLog(null);

                String secret = copyWebhookRegistration.getSignatureKey();
                // Starts as the empty string, so if encryption fails the clone is stored with an
                // empty signature key.
                String encryptedSecret = "";
                // Unlike the credential handling in BindUserService, there is no null or blank
                // check first, so the key is handed to encrypt as read.
                try {
                    encryptedSecret = SchedulerApplication.getInstance().getEncryptor().encrypt(secret);
                } catch (IOException e) {
                    // Logged and not rethrown, so the statement proceeds with the empty key.
                    LOGGER.error("Cannot encrypt Webhook signature key", e);
                }
                // The clone's plain key is replaced before serialization, so data carries only the
                // encrypted form or the empty string.
                copyWebhookRegistration.setSignatureKey(encryptedSecret);

                // copyWebhookRegistration is in db json format already
                q.bind("data", SerializationUtils.toDbJson(copyWebhookRegistration));
            };
        }
    }
}
