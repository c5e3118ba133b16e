/*
 * Declares the user-set options for exporting item metadata to a delimited file: the search scope,
 * the metadata profile that picks the columns, the row order, the output path and an optional
 * path-depth limit. Class annotations register it under the metadata-export alias, tag its
 * platform and categories, and tie it to the workflow-engine licence module. They also declare the
 * last-metadata-export-file parameter that the run publishes. Defaults hold brace placeholders,
 * which the implementation subclass resolves at run time before it uses them.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;

import java.util.List;

@FormFieldRow(
	name = "maxPathDepthRow",
	children = { "maxPathDepthOn", "maxPathDepthValue" }
)
@OperationMetadata(alias = OperationAlias.METADATA_EXPORT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = { "EXPORT", "METADATA" })
})
@OperationParameter(
	label = "queryRetrieveCsvFile",
	parameter = "{last_metadata_export_file}"
)
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class MetadataExportOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

    // Mirrors the maxPathDepthOn toggle, so the depth value counts as displayable only while the
    // toggle is true.
    public boolean getDisplayMaxPathDepthValue() {
        return maxPathDepthOn;
    }

    @FormField(
        required = false
    )
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";

    @FormField(
        componentType = FieldComponentType.NUIX_PROFILE,
        allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES
    )
    public String metadataProfile = "Default";

    // Only these four orders are offered. NONE lets consumer threads write rows as they finish,
    // while any other value makes the implementation write rows in the order of the search
    // results.
    @FormField(
        allowedValues = { "NONE", "TOP_LEVEL_ITEM_DATE", "TOP_LEVEL_ITEMS_DESCENDING", "POSITION" }
    )
    public SortOrder sortOrder = SortOrder.NONE;

    @FormField
    public String exportLocation = "{case_folder}/Export/{case_name} - Metadata {date_time}.csv";

    @FormField
    @ExcludeFromPrintableOptions
    public boolean maxPathDepthOn = false;

    @FormField(
        min = 1,
        enableOn = @OnField(
            name = "maxPathDepthOn"
        )
    )
    @ExcludeFromPrintableOptions
    public int maxPathDepthValue = 3;

    @Override
    public String getOperationName() {
        // The display name comes from the localized resource bundle rather than from the alias.
        return iu.getString("MetadataExportOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.METADATA_EXPORT;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        return super.getPrerequisites(activity);
    }
}
