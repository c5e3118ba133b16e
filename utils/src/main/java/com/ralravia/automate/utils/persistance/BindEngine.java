/*
 * JDBI parameter annotation whose binder maps an EngineModel's fields onto named statement
 * parameters, one binding per column. Scalar fields are bound as they are, priority is stored as
 * its integer form, tags as database JSON and the execution mode as its enum constant name.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;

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

@SqlStatementCustomizingAnnotation(BindEngine.EngineBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface BindEngine {

    class EngineBinder implements SqlStatementCustomizerFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            // The argument must be an EngineModel; every call binds all ten names, so SQL using
            // this annotation can reference any of them.
            return (q, obj) -> {
                EngineModel arg = (EngineModel) obj;
                q.bind("id", arg.getId());
                q.bind("serverId", arg.getServerId());
                q.bind("name", arg.getName());
                q.bind("nuixLicenceSourceId", arg.getNuixLicenceSourceId());
                q.bind("executionProfileId", arg.getExecutionProfileId());
                q.bind("targetNuixWorkers", arg.getTargetNuixWorkers());
                q.bind("minNuixWorkers", arg.getMinNuixWorkers());
                // A missing priority is stored as MEDIUM's integer, so this binder never sends
                // null for the priority column.
                if (arg.getPriority() != null) {
                    q.bind("priority", arg.getPriority().getInt());
                } else {
                    q.bind("priority", Priority.MEDIUM.getInt());
                }
                q.bind("tags", SerializationUtils.toDbJson(arg.getTags()));
                // Stored via name(), so reading it back by constant name depends on the enum
                // constants keeping their current names.
                q.bind("supportedExecutionMode", arg.getSupportedExecutionMode().name());
            };
        }
    }
}
