/*
 * Annotation that binds a ClientPool to named query parameters, following the same scheme as
 * BindClient with fewer fields. Workflow parameter values whose names resolve to a masked or
 * protected type are encrypted into a fresh map before anything is bound. The allowed values, the
 * required metadata headers and that map are each stored as JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.ClientPool;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * Simple annotation to bind properties of a processing client pool to a query
 */
@SqlStatementCustomizingAnnotation(BindClientPool.ClientPoolBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindClientPool {
    /**
     * Jdbi builds this factory from the annotation on a parameter; the customizer ignores the
     * reflection arguments and casts the bound value to ClientPool.
     */
    class ClientPoolBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolBinder.class);

        @Override
        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, obj) -> {
                ClientPool arg = (ClientPool) obj;

                // Insertion order follows iteration of the pool's own map, and a null map leaves
                // this empty.
                LinkedHashMap<String, String> encryptedWorkflowParameters = new LinkedHashMap<>();
                if (arg.getWorkflowParameters() != null) {
                    for (String parameterName : arg.getWorkflowParameters().keySet()) {
                        // The empty value is a placeholder, so whether an entry is encrypted
                        // depends only on the parameter name, never on its value.
                        StaticParameter staticParameter = new StaticParameter(parameterName, "");
                        String parameterValue = arg.getWorkflowParameters().get(parameterName);
                        if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
                            try {
                                // If encryption throws IOException, binding fails and the
                                // plaintext value is never stored.
                                parameterValue = SchedulerApplication.getInstance().getEncryptor().encrypt(parameterValue);
                            } catch(IOException e) {
                                LOGGER.error("Cannot encrypt parameter " + parameterName, e);
                                throw new UncheckedIOException("Cannot encrypt parameter " + parameterName, e);
                            }
                        }
                        // Unmasked values are copied as they are, so the stored map mixes plain
                        // and encrypted values, told apart only by parameter name.
                        encryptedWorkflowParameters.put(parameterName, parameterValue);
                    }
                }

                // Unlike BindClient, no enabled flag, default pool or profile ids, or reference
                // are bound here.
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("allowedParameterValues", SerializationUtils.toDbJson(arg.getAllowedParameterValues()));
                q.bind("requiredMetadataHeaders", SerializationUtils.toDbJson(arg.getRequiredMetadataHeaders()));
                q.bind("workflowParameters", SerializationUtils.toDbJson(encryptedWorkflowParameters));
            };
        }
    }
}
