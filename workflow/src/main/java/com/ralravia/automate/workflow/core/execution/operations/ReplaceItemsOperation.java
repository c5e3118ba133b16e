/*
 * Declares the replace-items settings and checks them before a run. The form groups the MD5 and
 * GUID match flags and puts the tag flag and tag name on one row, referring to these fields by
 * name in the annotations. getPrerequisites returns the parent's messages plus any of three of its
 * own: a blank source folder, both match options off, or, only for interactive or unattended runs,
 * a Nuix version below 7.2.0.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * The string entries name the fields below, so renaming a field requires changing its entry here
 * too.
 */
@FormFieldGroup(
				name = "matchItemsByGroup",
				children = {
						"matchItemsByMD5",
						"matchItemsByGUID"
				},
				styled = false,
				positionLabel = @PositionLabel(left = "matchItemsBy"))

@FormFieldRow(
				name = "tagMatchedItemsRow",
				children = {
						"tagMatchedItems",
						"tagName"
				})
@OperationMetadata(alias = OperationAlias.REPLACE_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(
{
			@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
			@OperationTag(name = "Category", value = { "LOAD", "MANAGEMENT" })
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ReplaceItemsOperation extends Operation implements WorkerBasedOperation
{
	// The form enables this only when sourceFolder holds exactly the marker string given, so the
	// constructor default of true normally stands.
	@FormField(enableOn = @OnField(name = "sourceFolder", value = "__DUMMY_ALWAYS_DISABLED__"))
    public boolean matchItemsByMD5;

	@FormField(enableOn = @OnField(name = "sourceFolder", value = "__DUMMY_ALWAYS_DISABLED__"))
    public boolean matchItemsByGUID;

    @FormField
	public boolean tagMatchedItems;

    // Enabled in the form only when tagMatchedItems is set. The constructor default is "Replace
    // Items|Matched Items".
    @FormField(enableOn = @OnField(name = "tagMatchedItems"))
	public String tagName;

	@FormField
    public String sourceFolder = "";

	@FormField
	public boolean keepOriginal = false;

	public ReplaceItemsOperation()
	{
		super();
		this.matchItemsByMD5 = true;
		this.matchItemsByGUID = true;
		this.tagMatchedItems = false;
		this.tagName = "Replace Items|Matched Items";
	}
	
	@Override
	public String getOperationName()
	{
		return iu.getString("ReplaceItemsOperation.Property.Name");
	} // getOperationName()

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.REPLACE_ITEMS;
	} // getOperationAlias()
	
	// Always returns null.
	@Override
	public String getProcessingJobGuid()
	{
		return null;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);
		// sourceFolder must not be null because trim is called on it. Whitespace alone counts as
		// blank.
		if (this.sourceFolder.trim().length() == 0)
		{
			prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.SourceFolderMustBeSpecified"));
		} // if

		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)
		{
			Version requiredNuixVersion = new Version("7.2.0");
			// For example, a case version of 7.1 compares below 7.2.0, giving a negative result
			// and the update message. Design-time activities skip this check.
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied < 0)
			{
				prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.UpdateNuixToUseFeature"));
			} // if
		} // if

		// This check is reached with the constructor defaults true and true only if the settings
		// have been changed.
		if (!this.matchItemsByMD5 && !this.matchItemsByGUID)
		{
			prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
		} // if

		return prerequisites;
    } // getPrerequisites()
}
