/*
 * Maps a Workflow argument of a Jdbi SQL-object method onto named statement parameters: key fields
 * are bound one by one, and a copy with those fields cleared is serialized into the data
 * parameter. Jdbi reaches LibraryWorkflowBinder through the meta-annotation and runs its
 * customizer with the argument when the statement is built.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;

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

/**
 * The resulting annotation, {@code @BindLibraryWorkflow}, binds the fields of a library workflow
 * to the named parameters of a SQL statement.
 */
@SqlStatementCustomizingAnnotation(BindLibraryWorkflow.LibraryWorkflowBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindLibraryWorkflow {
	public static class LibraryWorkflowBinder
			implements SqlStatementCustomizerFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryWorkflowBinder.class);

		@Override
		public SqlStatementParameterCustomizer createForParameter(Annotation annotation, Class<?> sqlObjectType,
				Method method, Parameter param, int index,
				Type paramType) {
			// A null argument passes the cast but throws NullPointerException at the first getter;
			// an argument of any other type throws ClassCastException.
			return (query, value) -> {
				Workflow arg = (Workflow) value;
				
				//binding of key fields  
				query.bind("id", arg.getId());
				query.bind("name", arg.getName());
				query.bind("description", arg.getDescription());
				query.bind("libraryId", arg.getLibraryId());
				query.bind("enabled", arg.getEnabled());
				query.bind("xml", arg.getOperationsXml());
				query.bind("allowedParameterValues", SerializationUtils.toDbJson(arg.getAllowedParameterValues()));
				
				//clone and null out fields provided by dedicated columns on library object table
				Workflow clone = arg.clone();
				//clear main workflow payload, already added as a dedicated column
				clone.setOperationsXml(null);
				// Fields bound to their own parameters are cleared on the copy so that data does
				// not hold them a second time; the caller's Workflow keeps its values, given clone
				// returns a separate object.
				clone.setDescription(null);
				clone.setLibraryId(null);
				clone.setEnabled(null);
				clone.setAllowedParameterValues(null);
				
				// Execution mode, and below it user permissions, are cleared even though no
				// parameter receives them, so this statement stores neither.
				clone.setExecutionMode(null);
				clone.setId(null);
				clone.setName(null);
				
				clone.setUserPermissions(null);
				
				query.bind("data", SerializationUtils.toDbJson(clone));
			};
		}

	}
}
