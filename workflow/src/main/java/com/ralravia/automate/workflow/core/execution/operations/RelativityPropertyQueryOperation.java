/*
 * Holds the settings for an operation that copies Relativity property values into workflow
 * parameters. The settings are a table of rows, each pairing a parameter name with a property
 * name. Two rows are filled in by default. Its prerequisite check looks for a
 * connection-configuration operation and a set-workspace operation at or before this one in the
 * workflow. The operation does not require a case and declares no features. The implementation
 * subclass reads parametersToProperties when it runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.RELATIVITY_PROPERTY_QUERY, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags(
		{
			@OperationTag(name="Platform",
			              value="RELATIVITY"),
			@OperationTag(name="Category",
			              value="EXPORT")
		}
	)
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityPropertyQueryOperation extends RelativityOperation
{
	// Each row is a two-element array: index 0 is the parameter name and index 1 is the property
	// name. The implementation casts both to String, so rows must hold strings in that order.
	@FormField(columnFields = {
			@FormFieldColumn(label = "parameter"),
			@FormFieldColumn(label = "relativityProperty")
		})
	@ExcludeFromPrintableOptions
	public List<Object[]> parametersToProperties;
	
	public RelativityPropertyQueryOperation() {
		requiresCase = false;
		
		// The defaults set "{rel_client}" from the Client property and "{rel_created_by}" from the
		// CreatedBy property.
		parametersToProperties = new ArrayList<Object[]>();
		parametersToProperties.add(new String[] {"{rel_client}","Client"});
		parametersToProperties.add(new String[] {"{rel_created_by}","CreatedBy"});
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("RelativityPropertyQueryOperation.Property.Name");
	}
	
	/**
	 * Generates a list of pre-requisite descriptions for this operation.
	 * @return Localized prerequisite descriptions.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the inherited prerequisites and appends a localized message for each missing
		// predecessor.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		
		// Walks the operations in workflow order and stops once it reaches this instance by
		// identity, so only operations at or before this one count. For example, [SetWorkspace,
		// this, ConfigureConnection] adds only the connection message. If this instance is not in
		// the list, every operation is scanned.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation){
				detectedConfigureRelativityConnectionOperation = true;
			}
			if(o instanceof RelativitySetWorkspaceOperation){
				detectedSetRelativityWorkspaceOperation = true;
			}
			
			if(o == this) break;
		}
		
		if(!detectedConfigureRelativityConnectionOperation){
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if(!detectedSetRelativityWorkspaceOperation){
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// A fresh empty set is returned on each call.
		Set<Feature> features = new HashSet<>();
		//NOP - no features
		return features;
	}
}
