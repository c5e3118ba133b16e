/*
 * JDBI parameter annotation whose binder stores a NetworkConfiguration as its id plus its JSON
 * form in a config column. The JSON is made from a clone with the id cleared, so the id is kept
 * only in its own column.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.general.SerializationUtils;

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

@SqlStatementCustomizingAnnotation(BindNetworkConfiguration.NetworkConfigurationBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindNetworkConfiguration {

    class NetworkConfigurationBinder implements SqlStatementCustomizerFactory {

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                NetworkConfiguration arg = (NetworkConfiguration) obj;
                // setId is called on the clone, not on the argument, and the id binding below
                // reads from the original argument.
                NetworkConfiguration copyConfig = arg.clone();
                copyConfig.setId(null);
                q.bind("id", arg.getId());
                q.bind("config", SerializationUtils.toDbJson(copyConfig));
            };
        }
    }
}
