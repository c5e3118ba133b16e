package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.server.Server;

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
 * JDBI binds a Server parameter that carries this annotation through ServerBinder; the
 * fingerprints and tags are stored as JSON columns, which ServerMapper reads back.
 */
@SqlStatementCustomizingAnnotation(BindServer.ServerBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindServer {

    // A server has no secret fields, so nothing is encrypted and every value is bound as the model
    // holds it.
    class ServerBinder implements SqlStatementCustomizerFactory {

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            // A null server throws a NullPointerException at the first getter.
            return (q, obj) -> {
                Server arg = (Server) obj;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("url", arg.getUrl());
                // The fingerprint list and the tags go to toDbJson as they are, so a null list
                // reaches that method unchanged.
                q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getWhitelistedCertFingerprints()));
                q.bind("tags", SerializationUtils.toDbJson(arg.getTags()));
            };
        }
    }
}
