/*
 * Binds a UserServiceObject argument for JDBI: id, userServiceId and serviceType are bound as
 * scalars, plus a JSON string named object. Unlike the clone-based binders, which fields end up in
 * that JSON is decided by the object's own toDbObject method, not by setters called here.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;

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
 * Serializes User Service object for a database operation.
 *
 */
@SqlStatementCustomizingAnnotation(BindUserServiceObject.UserServiceObjectBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindUserServiceObject {
    class UserServiceObjectBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BindUserServiceObject.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
                                                                  Method method, Parameter param, int index, Type paramType) {
            // JDBI calls this with the argument value each time the annotated statement runs; any
            // other type fails the cast.
            return (q, obj) -> {
                UserServiceObject arg = (UserServiceObject) obj;
                q.bind("id", arg.getId());
                q.bind("userServiceId", arg.getUserServiceId());
                // The placeholder is named serviceType but its value comes from getObjectType, so
                // the SQL must use :serviceType.
                q.bind("serviceType", arg.getObjectType());

                // Create copy that allows us to modify it
                UserServiceObject copyObject = arg.toDbObject();

                // copyObject is in db json format already
                q.bind("object", SerializationUtils.toDbJson(copyObject));
            };
        }
    }
}
