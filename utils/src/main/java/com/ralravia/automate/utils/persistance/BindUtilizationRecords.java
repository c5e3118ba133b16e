/*
 * JDBI parameter annotation whose binder stores UtilizationRecords as three named values: the
 * record id, the current time, and the whole record serialized to database JSON and encrypted with
 * an IdEncryptor built on the utilization label. A new IdEncryptor is created on each binding.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.utilization.UtilizationRecords;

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

@SqlStatementCustomizingAnnotation(BindUtilizationRecords.UtilizationRecordsBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUtilizationRecords {

    class UtilizationRecordsBinder implements SqlStatementCustomizerFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationRecordsBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            // A null argument fails at getId and one of another type fails the cast, both before
            // any value is bound.
            return (q, obj) -> {
                UtilizationRecords arg = (UtilizationRecords) obj;
                q.bind("id", arg.getId());
                // The timestamp is taken at binding time in UTC epoch milliseconds, so it records
                // when the row was written rather than any time held in the records.
                q.bind("timestamp", DateTime.now(DateTimeZone.UTC).getMillis());
                IdEncryptor idEncryptor = new IdEncryptor("utilization");
                String encryptedDetails = null;
                try {
                    encryptedDetails = idEncryptor.encrypt(SerializationUtils.toDbJson(arg));
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt utilization record", e);
                }
                q.bind("details", encryptedDetails);
            };
        }
    }
}
