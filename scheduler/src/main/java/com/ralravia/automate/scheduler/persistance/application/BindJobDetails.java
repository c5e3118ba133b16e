/*
 * Binds a JobDetailsModel argument for a JDBI SQL object statement annotated with @BindJobDetails.
 * The argument is first passed through the JobDetailsModel copy constructor. Id, workflow,
 * priority, submitter, dates, name, notes, client and matter are bound from that copy as separate
 * named parameters. Session parameter values that are protected or masked are then encrypted in
 * place. Last, the whole model is serialized by SerializationUtils.toDbJson and bound under xml.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.List;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindJobDetails.JobDetailsBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindJobDetails {
    class JobDetailsBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetailsBinder.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                JobDetailsModel jobDetails = (JobDetailsModel) arg;
                // The encryption loop below sets values on the parameters reached through this new
                // model.
                jobDetails = new JobDetailsModel(jobDetails);

                q.bind("id", jobDetails.getSettings().getId());
                q.bind("libraryWorkflowId", jobDetails.getSettings().getLibraryWorkflowId());
                // Priority is stored in its toString() form; a null priority throws
                // NullPointerException.
                q.bind("priority", jobDetails.getSettings().getPriority().toString());
                q.bind("submittedBy", jobDetails.getSettings().getSubmittedBy());
                q.bind("submittedDate", jobDetails.getSettings().getSubmittedDate());
                q.bind("lastStateChangedDate", jobDetails.getSettings().getLastStateChangedDate());
                q.bind("name", jobDetails.getSettings().getName());
                q.bind("notes", jobDetails.getSettings().getNotes());
                q.bind("clientId", jobDetails.getSettings().getClientId());
                q.bind("matterId", jobDetails.getSettings().getMatterId());

                List<com.ralravia.automate.utils.models.api.job.Parameter> sessionParameters = jobDetails.getSettings().getSessionParameters();
                // A null session parameter list fails here with NullPointerException, and an empty
                // list encrypts nothing. Example: [p1 plain "a", p2 masked "b"] leaves p1 as "a"
                // and sets p2 to the encryptor's output for "b".
                for (com.ralravia.automate.utils.models.api.job.Parameter parameter : sessionParameters) {
                    // Only protected or masked parameters are encrypted; if encryption fails the
                    // binding fails and nothing is stored.
                    if(parameter.isProtected() || parameter.isMasked()){
                        try {
                            parameter.setValue(SchedulerApplication.getInstance().getEncryptor().encrypt(parameter.getValue()));
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt parameter "+ parameter.getName(), e);
                            // Rethrowing as IllegalStateException, rather than binding an empty
                            // value as the profile binders do, keeps a plain protected value from
                            // reaching the serialization below.
                            throw new IllegalStateException("Cannot encrypt parameter " + parameter.getName(), e);
                        }
                    }
                }

                // Serialization runs after the loop, so the JSON bound under xml already holds the
                // encrypted values.
                String xml = SerializationUtils.toDbJson(jobDetails);
                q.bind("xml", xml);
            };
        }
    }
}
