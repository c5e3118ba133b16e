/*
 * Declares the settings for an operation that runs one SQL statement on a database server. The
 * defaults are Microsoft SQL Server on localhost, port 1433, encryption REQUESTED, and a query
 * that creates a database named Automate. Form annotations put the connection fields into one
 * unstyled group. They show encryption, instance and domain only for the matching Microsoft
 * platforms and mark the password as sensitive. The operation is licensed under the
 * WORKFLOW_ENGINE module and requires no extra features.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

/**
 * Only the connection fields belong to this group; sqlQuery sits outside it in its own script
 * pane.
 */
@FormFieldGroup
(
	name = "sqlServerGroup",
	styled = false,
	children =
	{
		"sqlPlatform",
		"sqlServerName",
		"port",
		"sqlEncryption",
		"instance",
		"domain",
		"username",
		"password",
		"databaseName"
	}
)
@OperationMetadata(alias = OperationAlias.SQL_COMMAND, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags
({
	@OperationTag(name = "Platform", value = "SQL"),
	@OperationTag(name = "Category", value = "EXTERNAL_COMMAND")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class SqlCommandOperation extends Operation
{
	// sqlPlatform and sqlEncryption are set here, while the string and port defaults come from
	// their field initializers.
	public SqlCommandOperation()
	{
		sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;
		requiresCase = false;
		sqlEncryption = SqlEncryption.REQUESTED;
	}

	@FormField
	public SqlPlatform sqlPlatform;

	@FormField
	public String sqlServerName = "localhost";

	// 1433 is the usual SQL Server port and stays the default whatever platform is chosen.
	@FormField
	public int port = 1433;

	// Shown only for MICROSOFT_SQL_SERVER, not for the native variant that instance and domain
	// also support.
	@FormField(visibleOn = @OnField(name = "sqlPlatform", value = "MICROSOFT_SQL_SERVER"))
	public SqlEncryption sqlEncryption;

	// The implementation evaluates instance and domain only when the platform's database type is
	// MICROSOFT_SQL.
	@FormField(required = false, visibleOn = @OnField(name = "sqlPlatform", value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}))
	public String instance = "";

	@FormField(required = false, visibleOn = @OnField(name = "sqlPlatform", value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}))
	public String domain = "";

	@FormField(required = false)
	public String username = "";

	// The implementation resolves this through evalProtectedParameter instead of evalParameters.
	@FormField(required = false)
	@SensitiveField
	public String password = "";

	@FormField(required = false)
	public String databaseName = "";

	// Edited in an SQL script pane; the default statement creates a database named Automate.
	@FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "sql")
	public String sqlQuery = "CREATE DATABASE Automate;";

	@Override
	public String getOperationName()
	{
		return iu.getString("SqlCommandOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.SQL_COMMAND;
	}

	// A fresh empty set: no extra features are needed.
	@Override
	public Set<Feature> getRequiredFeatures()
	{
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
