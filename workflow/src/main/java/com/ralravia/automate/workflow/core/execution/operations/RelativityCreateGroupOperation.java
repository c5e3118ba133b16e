/*
 * Holds the settings and pre-run checks for an operation that creates groups under a client. The
 * groups come either from rows typed into a form table (name, keywords, notes) or from a
 * tab-separated file, and the radio group enables whichever input the useGroupSettingsFile flag
 * selects. getPrerequisites scans the workflow up to this operation for a connection configuration
 * and a client selection. It also reports an empty table when the table is the chosen source. The
 * subclass reads these fields at run time.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias=OperationAlias.RELATIVITY_CREATE_GROUP, mode=ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name="Platform",value="RELATIVITY"),@OperationTag(name="Category",value="PERMISSIONS")})
@FormFieldRadioButtonGroup(name="useGroupSettingsFileRadioButtonGroup",radioButton="useGroupSettingsFile",values={
		@RadioButtonValue(value="false",component="groupSettings"),
		@RadioButtonValue(value="true",component="groupSettingsFileName")
})
@OperationLicenseModule(module=ModuleType.RELATIVITY_ADVANCED)
public class RelativityCreateGroupOperation extends RelativityOperation
{
	// Chooses the group source. False, the default, means the groupSettings table is used. True
	// means the rows are loaded from groupSettingsFileName instead.
	@FormField
	public boolean useGroupSettingsFile;
	
	@FormField(enableOn=@OnField(name="useGroupSettingsFile"))
	public String groupSettingsFileName;
	
	// Gives the same value as useGroupSettingsFile, so the file name counts as applicable exactly
	// when the file source is chosen.
	public boolean getDisplayGroupSettingsFileName(){
		return useGroupSettingsFile;
	}
	
	// Each row is an Object[] in column order: name, then keywords, then notes. Only the name
	// column is required on the form, and the run code reads indexes 0, 1 and 2 of every row.
	@FormField(enableOn=@OnField(name="useGroupSettingsFile",value="false"),columnFields={
		@FormFieldColumn(label="groupName"),
		@FormFieldColumn(label="keywords",required=false),
		@FormFieldColumn(label="notes",required=false)
	})
	@ExcludeFromPrintableOptions
	public List<Object[]> groupSettings;
	
	public RelativityCreateGroupOperation() {
		super();
		// This operation does not need a case to be open.
		requiresCase = false;
		groupSettings = new ArrayList<Object[]>();
		useGroupSettingsFile = false;
		groupSettingsFileName = null;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateGroupOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityClientOperation = false;
		
		// The loop breaks once it reaches this operation, so only operations placed before it
		// (plus itself) count. For example, a connection operation placed after this one still
		// produces the missing-connection message.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			
			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			
			if(o instanceof RelativitySetClientOperation) {
				detectedSetRelativityClientOperation = true;
			}
					
			if(o == this) {
				break;
			}
		}
		
		if(!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if(!detectedSetRelativityClientOperation) {
			prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));
		}
		
		// The empty-table check applies only to the table source. With the file source, nothing
		// checks the file's contents until the operation runs.
		if(!useGroupSettingsFile && (groupSettings == null || groupSettings.size() == 0)) {
			prerequisites.add(iu.getString("RelativityCreateGroupOperation.Prerequisites.MissingGroups"));
		}

		
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No features are required, and each call returns a new empty set.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
