/*
 * Binds a LegalHoldParticipation argument for a JDBI SQL object statement annotated with
 * @BindLegalHoldParticipation. Legal hold id, user id and role become named parameters, and the
 * rest of the participation is written as JSON under participation.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;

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

@SqlStatementCustomizingAnnotation(BindLegalHoldParticipation.LegalHoldParticipationBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLegalHoldParticipation {
    class LegalHoldParticipationBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                LegalHoldParticipation participation = (LegalHoldParticipation) arg;

                q.bind("legalHoldId", participation.getLegalHoldId());
                q.bind("userId", participation.getUserId());
                // Role is bound in its toString() form; a null role throws NullPointerException
                // before the JSON is built.
                q.bind("role", participation.getRole().toString());

                // The three bound fields are set to null on the clone so the participation JSON
                // holds only the other fields; the setters are called on the clone, not on the
                // argument.
                LegalHoldParticipation copyParticipation=participation.clone();
                copyParticipation.setLegalHoldId(null);
                copyParticipation.setUserId(null);
                copyParticipation.setRole(null);
                q.bind("participation", SerializationUtils.toDbJson(copyParticipation));
            };
        }
    }
}
