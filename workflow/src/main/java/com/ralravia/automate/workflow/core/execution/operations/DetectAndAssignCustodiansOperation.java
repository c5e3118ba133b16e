/*
 * Declares the settings, form layout, metadata, tags and licence module of an operation that
 * assigns custodians, along with the prerequisite and feature checks the engine queries. Each
 * folder-name depth field shares a form row with its checkbox and is enabled only when that
 * checkbox is ticked; the getDisplay methods return the same flag. interactiveAssignment is not a
 * form field. When it is true, a Nuix Workstation feature is required and unattended activities
 * report a prerequisite message.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each row places a folder-name checkbox beside its depth field, matching the enableOn links on
 * the depth fields.
 */
@FormFieldRows({
	@FormFieldRow(
			name="setCustodiansFromFolderNameRow", children={
					"setCustodiansFromFolderName","setCustodiansFromFolderNameDepth"
			}
	),
	@FormFieldRow(
			name="automaticDetectionFromFolderNameRow", children={
					"automaticDetectionFromFolderName","automaticDetectionFromFolderNameMaxDepth"
			}
	)
})
@OperationMetadata(
		alias = OperationAlias.ASSIGN_CUSTODIAN,
		mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value="NUIX_ENGINE"),
	@OperationTag(name = "Category", value="CUSTODIAN")
})
@OperationLicenseModule(
		module = ModuleType.WORKFLOW_ENGINE
)
public class DetectAndAssignCustodiansOperation extends Operation 
{
	// Not a form field; drives both getRequiredFeatures and the unattended prerequisite check.
	public boolean interactiveAssignment = false;
	
	@FormField(required=false)
	public String scope;
	
	@FormField
	public boolean setCustodiansFromFolderName;
	
	@FormField(
		enableOn=@OnField(name="setCustodiansFromFolderName")
	)
	@ExcludeFromPrintableOptions
	public int setCustodiansFromFolderNameDepth;
	
	// Mirrors the enableOn rule, so the depth is shown only when folder-name assignment is on.
	public boolean getDisplaySetCustodiansFromFolderNameDepth(){
		return setCustodiansFromFolderName;
	}
	
	@FormField
	public boolean automaticDetectionFromFolderName;
	
	@FormField(
		enableOn=@OnField(name="automaticDetectionFromFolderName")	
	)
	public int automaticDetectionFromFolderNameMaxDepth;
	
	public boolean getDisplayAutomaticDetectionFromFolderNameMaxDepth(){
		return automaticDetectionFromFolderName;
	}
	
	// PST detection is the only detection option enabled by default.
	@FormField
	public boolean automaticDetectionFromPST = true;
	
	@FormField
	public boolean setCustodiansFromDataSetMetadata;
	
	// Defaults: depth 1 for folder-name assignment and a maximum depth of 4 for folder-name
	// detection, both off until their checkbox is set.
	public DetectAndAssignCustodiansOperation(){
		automaticDetectionFromFolderName = false;
		automaticDetectionFromFolderNameMaxDepth = 4;
		setCustodiansFromFolderName = false;
		setCustodiansFromFolderNameDepth = 1;
		// By default, matches items whose guid or path-guid equals the value substituted for
		// {last_evidence_guid}.
		scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
		setCustodiansFromDataSetMetadata = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("DetectAndAssignCustodiansOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.ASSIGN_CUSTODIAN;
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) 
	{
		// Adds to the list from the superclass. The interactive-settings message is added only for
		// RUN_UNATTENDED or SUBMIT_UNATTENDED while interactiveAssignment is true.
		List<String> prerequisites = super.getPrerequisites(activity);
		if( (activity == PrerequisitesActivity.RUN_UNATTENDED
				|| activity == PrerequisitesActivity.SUBMIT_UNATTENDED)
				&& interactiveAssignment )
		{
			prerequisites.add(iu.getString("DetectAndAssignCustodiansOperation.Prerequisites.CannotUseManualInteractiveSettings"));
		}
		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() 
	{
		// The set always contains exactly one feature: NUIX_WORKSTATION for interactive
		// assignment, NUIX otherwise.
		Set<Feature> features = new HashSet<Feature>();
		
		if(interactiveAssignment){
			features.add(Feature.NUIX_WORKSTATION);
		} else {
			features.add(Feature.NUIX);
		}

		return features;
	}
}
