/*
 * Holds the form settings for a workflow step that exports item metadata for a Relativity overlay.
 * The settings cover a scope query, a metadata profile, an optional mapping file, an export path
 * with optional splitting, and tagging of failed items. The class-level annotations arrange
 * related fields into form rows and publish two parameters, an export folder and a failed-items
 * tag query, for later steps to use. The getDisplay methods tie the visibility of dependent fields
 * to their Boolean toggles. getPrerequisites applies the same connection and workspace check as
 * the other Relativity steps.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The two rows keep the split toggle beside its item count, and the failed-item toggle beside its
 * tag name and untag option.
 */
@FormFieldRows({
    @FormFieldRow(
        name = "exportSplitRow",
        children = {"exportSplit", "exportSplitAt"}
    ),
    @FormFieldRow(
        name = "tagFailedItemsRow",
        children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"}
    )
})
@OperationMetadata(
    alias = OperationAlias.RELATIVITY_METADATA_OVERLAY,
    mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
    @OperationTag(name="Platform", value="RELATIVITY"),
    @OperationTag(name="Category", value={"LOAD", "METADATA"})
})
@OperationParameters({
    // The second parameter wraps {last_failed_items_tag_name} in quotes after "tag:", so a tag
    // name containing spaces or pipes stays one search term.
    @OperationParameter(
        label = "queryRetrieveExportFolder",
        parameter = "{last_export_folder}"
    ),
    @OperationParameter(
        label = "queryRetrieveFailedItems",
        parameter = "tag:\"{last_failed_items_tag_name}\""
    )
})
@OperationLicenseModule(
        module = ModuleType.RELATIVITY_REVIEW
)
public class RelativityMetadataOverlayOperation extends RelativityOperation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityMetadataOverlayOperation.class);
    
    
    // This field is optional and defaults to items that have a production set, as written in the
    // search syntax.
    @FormField(
        required = false
    )
    public String scope = "has-production-set:1";
      
    // The profile is chosen from a dynamically filled list of metadata profiles and defaults to
    // "Default".
    @FormField(
        componentType = FieldComponentType.NUIX_PROFILE,
        allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES
    )
    public String metadataProfile = "Default";
       
    // This field is optional, and the constructor sets it to an empty string, so it is not null
    // right after construction.
    @FormField(
        required = false
    )
    public String relativityMappingLocation;
    
    // The default path is built from brace placeholders for the case folder, case name and
    // date/time. It writes a .dat file under the case's Export folder.
    @FormField
    public String exportLocation = "{case_folder}/Export/{case_name} - Metadata Overlay {date_time}.dat";
    
    // This is a Boolean wrapper. getDisplayExportSplitAt unboxes it, so setting it to null makes
    // that getter throw NullPointerException.
    @FormField
    public Boolean exportSplit = true;    
    
    // Enabled only while exportSplit is on, with "items" shown to its right. The default split
    // size is 100000 items.
    @FormField(
        enableOn = @OnField(
            name = "exportSplit"
        ),
        positionLabel = @PositionLabel(
            right = "items"
        )
    )
    @ExcludeFromPrintableOptions
    public int exportSplitAt = 100000;
       
    @FormField
    public Boolean tagFailedItems = true;
    // Unboxes tagFailedItems, so a null value throws NullPointerException here and in
    // getDisplayUntagSuccessfulItems.
    public boolean getDisplayFailedItemTagName(){
        return tagFailedItems;
    }
    
    // This tag name is used only when tagFailedItems is on, and the field is left out of the
    // printable options.
    @FormField(
        enableOn = @OnField(
            name = "tagFailedItems"
        )
    )
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Metadata Overlay";
    public boolean getDisplayUntagSuccessfulItems(){
        return tagFailedItems;
    }
    
    // Enabled by the same toggle as the tag name. It defaults to true and is left out of the
    // printable options.
    @FormField(
        enableOn = @OnField(
            name = "tagFailedItems"
        )
    )
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems = true;
    // Ties the split-size field to the exportSplit toggle.
    public boolean getDisplayExportSplitAt(){
        return exportSplit;
    }
    
    public RelativityMetadataOverlayOperation() {
        this.relativityMappingLocation = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityMetadataOverlayOperation.Property.Name");
    }
    
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        
        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;
        
        // As in the other Relativity steps, only operations up to and including this one are
        // checked, and the scan breaks when it reaches this.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if(o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }
            if(o instanceof RelativitySetWorkspaceOperation) {
                detectedSetRelativityWorkspaceOperation = true;
            }
            if(o == this) {
                break;
            }
        }
        
        if(!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }
        
        if(!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }
        
        return prerequisites;
    }

    // Returns a new empty set, so this step asks for no workflow features.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        
        return features;
    }
}
