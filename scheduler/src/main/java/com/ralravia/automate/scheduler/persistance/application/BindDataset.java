/*
 * Annotation that binds a Dataset as separate "id" and "matterId" parameters plus a "dataset" JSON
 * column holding the remaining fields.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.dataset.Dataset;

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
 * Simple annotation to bind properties of a dataset to a query
 */
@SqlStatementCustomizingAnnotation(BindDataset.DatasetBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindDataset {
    /**
     * Jdbi instantiates this factory from the annotation; the returned customizer casts the bound
     * value to Dataset and ignores the method and parameter details.
     */
    class DatasetBinder implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                Dataset arg = (Dataset) obj;
                q.bind("id", arg.getId());
                q.bind("matterId", arg.getMatterId());

                // Id and matter id are cleared on a clone after being bound, so the JSON does not
                // repeat them and the argument keeps both values.
                Dataset copyDataset = arg.clone();
                copyDataset.setId(null);
                copyDataset.setMatterId(null);
                q.bind("dataset", SerializationUtils.toDbJson(copyDataset));
            };
        }
    }
}
