/*
 * Holds the settings for an operation that converts a comma-separated loadfile into an NLI zip:
 * the source loadfile path, the target NLI path, the header names of the columns that supply each
 * item's document ID, family ID, path, name, native file, custodian and MD5, and whether every
 * column is also copied as metadata under a prefix. The annotations register its alias, native
 * execution mode, tags and licence module. The constructor fills defaults and marks the operation
 * as not needing a case. The conversion itself lives in the implementation subclass, which reads
 * these public fields.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
        alias = OperationAlias.CONVERT_LOADFILE_NUIX_LOGICAL_IMAGE,
        mode= ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ConvertLoadfileToNuixLogicalImageOperation extends Operation {
    @FormField
    public String loadfile = "";

    @FormField
    public String nliFile = "";

    @FormField
    public String docIdColumn;

    // An empty column name turns off the per-row missing-value check for that column in the
    // conversion loop.
    @FormField(required = false)
    public String familyIdColumn;

    @FormField(required = false)
    public String pathColumn;

    @FormField(required = false)
    public String nameColumn;

    @FormField(required = false)
    public String nativeFileColumn;

    @FormField(required = false)
    public String custodianColumn;

    @FormField(required = false)
    public String md5Column;

    // When true, each header column becomes a Text metadata field, and each row's full value list
    // is attached to its item.
    @FormField(required = false)
    public boolean loadAllFields;

    // Only enabled in the form when loadAllFields is set; with the default, header "Custodian"
    // becomes field "Original Custodian".
    @FormField(required = false, enableOn = @OnField(name = "loadAllFields"))
    public String fieldsMetadataPrefix;

    // The default column names must match the loadfile's header text exactly; family and path
    // default to empty, so those checks are skipped.
    public ConvertLoadfileToNuixLogicalImageOperation() {
        this.requiresCase = false;
        this.loadAllFields = true;
        this.fieldsMetadataPrefix = "Original ";

        this.docIdColumn = "ItemID";
        this.familyIdColumn = "";
        this.pathColumn = "";
        this.nameColumn = "ItemFileName";
        this.nativeFileColumn = "ItemFilePath";
        this.custodianColumn = "Custodian";
        this.md5Column = "MD5Hash";
    }

    @Override
    public String getOperationName() {
        return iu.getString("ConvertLoadfileToNuixLogicalImageOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias(){
        return OperationAlias.CONVERT_LOADFILE_NUIX_LOGICAL_IMAGE;
    }

    // A new empty set each call, so no workflow features are required.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.OTHER_NON_WORKER;
    }

    // Adds nothing to the prerequisites the base class reports.
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        return prerequisites;
    }
}
