/*
 * Parameter annotation that lets a Jdbi SQL object method take a whole UploadInfo and bind it as
 * three named parameters: the URL-safe upload id, the location identifier as datasetId, and the
 * rest of the object as a database JSON string. UploadInfoMapper reads the same three columns
 * back.
 */
package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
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

// Required for interacting with UploadInfo object in the database
@SqlStatementCustomizingAnnotation(BindUploadInfo.UploadInfoBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUploadInfo {
    class UploadInfoBinder implements SqlStatementCustomizerFactory {
        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation,
                                                                  Class<?> sqlObjectType,
                                                                  Method method,
                                                                  Parameter param,
                                                                  int index,
                                                                  Type paramType) {
            return (q, obj) -> {
                UploadInfo arg = (UploadInfo) obj;
                String id = arg.getId().getUrlSafeValue();
                q.bind("id", id);
                // The location identifier is stored under the datasetId name, the same column
                // UploadInfoMapper reads it back from.
                q.bind("datasetId", arg.getLocationIdentifier());

                // Clears fields stored in their own columns on a copy before generating the JSON object
                UploadInfo copyUploadInfo = arg.clone();
                copyUploadInfo.setId(null);
                copyUploadInfo.setLocationIdentifier(null);
                // Digests have no column of their own, so this binder does not write them to the
                // database at all. The nulls are set on the clone, not on the bound argument.
                copyUploadInfo.setDigests(null);
                q.bind("uploadInfo", SerializationUtils.toDbJson(copyUploadInfo));
            };
        }
    }
}
