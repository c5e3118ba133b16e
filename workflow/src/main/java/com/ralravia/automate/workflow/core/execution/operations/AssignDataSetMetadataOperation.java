/*
 * Declares the options and registration of the Assign Data Set Metadata operation, with no
 * execution logic of its own. The annotations register it under its alias for the engine execution
 * mode, tag its platform and category, and tie it to a licence module. Its form fields hold the
 * scope query, whether to write values as custom metadata, as tags or both, and the tag prefix.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * Defines the options of the Assign Data Set Metadata operation
 */
@OperationMetadata(alias = OperationAlias.ASSIGN_DATA_SET_METADATA, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
    @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
    @OperationTag(name = "Category", value = "METADATA")
})
@OperationLicenseModule(module = ModuleType.SCHEDULER_UPLOAD)
public class AssignDataSetMetadataOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignDataSetMetadataOperation.class);

    // Optional; the default query is built around the {last_evidence_guid} placeholder, which is
    // substituted at run time.
    @FormField(required = false)
    public String scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";

    @FormField
    public boolean assignAsCustomMetadata = false;

    @FormField
    public boolean assignAsTags = true;

    // Editable only while assignAsTags is on, and left out of the printed option list.
    @FormField(enableOn=@OnField(name="assignAsTags"))
    @ExcludeFromPrintableOptions
    public String tagPrefix = "Source";

    @Override
    public String getOperationName() {
        return iu.getString("AssignDataSetMetadataOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        // Returns the same alias that the OperationMetadata annotation declares.
        return OperationAlias.ASSIGN_DATA_SET_METADATA;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity)
    {
        // Adds nothing to the parent's prerequisites and returns the parent's list as it is.
        List<String> prerequisites = super.getPrerequisites(activity);
        return prerequisites;
    }
}
