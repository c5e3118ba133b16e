/*
 * Defines the form for a Nuix-engine workflow operation that runs a SQL query against a
 * configurable database server. The results can be saved to a CSV file, written as custom metadata
 * on items in scope, or both. Connection fields are grouped together, and some are shown only for
 * particular SQL platforms; each output option enables its dependent fields. getRequiredFeatures
 * derives both the feature set and the requiresCase flag from whether custom metadata is written.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.MetadataMatchHeader;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

/**
 * The first group holds every connection field plus the match header in one unstyled block. The
 * second holds the output choices, with the CSV checkbox and path sharing one row.
 */
@FormFieldGroups({
        @FormFieldGroup(
                name = "sqlServerGroup",
                styled = false,
                children = {
                        "sqlPlatform", "sqlServerName", "port", "sqlEncryption", "instance", "domain", "username",
                        "password", "databaseName", "metadataMatchHeader"
                }
        ),
        @FormFieldGroup(
                name = "outputResultsGroup",
                children = {
                        "saveToCsvRow", "resultsOutputCustomMetadata", "appendToPreviousMetadata"
                }
        )
})
@FormFieldRow(name = "saveToCsvRow", children = {"resultsOutputCsv", "resultsCsvPath"})
@OperationMetadata(
        alias = OperationAlias.QUERY_FROM_SQL,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        //PLATFORM
        @OperationTag(
                name = "Platform",
                value = {"NUIX_ENGINE", "SQL"}
        ),

        //CATEGORY
        @OperationTag(
                name = "Category",
                value = "METADATA"
        )
})
@OperationLicenseModule(
        module = ModuleType.WORKFLOW_ENGINE
)
public class QueryFromSqlOperation extends Operation {

    // Scope query limiting which items receive metadata, enabled only when custom metadata output
    // is on. The default combines the last evidence GUID parameter with audited and non-excluded
    // conditions.
    @FormField(
            enableOn = {
                    @OnField(
                            name = "resultsOutputCustomMetadata"
                    )
            }
    )
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";

    @FormField
    public SqlPlatform sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;

    @FormField
    public String sqlServerName = "localhost";

    // 1433 is the usual Microsoft SQL Server port, matching the default platform. The port does
    // not change when sqlPlatform does.
    @FormField
    public int port = 1433;

    // Shown only for MICROSOFT_SQL_SERVER, whereas instance and domain are also shown for
    // MICROSOFT_SQL_SERVER_NATIVE.
    @FormField(
            visibleOn = {
                    @OnField(
                            name = "sqlPlatform",
                            value = "MICROSOFT_SQL_SERVER"
                    )
            }
    )
    public SqlEncryption sqlEncryption = SqlEncryption.REQUESTED;

    // Instance and domain are optional and visible only for the two Microsoft platforms.
    @FormField(
            required = false,
            visibleOn = {
                    @OnField(
                            name = "sqlPlatform",
                            value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}
                    )
            }
    )
    public String instance = "";

    @FormField(
            required = false,
            visibleOn = {
                    @OnField(
                            name = "sqlPlatform",
                            value = {"MICROSOFT_SQL_SERVER", "MICROSOFT_SQL_SERVER_NATIVE"}
                    )
            }
    )
    public String domain = "";

    // Username and password are both optional; only the password is marked sensitive.
    @FormField(
            required = false
    )
    public String username = "";

    @FormField(
            required = false
    )
    @SensitiveField
    public String password = "";

    @FormField
    public String databaseName = "Automate";

    // Chooses the header used to match result rows to items. The GUID default lines up with the
    // [GUID] column selected by the default query.
    @FormField
    public MetadataMatchHeader metadataMatchHeader = MetadataMatchHeader.GUID;

    // Edited in an SQL script pane. The default selects GUID, Name, Description and File Type from
    // ItemsInfo, with embedded newlines and tabs for layout.
    @FormField(
            componentType = FieldComponentType.SCRIPT_PANE,
            scriptLanguage = "sql"
    )
    public String sqlQuery = "SELECT [GUID]\n\t,[Name]\n\t,[Description]\n\t,[File Type]\nFROM [ItemsInfo]";

    @FormField
    public boolean resultsOutputCsv = true;

    // The path may contain parameters such as {case_folder} and {date_time}, and is enabled only
    // while CSV output is on.
    @FormField(
            enableOn = {
                    @OnField(
                            name = "resultsOutputCsv"
                    )
            }
    )
    public String resultsCsvPath = "{case_folder}/Export/SQL Metadata {date_time}.csv";

    @FormField
    public boolean resultsOutputCustomMetadata = true;

    // Enabled only while custom metadata output is on.
    @FormField(
            enableOn = {
                    @OnField(
                            name = "resultsOutputCustomMetadata"
                    )
            }
    )
    public boolean appendToPreviousMetadata = false;

    @Override
    public String getOperationName() {
        return iu.getString("QueryFromSqlOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        // Returns the same alias that @OperationMetadata declares, so the two should be kept in
        // step.
        return OperationAlias.QUERY_FROM_SQL;
    }

    // Recomputed on every call. With custom metadata output, it returns a set holding NUIX and
    // sets requiresCase to true. Otherwise it returns an empty set and clears requiresCase, so
    // CSV-only output needs no feature and no case. Because the method changes state, requiresCase
    // is only current after it has been called.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();

        if (resultsOutputCustomMetadata) {
            //Writing custom metadata needs the Nuix engine and a case
            features.add(Feature.NUIX);
            requiresCase = true;
        } else
            requiresCase = false;

        return features;
    }
}
