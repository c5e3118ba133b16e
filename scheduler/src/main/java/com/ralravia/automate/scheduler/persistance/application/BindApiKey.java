/*
 * Annotation for an SQL object parameter that binds an ApiKeyWithSecret as an "id" column plus a
 * "data" JSON column holding an encrypted secret. The binder works on a clone, clears id and
 * status there so they are not written into the JSON, encrypts the secret and serializes the
 * result. ApiKeyMapper reverses this on read.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;

import java.io.IOException;
import java.io.UncheckedIOException;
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
 * Simple annotation to bind properties of an api key to a query
 */
@SqlStatementCustomizingAnnotation(BindApiKey.ApiKeyBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindApiKey {
    /**
     * Jdbi finds this factory through the annotation above and asks it for a customizer; the
     * arguments are not used, so every annotated parameter gets the same binding.
     */
    class ApiKeyBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlStatementCustomizerFactory.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                ApiKeyWithSecret arg = (ApiKeyWithSecret) obj;
                q.bind("id", arg.getId());

                // Id and status are cleared on the clone, not on the argument, after the id has
                // already been bound from the original.
                ApiKeyWithSecret copyApiKey = arg.clone();
                copyApiKey.setId(null);
                copyApiKey.setStatus(null);

                String secret = copyApiKey.getSecret();
                String encryptedSecret = "";
                // On IOException binding fails, so neither the plain secret nor an empty one is
                // written.
                try {
                    encryptedSecret = SchedulerApplication.getInstance().getEncryptor().encrypt(secret);
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt API key secret", e);
                    throw new UncheckedIOException("Cannot encrypt API key secret", e);
                }
                copyApiKey.setSecret(encryptedSecret);

                // "data" holds everything but id and status, with the secret in encrypted form
                // only.
                q.bind("data", SerializationUtils.toDbJson(copyApiKey));
            };
        }
    }
}
