/*
 * Parameter annotation for Jdbi SQL objects that binds an UploadId argument into a statement
 * through the nested factory, which Jdbi instantiates from the meta-annotation and asks for one
 * customizer per annotated parameter.
 */
package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.tus.upload.UploadId;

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

// Required for interacting with UploadInfo upload ID in the database
@SqlStatementCustomizingAnnotation(BindUploadId.UploadIdBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUploadId {
    class UploadIdBinder implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation,
                                                                  Class<?> sqlObjectType,
                                                                  Method method,
                                                                  Parameter param,
                                                                  int index,
                                                                  Type paramType) {
            return (q, obj) -> {
                // The annotated parameter must be an UploadId: any other type fails here with a
                // ClassCastException, and a null argument fails on the next line.
                UploadId arg = (UploadId) obj;
                String id = arg.getUrlSafeValue();
                // The value is always bound under the fixed name "id", whatever the Java parameter
                // is called, so the SQL must use :id.
                q.bind("id", id);
            };
        }
    }
}
