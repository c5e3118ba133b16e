/*
 * JDBI parameter annotation whose binder stores an EventInfo as id, a timestamp and its serialized
 * JSON encrypted under the session label. It follows the same pattern as the consumption and
 * utilization binders and differs only in the record type, the encryption label and how failures
 * are logged.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;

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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@SqlStatementCustomizingAnnotation(BindEventInfo.EventInfoBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindEventInfo {

    class EventInfoBinder implements SqlStatementCustomizerFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EventInfoBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            // The cast and getId run first, so a null argument or one of another type fails before
            // any binding.
            return (q, obj) -> {
                EventInfo arg = (EventInfo) obj;
                q.bind("id", arg.getId());
                // The timestamp reflects when the statement is bound, in UTC epoch milliseconds.
                q.bind("timestamp", DateTime.now(DateTimeZone.UTC).getMillis());
                IdEncryptor idEncryptor = new IdEncryptor("session");
                String encryptedDetails = null;
                try {
                    encryptedDetails = idEncryptor.encrypt(SerializationUtils.toDbJson(arg));
                } catch (IOException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot encrypt EventInfo", e);
                    }
                }
                q.bind("details", encryptedDetails);
            };
        }
    }
}
