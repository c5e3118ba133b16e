/*
 * Annotation that binds a ComputerModel as three separate columns (id, platform and user service
 * id) plus a "computer" JSON column holding everything else. Those three fields are cleared on a
 * clone before serializing, so each is stored only once.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.collection.ComputerModel;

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
 * Simple annotation to bind properties of a computer to a query
 */
@SqlStatementCustomizingAnnotation(BindComputer.ComputerBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindComputer {
    /**
     * Jdbi creates this factory from the annotation; every annotated parameter gets the same
     * customizer, which casts the value to ComputerModel.
     */
    class ComputerBinder implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                ComputerModel arg = (ComputerModel) obj;
                q.bind("id", arg.getId());
                // The platform is stored in its string form.
                q.bind("platform", arg.getPlatform().toString());
                q.bind("userServiceId", arg.getUserServiceId());

                // Clearing happens on a clone, so the argument keeps its id, platform and user
                // service id.
                ComputerModel copyComputer = arg.clone();
                copyComputer.setId(null);
                copyComputer.setPlatform(null);
                copyComputer.setUserServiceId(null);
                q.bind("computer", SerializationUtils.toDbJson(copyComputer));
            };
        }
    }
}
