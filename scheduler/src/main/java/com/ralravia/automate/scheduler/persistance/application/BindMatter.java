/*
 * Binds a Matter argument to named SQL parameters, one per stored field, after first encrypting
 * the workflow parameter values whose type is masked or protected. Encryption uses the encryptor
 * held by the running SchedulerApplication instance, so that instance must be available when the
 * statement is bound. Jdbi reaches MatterBinder through the meta-annotation.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Matter;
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
import java.util.LinkedHashMap;

import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizerFactory;
import org.jdbi.v3.sqlobject.customizer.SqlStatementCustomizingAnnotation;
import org.jdbi.v3.sqlobject.customizer.SqlStatementParameterCustomizer;

/**
 * The resulting annotation, {@code @BindMatter}, binds the fields of a matter
 * to the named parameters of a SQL statement.
 */
@SqlStatementCustomizingAnnotation(BindMatter.MatterBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindMatter {
	public static class MatterBinder implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatterBinder.class);

		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			return (query, value) -> {
				Matter arg = (Matter) value;
				
				//encrypt masked or protected parameters
				LinkedHashMap<String,String> encryptedWorkflowParameters = new LinkedHashMap<String,String>();
				// A null parameter map leaves the rebuilt map empty, so workflowParameters is
				// stored as the JSON of an empty map rather than null; LinkedHashMap keeps the
				// source map's iteration order.
				if (arg.getWorkflowParameters() != null) {
					for (String parameterName : arg.getWorkflowParameters().keySet()) {
						// Only the name is given, with an empty value, so whether a value gets
						// encrypted is decided by the parameter name alone.
						StaticParameter staticParameter = new StaticParameter(parameterName, "");
						String parameterValue = arg.getWorkflowParameters().get(parameterName);
						if (staticParameter.isEffectiveTypeMaskedOrProtected()) {
							try {
								// For example, a map with one plain entry and one masked entry
								// yields the plain value unchanged and the masked value replaced
								// by its encrypted form.
								parameterValue =SchedulerApplication.getInstance().getEncryptor().encrypt(parameterValue);
							} catch (IOException e) {
								// On failure the error is logged and an empty string is stored, so
								// that parameter's value is lost rather than written in clear, and
								// the bind carries on.
								LOGGER.error("Cannot encrypt parameter " + parameterName, e);
								//store an empty value as a fallback
								parameterValue = "";
							}
						}
						encryptedWorkflowParameters.put(parameterName, parameterValue);
					}
				}
				
				//Pull relevant fields straight from matter object
				query.bind("id", arg.getId());
				query.bind("clientId", arg.getClientId());
				query.bind("name", arg.getName());
				query.bind("description", arg.getDescription());
				query.bind("enabled", arg.getEnabled());
				query.bind("defaultResourcePoolId", arg.getDefaultResourcePoolId());
				query.bind("defaultExecutionProfileId", arg.getDefaultExecutionProfileId());
				query.bind("reference", arg.getReference());
				query.bind("synchronizeJobs", arg.getSynchronizeJobs());
				query.bind("allowedParameterValues", SerializationUtils.toDbJson(arg.getAllowedParameterValues()));
				query.bind("datasetCounter", arg.getDatasetCounter());
				query.bind("requiredMetadataHeaders", SerializationUtils.toDbJson(arg.getRequiredMetadataHeaders()));
				
				query.bind("workflowParameters", SerializationUtils.toDbJson(encryptedWorkflowParameters));
			};
		}

	}
}
