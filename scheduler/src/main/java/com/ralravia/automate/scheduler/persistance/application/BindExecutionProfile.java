/*
 * Binds an ExecutionProfileModel argument to the named parameters of a JDBI SQL object statement
 * when the method parameter is annotated with @BindExecutionProfile. Before any binding, the
 * engine account password is encrypted through the application's encryptor. Each workflow
 * parameter whose StaticParameter type is masked or protected is encrypted the same way. Plain
 * fields are then bound directly. The workflow parameters, notification rule ids, progress and
 * timeout settings, Nuix profiles and additional files are stored as JSON strings from
 * SerializationUtils.toDbJson.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

@SqlStatementCustomizingAnnotation(BindExecutionProfile.ExecutionProfileBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindExecutionProfile {
    class ExecutionProfileBinder implements SqlStatementCustomizerFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileBinder.class);

        public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType, Method method, Parameter param, int index, Type paramType) {
            return (q, arg) -> {
                ExecutionProfileModel executionProfile = (ExecutionProfileModel) arg;
                // Starts empty so that, when encryption throws IOException, an empty engine
                // account password is bound and the statement still runs; the failure is only
                // logged.
                String encryptedPassword ="";
                try {
                    encryptedPassword = SchedulerApplication.getInstance().getEncryptor().encrypt(executionProfile.getEngineAccountPassword());
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt Execution Profile password", e);
                }
                // Encrypted values go into a new map, and getWorkflowParameters() is only read
                // here; a null map fails with NullPointerException. Example: {a=x, b=y} with only
                // b masked is stored as {a=x, b=<ciphertext of y>}.
                Map<String,String> encryptedWorkflowParameters=new HashMap<>();
                for (String parameterName : executionProfile.getWorkflowParameters().keySet()) {
                    // The StaticParameter is built from the name and a fixed empty value, so
                    // whether a value gets encrypted depends only on the parameter name.
                    StaticParameter staticParameter=new StaticParameter(parameterName, "");
                    String parameterValue=executionProfile.getWorkflowParameters().get(parameterName);
                    if(staticParameter.isEffectiveTypeMaskedOrProtected()){
                        try {
                            // If encryption fails an empty value is put into the map below
                            // rather than the plain one.
                            parameterValue=SchedulerApplication.getInstance().getEncryptor().encrypt(parameterValue);
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt parameter "+ parameterName, e);
                            parameterValue="";
                        }
                    }
                    // Values that are neither masked nor protected are stored exactly as given,
                    // null included.
                    encryptedWorkflowParameters.put(parameterName, parameterValue);
                }

                q.bind("id", executionProfile.getId());
                q.bind("name", executionProfile.getName());
                q.bind("description", executionProfile.getDescription());
                // Binds the value prepared above, not the plain password held by the model.
                q.bind("engineAccountPassword",encryptedPassword);
                q.bind("engineAccountUsername", executionProfile.getEngineAccountUsername());
                q.bind("engineCommandLineParameters", executionProfile.getEngineCommandLineParameters());
                // Bound as a JSON string of the map built in the loop, so masked or protected
                // values reach the database already encrypted.
                q.bind("workflowParameters", SerializationUtils.toDbJson(encryptedWorkflowParameters));
                q.bind("engineLogFolder", executionProfile.getEngineLogFolder());
                // Only the ids of the notification rules are serialized, not the rules themselves.
                q.bind("notificationRules", SerializationUtils.toDbJson(executionProfile.getNotificationRuleIds()));
                q.bind("nuixEngineFolder", executionProfile.getNuixEngineFolder());
                q.bind("javaFolder", executionProfile.getJavaFolder());
                q.bind("jobProgressSettings", SerializationUtils.toDbJson(executionProfile.getJobProgressSettings()));
                q.bind("jobTimeoutSettings", SerializationUtils.toDbJson(executionProfile.getJobTimeoutSettings()));
                q.bind("nuixProfiles", SerializationUtils.toDbJson(executionProfile.getNuixProfiles()));
                q.bind("additionalFiles", SerializationUtils.toDbJson(executionProfile.getAdditionalFiles()));
                q.bind("reference", executionProfile.getReference());
                q.bind("referenceVersion", executionProfile.getReferenceVersion());
                q.bind("schedulerUrl", executionProfile.getSchedulerUrl());
                q.bind("workerTempFolder", executionProfile.getWorkerTempFolder());
            };
        }
    }
}
