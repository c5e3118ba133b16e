/*
 * Defines the Export Items operation as annotated options rather than export logic. The class
 * annotations lay out the form, with the six file-type checkboxes grouped and two rows pairing
 * checkboxes with their dependent inputs, and also declare alias, tags, query parameters and
 * licence module. The public annotated fields hold the user's choices, and the constructor fills
 * every one with a default. Two getDisplay methods mirror the checkbox that their dependent field
 * is enabled on, and the overrides return fixed identity, activity and utilization values, with
 * null for job guid and worker settings.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.export.LegalExportType;
import com.ralravia.automate.workflow.core.execution.options.exportitems.ExportPathType;
import com.ralravia.automate.workflow.core.execution.options.exportitems.NamingType;
import com.ralravia.automate.workflow.core.execution.options.legalexport.MailType;

import java.util.List;

/**
 * Export selected items to a specified folder location.
 */
@FormFieldGroup(
        name = "fileTypesGroup",
        children = {
                "exportFileTypeNative",
                "exportFileTypeText",
                "exportFileTypePdf",
                "exportFileTypeImage",
                "exportFileTypeXhtmlReport",
                "exportFileTypeThumbnail"
        }
)
@FormFieldRows({
        // Each row puts a checkbox beside the fields whose enableOn names it: exportSplit beside
        // exportSplitAt, and tagFailedItems beside failedItemTagName and untagSuccessfulItems.
        @FormFieldRow(name = "exportSplitRow", children = {
                "exportSplit",
                "exportSplitAt"
        }),
        @FormFieldRow(name = "tagFailedItemsRow", children = {
                "tagFailedItems",
                "failedItemTagName",
                "untagSuccessfulItems"
        })
})
@OperationMetadata(alias = OperationAlias.EXPORT_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@OperationParameters({
        // The failed-items query quotes the tag placeholder inside tag:, because the default
        // failed-item tag name contains spaces and pipe characters and must stay one term.
        @OperationParameter(label = "queryRetrieveExportFolder", parameter = "{last_export_folder}"),
        @OperationParameter(label = "queryRetrieveFailedItems", parameter = "tag:\"{last_failed_items_tag_name}\"")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ExportItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExportItemsOperationImplementation.class);

    @FormField(required = false)
    public String scope;

    // allowedValues limits this field to two enum constant names, and the constructor's default,
    // XHTML_SUMMARY_REPORT, is one of them.
    @FormField(allowedValues = {"XHTML_SUMMARY_REPORT", "CSV_SUMMARY_REPORT"})
    public LegalExportType legalExportType;

    @FormField
    public MailType mailType;

    @FormField
    public ExportPathType exportPathType;

    // Enabled only while exportPathType equals SINGLE_DIRECTORY, which is also the default, so
    // namingType starts enabled.
    @FormField(enableOn = @OnField(name = "exportPathType", value = "SINGLE_DIRECTORY"))
    public NamingType namingType;

    @FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES)
    public String metadataProfile;

    @FormField
    public Boolean exportFileTypeNative;

    @FormField
    public Boolean exportFileTypeText;

    @FormField
    public Boolean exportFileTypePdf;

    @FormField
    public Boolean exportFileTypeImage;

    @FormField
    public Boolean exportFileTypeXhtmlReport;

    @FormField
    public Boolean exportFileTypeThumbnail;

    @FormField
    public String exportFolder;

    @FormField
    public Boolean exportSplit;

    // exportSplit is unboxed here, so it must be non-null; the constructor sets it to true.
    public boolean getDisplayExportSplitAt() {
        return exportSplit;
    }

    // A primitive int, so it is never null; it is enabled only while exportSplit is set, shows
    // "items" to its right, and defaults to 100000.
    @FormField(enableOn = @OnField(name = "exportSplit"), positionLabel = @PositionLabel(right = "items"))
    @ExcludeFromPrintableOptions
    public int exportSplitAt;

    @FormField
    public Boolean tagFailedItems;

    // Both display getters unbox tagFailedItems, so it must be non-null; each returns the same
    // flag that enables its dependent field.
    public boolean getDisplayFailedItemTagName() {
        return tagFailedItems;
    }

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName;

    public boolean getDisplayUntagSuccessfulItems() {
        return tagFailedItems;
    }

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;

    @FormField
    public Boolean exportConsolidateSplits;

    @FormField
    public Boolean trackDescendantsOfExportedItems;

    // Marked transient, so Java serialization skips it; it is the query returned by
    // getUtilizationScopeQuery and stays apart from the user-facing scope.
    protected transient String utilizationScope;

    // Sets a default for every option so that a new operation is complete before any user edits
    // it.
    public ExportItemsOperation() {
        super();
        scope = "flag:audited";
        legalExportType = LegalExportType.XHTML_SUMMARY_REPORT;
        mailType = MailType.NATIVE;
        exportPathType = ExportPathType.SINGLE_DIRECTORY;
        namingType = NamingType.ITEM_NAME;
        exportFileTypeNative = true;
        exportFileTypeText = true;
        exportFileTypePdf = false;
        exportFileTypeImage = false;
        exportFileTypeXhtmlReport = false;
        exportFileTypeThumbnail = false;
        // The folder path is kept as literal text with brace placeholders, and this class does no
        // substitution.
        exportFolder = "{case_folder}/Export/Items {date_time}";
        exportSplit = true;
        exportSplitAt = 100000;
        exportConsolidateSplits = false;
        tagFailedItems = true;
        // The pipe-separated name, with its date_time placeholder, is stored unexpanded, like the
        // export folder.
        failedItemTagName = "Automate|Failed Items|Export Items|Item {date_time}";
        untagSuccessfulItems = true;
        metadataProfile = "Default";
        trackDescendantsOfExportedItems = false;
        utilizationScope = "flag:none";
    }

    @Override
    public String getOperationName() {
        return iu.getString("ExportItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.EXPORT_ITEMS;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Delegates to the superclass unchanged, so this operation adds no prerequisites of its
        // own.
        return super.getPrerequisites(activity);
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Returns utilizationScope, which is "flag:none" by default, rather than the user's scope
        // field.
        return this.utilizationScope;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.NATIVE_EXPORT;
    }

    @Override
    public String getProcessingJobGuid() {
        // No processing job guid is tied to this operation, so null is returned.
        return null;
    }

    @Override
    public Activity getActivity() {
        return Activity.EXPORT;
    }

    // This and getAddedWorkerCount return null, leaving worker memory and added worker count
    // unspecified by this operation.
    @Override
    public Integer getWorkerMemory() {
        return null;
    }

    @Override
    public Integer getAddedWorkerCount() {
        return null;
    }
}
