/*
 * Binds a FileLibraryFile argument for a JDBI SQL object statement annotated with
 * @BindFileLibraryFile. It splits the argument into its id, the id of its owning library, and a
 * JSON string of the remaining file data under fileData.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;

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

@SqlStatementCustomizingAnnotation(BindFileLibraryFile.FileLibraryFileBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindFileLibraryFile {
    class FileLibraryFileBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                FileLibraryFile libraryFile = (FileLibraryFile) arg;

                q.bind("id", libraryFile.getId());
                // The model's getFileLibraryId() value is bound under the shorter name libraryId,
                // which is the name the SQL must reference.
                q.bind("libraryId", libraryFile.getFileLibraryId());
                // Both ids are set to null on the clone before serialization, so fileData holds
                // only the file's other fields.
                FileLibraryFile copyFile=libraryFile.clone();
                copyFile.setId(null);
                copyFile.setFileLibraryId(null);
                q.bind("fileData", SerializationUtils.toDbJson(copyFile));

            };
        }
    }
}
