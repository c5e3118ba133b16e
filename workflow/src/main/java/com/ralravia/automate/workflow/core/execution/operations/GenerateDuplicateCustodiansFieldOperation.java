/*
 * Declares the settings for an operation that marks duplicate custodians, and registers it with
 * the workflow engine. The annotations group the form fields, give the alias, execution mode, tags
 * and licence module, and publish the CSV path as {last_metadata_export_file}. The constructor
 * sets defaults for a new instance, and getPrerequisites reports when the running Nuix version
 * cannot export DocIDs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;

import java.util.List;

/**
 * Each group's children must match public field names declared below, so renaming a field needs a
 * matching change here.
 */
@FormFieldGroups({
	@FormFieldGroup(
			name = "originalFieldsGroup",
			children = {"originalFieldGuid", "originalFieldDocIds"}),
	@FormFieldGroup(
			name = "outputResultsGroup",
			children = {"resultsCsvPath"})
})
@OperationMetadata(
		alias = OperationAlias.GENERATE_DUPLICATE_CUSTODIANS_FIELD,
		mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
	@OperationTag(name = "Category", value = "DEDUPLICATION")
})
@OperationParameter(label = "queryRetrieveCsvFile", parameter = "{last_metadata_export_file}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class GenerateDuplicateCustodiansFieldOperation extends Operation {

    /***
     * Controls which duplicate items are included ([<b>ALL</b>] or [<b>ALTERNATE</b>]).
     */
    @FormField(allowedValues = {"ALL", "ALTERNATE"})
    public FieldsInclusiveness fieldsInclusiveness;

    /***
     * Specifies the separator between unique duplicate custodian values.
     */
    @FormField
    public String separator;

    /***
     * Whether to include the original item GUID in the export file.
     */
    @FormField(enableOn = @OnField(name = "resultsCsvPath", value = "__DUMMY_ALWAYS_DISABLED__"))
    public boolean originalFieldGuid;

    /***
     * Whether to include the original item DocIDs in the export file.
     */
    @FormField
    public boolean originalFieldDocIds;

    /***
     * Specifies where to create the export file on the file system.
     */
    @FormField
    public String resultsCsvPath = "{case_folder}/Export/Duplicate Custodians {date_time}.csv";

    // Defaults give ALTERNATE duplicates, a "; " separator, and a GUID column without a DocIDs
    // column, so a newly added operation exports GUIDs only until changed.
    public GenerateDuplicateCustodiansFieldOperation() {
        this.fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
        this.separator = "; ";
        this.originalFieldDocIds = false;
        this.originalFieldGuid = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.GENERATE_DUPLICATE_CUSTODIANS_FIELD;
    }

    // Builds on the base class list and may append one message, so any base prerequisites are
    // kept.
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Read nuixVersion only after this call, since the check below depends on the execution
        // context being set.
        List<String> prerequisites = super.getPrerequisites(activity);

        // DocIDs need Nuix 7.4.0 or later
        if (originalFieldDocIds && this.executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
            // Added only when DocIDs are requested and compareTo is below zero, so 7.4.0 itself
            // passes; for example, 7.2.0 with DocIDs on adds this message, and 7.2.0 with DocIDs
            // off adds nothing.
            prerequisites.add(iu.getString("GenerateDuplicateCustodiansFieldOperation.Prerequisites.PleaseUpdateNuixVersion"));
        }

        return prerequisites;
    }

}
