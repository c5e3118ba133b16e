/*
 * Jdbi parameter annotation that stores a ThirdPartyService as an id parameter plus a JSON copy.
 * The customizer clones the argument and clears the id and user credential on the clone. It then
 * binds the id read from the original and serializes the clone into the service parameter.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;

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

@SqlStatementCustomizingAnnotation(BindThirdPartyService.ThirdPartyServiceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindThirdPartyService {

    static class ThirdPartyServiceBinder implements SqlStatementCustomizerFactory {

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                ThirdPartyService arg = (ThirdPartyService) obj;
                // The id and credential are cleared on the clone, not on arg, so arg.getId() below
                // still supplies the id for the separate parameter.
                ThirdPartyService copyService = arg.clone();
                copyService.setId(null);
                copyService.setUserCredential(null);

                q.bind("id", arg.getId());
                q.bind("service", SerializationUtils.toDbJson(copyService));
            };
        }

    }
}
