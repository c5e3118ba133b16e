/*
 * Binds a FileInfo argument for a JDBI SQL object statement when its method parameter is annotated
 * with @BindFileInfo. The id, dataset id, root file id, directory and added date go to their own
 * named parameters. The rest of the file's data is written as one JSON string under fileInfo.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;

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

@SqlStatementCustomizingAnnotation(BindFileInfo.FileInfoBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindFileInfo {
    class FileInfoBinder implements SqlStatementCustomizerFactory {
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                // A null argument fails at the first getter with NullPointerException; any other
                // type fails the cast.
                FileInfo fileInfo = (FileInfo) arg;

                q.bind("id", fileInfo.getId());
                q.bind("datasetId", fileInfo.getDatasetId());
                q.bind("rootFileId", fileInfo.getRootFileId());
                q.bind("directory", fileInfo.getDirectory());
                q.bind("addedDate", fileInfo.getAddedDate());
                // The five fields bound above are set to null on the clone, so the fileInfo JSON
                // holds only the rest of the file's data and does not repeat them.
                FileInfo copyFileInfo=fileInfo.clone();
                copyFileInfo.setId(null);
                copyFileInfo.setDatasetId(null);
                copyFileInfo.setRootFileId(null);
                copyFileInfo.setDirectory(null);
                copyFileInfo.setAddedDate(null);
                q.bind("fileInfo", SerializationUtils.toDbJson(copyFileInfo));

            };
        }
    }
}
