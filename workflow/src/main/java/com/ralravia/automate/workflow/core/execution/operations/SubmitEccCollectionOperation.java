/*
 * Defines the form fields, defaults and pre-run checks for a step that submits an ECC collection.
 * The constructor fills every form field with a default. getPrerequisites walks the workflow's
 * operations up to and including this one, looking for an ECC connection, case and
 * collection-configuration step. It adds one message for each missing step, plus messages for a
 * blank collection name or an empty override destination.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts the override checkbox and the destination text field on one row; the destination is only
 * editable while the override is ticked.
 */
@FormFieldRow(name="destinationLocationRow", children = {"overrideDestinationLocation", "destinationLocation"})
@OperationMetadata(alias = OperationAlias.SUBMIT_ECC_COLLECTION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "ECC"),
	@OperationTag(name = "Category", value = "CONFIGURATION")
})
public class SubmitEccCollectionOperation extends EccOperation {

	@FormField
	public String collectionName;

	@FormField
	public boolean waitForCollectionToFinish;

	@FormField
	public boolean overrideDestinationLocation;

	@FormField(enableOn = @OnField(name="overrideDestinationLocation"))
	public String destinationLocation;
	
	public SubmitEccCollectionOperation() {
		// Requires case false because we can parametarize
		// different case, via ecc_case_id variable
		requiresCase = false;

		// Default Values
		collectionName = "";
		overrideDestinationLocation = false;
		destinationLocation = "";
		waitForCollectionToFinish = true;
	}

	@Override
	public String getOperationName() {
		return iu.getString("SubmitEccCollectionOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the inherited messages and only appends to them, so base checks are kept.
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigureEccConnectionOperation = false;
		boolean detectedSetEccConfigurationOperation = false;
		boolean detectedSetEccCaseOperation = false;
		
		// Operations are scanned in workflow order, and the loop breaks once it reaches this
		// instance. A setup step placed after this operation is never seen and still produces its
		// missing message; for example, [Submit, SetEccCase] reports a missing case.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){			

			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			
			if (o instanceof ConfigureEccConnectionOperation){
				detectedConfigureEccConnectionOperation = true;
			}

			if (o instanceof SetEccCaseOperation){
				detectedSetEccCaseOperation = true;
			}

			if (o instanceof SetEccCollectionConfigurationOperation){
				detectedSetEccConfigurationOperation = true;
			}

			if(o == this){
				break;
			}
		}
		
		if(detectedConfigureEccConnectionOperation == false) {
		
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));
		}

		if(detectedSetEccCaseOperation == false) {
		
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccCase"));
		}

		if(detectedSetEccConfigurationOperation == false) {
		
			prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingConfiguration"));
		} 

		// Whitespace-only names count as missing; for example, "  " trims to length 0 and adds the
		// message.
		if (collectionName == null || collectionName.trim().length() == 0) {

			prerequisites.add(iu.getString("SubmitEccCollectionOperation.Prerequisites.MissingCollectionName"));
		}

		// The destination is only checked when the override is on, so the constructor's empty
		// default passes until the checkbox is ticked.
		if (overrideDestinationLocation == true && (destinationLocation == null || destinationLocation.trim().equals(""))) {

			prerequisites.add(iu.getString("SubmitEccCollectionOperation.Prerequisites.MissingDestinationLocation"));
		}
		
		return prerequisites;
	}

	// Returns a new empty set on each call, so no features are required.
	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
