/*
 * Binds a LegalHold argument for a JDBI SQL object statement annotated with @BindLegalHold. Id,
 * client, matter, state and created date become their own named parameters. A clone with those
 * fields cleared, commandInProgress set to false and the email counter set to null is serialized
 * as JSON under legalHold.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;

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

@SqlStatementCustomizingAnnotation(BindLegalHold.LegalHoldBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLegalHold {
    class LegalHoldBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                LegalHold legalHold = (LegalHold) arg;

                q.bind("id", legalHold.getId());
                q.bind("clientId", legalHold.getClientId());
                q.bind("matterId", legalHold.getMatterId());
                // State is stored in its toString() form; a null state throws
                // NullPointerException.
                q.bind("state", legalHold.getState().toString());
                q.bind("createdDate", legalHold.getCreatedDate());
                LegalHold copyLegalHold=legalHold.clone();
                copyLegalHold.setId(null);
                copyLegalHold.setClientId(null);
                copyLegalHold.setMatterId(null);
                copyLegalHold.setState(null);
                copyLegalHold.setCreatedDate(null);
                // Neither value is bound as its own parameter, so the JSON copy always stores
                // commandInProgress as false and a null email counter, whatever the argument held.
                copyLegalHold.setCommandInProgress(false);
                copyLegalHold.setEmailCounter(null);
                q.bind("legalHold", SerializationUtils.toDbJson(copyLegalHold));

            };
        }
    }
}
