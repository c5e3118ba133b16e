/*
 * Jdbi parameter annotation that stores a TriggerConfigurationEvent as four bound parameters plus
 * a JSON event document. The customizer binds id, legal hold id, trigger configuration id and
 * trigger type from the argument. It then clones the argument, clears those same four fields on
 * the clone, and serializes the clone into the event parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;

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

@SqlStatementCustomizingAnnotation(BindTriggerConfigurationEvent.TriggerConfigurationEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindTriggerConfigurationEvent {

    static class TriggerConfigurationEventBinder implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                TriggerConfigurationEvent arg = (TriggerConfigurationEvent) obj;

                q.bind("id", arg.getId());
                q.bind("legalHoldId", arg.getLegalHoldId());
                q.bind("triggerConfigurationId", arg.getTriggerConfigurationId());
                // triggerType is bound as the object getTriggerType returns, with no name() call
                // as in the SmtpEmail and resource pool binders. How it maps to SQL is therefore
                // left to Jdbi's argument handling.
                q.bind("triggerType", arg.getTriggerType());

                // The four fields are cleared on the clone, so arg, whose values were bound above,
                // is not changed by these setters.
                TriggerConfigurationEvent copyLegalHoldJobTriggerEvent = arg.clone();
                copyLegalHoldJobTriggerEvent.setId(null);
                copyLegalHoldJobTriggerEvent.setLegalHoldId(null);
                copyLegalHoldJobTriggerEvent.setTriggerConfigurationId(null);
                copyLegalHoldJobTriggerEvent.setTriggerType(null);

                q.bind("event", SerializationUtils.toDbJson(copyLegalHoldJobTriggerEvent));
            };
        }

    }
}
