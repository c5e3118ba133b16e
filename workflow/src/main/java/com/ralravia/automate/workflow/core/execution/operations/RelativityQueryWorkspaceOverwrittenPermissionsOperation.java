/*
 * Holds the settings for an operation that writes overwritten permissions for workspace objects to
 * an output file. The scope of objects comes either from a table of object-type and object-name
 * rows or from a scope file, and a radio button chooses between them. The prerequisite check looks
 * for connection and set-workspace operations at or before this one, a non-blank output path and a
 * non-empty scope table. It declares no features and returns the same alias that its metadata
 * names.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The radio button enables objectsScope when useObjectsScopeFile is "false" and objectsScopeFile
 * when it is "true".
 */
@FormFieldRadioButtonGroup(
	name = "scopeObjectsRow",
	radioButton = "useObjectsScopeFile",
	values = {
		@RadioButtonValue(value="false", component="objectsScope"), 
		@RadioButtonValue(value="true", component="objectsScopeFile")
	}
	
)
@OperationMetadata(alias = OperationAlias.RELATIVITY_QUERY_WORKSPACE_OVERWRITTEN_PERMISSION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "PERMISSIONS") })
@OperationParameter(label = "queryRetrieveLastOverwrittenPermissions", parameter = "{last_overwritten_permissions_file}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityQueryWorkspaceOverwrittenPermissionsOperation extends RelativityOperation {
	@FormField
	public String permissionsOutputFile;
	
	// Rows hold an object type name and an object name. The name column is not required, so a row
	// may leave it empty.
	@FormField(
		label = "objectsScope",
		enableOn = @OnField(name = "useObjectsScopeFile", value = "false"),
		columnFields = {
			@FormFieldColumn(label = "objectTypeName"),
			@FormFieldColumn(label = "objectName", required = false)
		}
	)
	@ExcludeFromPrintableOptions
	public List<Object[]> objectsScope;

	// Controls which scope source the form enables; the constructor sets it to false, so the table
	// is used by default.
	@FormField
	public boolean useObjectsScopeFile;

	@FormField(
		enableOn = @OnField(name = "useObjectsScopeFile")
	)
	public String objectsScopeFile;

	// Display the objects scope file when it is in use
	public boolean getDisplayObjectTypesFile() {
		// This mirrors useObjectsScopeFile, so the file field shows exactly when the file option
		// is chosen.
		return useObjectsScopeFile;
	}

	public RelativityQueryWorkspaceOverwrittenPermissionsOperation() {
		requiresCase = false;

		objectsScope = new ArrayList<Object[]>();

		// The default scope lists the View and Tab types with no object name, and two Folder rows
		// named Admin and Staging.
		objectsScope.add(new String[] { "View", "" });
		objectsScope.add(new String[] { "Tab", "" });
		objectsScope.add(new String[] { "Folder", "Admin" });
		objectsScope.add(new String[] { "Folder", "Staging" });
		
		useObjectsScopeFile = false;
		objectsScopeFile = "";
		permissionsOutputFile = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityQueryWorkspaceOverwrittenPermissionsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		// Returns the same alias that is given in @OperationMetadata on this class.
		return OperationAlias.RELATIVITY_QUERY_WORKSPACE_OVERWRITTEN_PERMISSION;
	}

	/**
	 * Generates a list of pre-requisite descriptions for this operation.
	 * @return Localized prerequisite descriptions.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedSetRelativityWorkspaceOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		
		// Only operations up to and including this instance, compared by identity, are scanned.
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
		
		// Trimming makes a whitespace-only path count as missing.
		if(permissionsOutputFile == null || permissionsOutputFile.trim().equals("")){
			prerequisites.add(iu.getString("RelativityQueryWorkspaceOverwrittenPermissionsOperation.Prerequisite.MissingPermissionOutputFile"));
		}
		
		// Only the table is checked here, whichever scope source is selected, and objectsScopeFile
		// is not examined.
		if(objectsScope == null || objectsScope.size() == 0){
			prerequisites.add(iu.getString("RelativityQueryWorkspaceOverwrittenPermissionsOperation.Prerequisite.MissingObjectTypes"));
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
