/*
 * Binds a FileLibrary argument for a JDBI SQL object statement annotated with @BindFileLibrary.
 * The id goes to its own named parameter, and the remaining library fields go as JSON under
 * library.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;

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

@SqlStatementCustomizingAnnotation(BindFileLibrary.FileLibraryBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindFileLibrary {
    class FileLibraryBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                FileLibrary library = (FileLibrary) arg;

                q.bind("id", library.getId());
                // The id and the files list are set to null on the clone, so the library JSON
                // holds neither; FileLibraryFile values are bound separately, each with its
                // library id under its own libraryId parameter.
                FileLibrary copyLibrary=library.clone();
                copyLibrary.setId(null);
                copyLibrary.setFiles(null);
                q.bind("library", SerializationUtils.toDbJson(copyLibrary));

            };
        }
    }
}
