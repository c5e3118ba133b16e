/*
 * Describes the settings of an operation that exports item metadata to a SQL database. Each public
 * field is a form input with a default value, and its annotations set whether it is required, how
 * its choices are filled and when it is shown. The class-level annotations group the connection
 * fields, register the alias and mode, add tags and name the licence module. The methods return
 * the localised name and the alias, and take prerequisites unchanged from the superclass.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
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

import java.util.List;

/**
 * Operation which exports metadata to a SQL database.
 */
@FormFieldGroup(name = "sqlServerGroup", styled = false, children = {"metadataProfile", "sqlPlatform", "sqlServerName", "port", "sqlEncryption", "instance", "domain", "username", "password", "databaseName", "tableName"})
@OperationMetadata(alias = OperationAlias.METADATA_TO_SQL, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        // Several values under one tag name are given as an array; a single value needs no braces.
        @OperationTag(name = "Platform", value = {"NUIX_ENGINE", "SQL"}),
        @OperationTag(name = "Category", value = "METADATA")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class MetadataToSqlOperation extends Operation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataToSqlOperation.class);


    // Optional; the default ANDs three clauses, one of which holds a brace-enclosed placeholder.
    @FormField(required = false)
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";

    // The choices come from the metadata profiles listed at runtime rather than from a fixed list.
    @FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES)
    public String metadataProfile = "Default";

    @FormField()
    public SqlPlatform sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;

    @FormField()
    public String sqlServerName = "localhost";

    // 1433 suits the default SQL Server platform; nothing here changes it when another platform is
    // picked.
    @FormField()
    public int port = 1433;

    // Shown only for MICROSOFT_SQL_SERVER, not for the native variant.
    @FormField(visibleOn = @OnField(name = "sqlPlatform", value = "MICROSOFT_SQL_SERVER"))
    public SqlEncryption sqlEncryption = SqlEncryption.REQUESTED;

    // Shown for both SQL Server variants; an empty string means none was entered.
    @FormField( required = false, visibleOn = @OnField(name = "sqlPlatform", value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}))
    public String instance = "";

    @FormField( required = false, visibleOn = @OnField(name = "sqlPlatform", value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}))
    public String domain = "";

    @FormField( required = false)
    public String username = "";

    // The sensitive mark sets the password apart from the other string inputs.
    @FormField( required = false)
    @SensitiveField
    public String password = "";

    @FormField()
    public String databaseName = "Automate";

    @FormField()
    public String tableName = "ItemsInfo";

    @FormField()
    public boolean createTableIfNotExists = true;

    @Override
    public String getOperationName() {
        // Reads the display name from the localised strings by key, so the key must exist there.
        return iu.getString("MetadataToSqlOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        // Must match the alias in the class-level metadata annotation.
        return OperationAlias.METADATA_TO_SQL;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Adds no prerequisites of its own.
        return super.getPrerequisites(activity);
    }
}
