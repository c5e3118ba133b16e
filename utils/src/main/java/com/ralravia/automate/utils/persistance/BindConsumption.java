/*
 * JDBI parameter annotation whose binder turns a Consumption argument into three named bindings:
 * id, a timestamp and an encrypted details string. The whole object is serialized to database JSON
 * and encrypted under the consumption label, and ConsumptionMapper decrypts that same column with
 * the same label when reading.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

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

@SqlStatementCustomizingAnnotation(BindConsumption.ConsumptionBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindConsumption {

    class ConsumptionBinder implements SqlStatementCustomizerFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConsumptionBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            // Runs for each statement execution with the annotated argument; a value of another
            // type fails the cast and a null one fails at getId.
            return (q, obj) -> {
                Consumption arg = (Consumption) obj;
                q.bind("id", arg.getId());
                // The timestamp is the current UTC time in epoch milliseconds at binding, not a
                // value taken from the record.
                q.bind("timestamp", DateTime.now(DateTimeZone.UTC).getMillis());
                IdEncryptor idEncryptor = new IdEncryptor("consumption");
                String encryptedDetails = null;
                try {
                    encryptedDetails = idEncryptor.encrypt(SerializationUtils.toDbJson(arg));
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt consumption record", e);
                }
                q.bind("details", encryptedDetails);
            };
        }
    }

}
