/*
 * Holds the settings and pre-run checks for creating a production set in a workspace. The set is
 * built either by copying an existing template production set or from explicit numbering and
 * branding values. The createProductionFromCopy flag switches the form between the template group
 * and the numbering and branding groups. The workspace identifier row appears only when
 * SPECIFIC_WORKSPACE is chosen. getPrerequisites looks for a connection and a workspace operation
 * placed no later than this one, then checks the data sources, the name and the fields that belong
 * to the selected mode.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSource;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionNumberingType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceIdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias=OperationAlias.RELATIVITY_CREATE_PRODUCTION_SET, mode=ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name="Platform",value="RELATIVITY"),@OperationTag(name="Category",value="EXPORT")})
@FormFieldGroups({
	// The template group has no value condition, while the numbering and branding groups below
	// show on "false". Which block the form shows therefore flips with the
	// createProductionFromCopy radio button.
	@FormFieldGroup(name="templateGroup",visibleOn=@OnField(name="createProductionFromCopy"),children={"productionTemplateRow","workspaceLocation","workspaceIdentifierRow"}),
	@FormFieldGroup(name="numberingGroup",visibleOn=@OnField(name="createProductionFromCopy",value="false"),
			children={"numberingType","numberingPrefix","numberingSuffix","numberingStartNumber","numberingDigits"}),
	@FormFieldGroup(name="brandingGroup",visibleOn=@OnField(name="createProductionFromCopy",value="false"),
			children={"brandingFont","brandingFontSize","scaleBrandingFont","wrapBrandingFont"})
})
@FormFieldRows({
	// The identifier-type drop-down sits on the same row as the identifier it qualifies.
	@FormFieldRow(name="productionTemplateRow",children={"templateProductionSetIdentifierType","templateProductionSetIdentifier"}),
	@FormFieldRow(name="workspaceIdentifierRow",children={"productionWorkspaceIdentifierType","productionTemplateWorkspaceIdentifier"},visibleOn=@OnField(name="workspaceLocation",value="SPECIFIC_WORKSPACE"))
})
@OperationLicenseModule(module=ModuleType.RELATIVITY_ADVANCED)
public class RelativityCreateProductionSetOperation extends RelativityOperation {
	
	// General Production Settings
	@FormField
	public String name;
	
	// At least one data source is required in both modes, and the list is left out of the
	// printable options.
	@FormField
	@ExcludeFromPrintableOptions
	public List<ProductionDataSource> productionDataSources;
	
	// Template vs Non-Template Settings
	@FormField(componentType=FieldComponentType.RADIO_BUTTON,allowedValues={"false","true"})
	public boolean createProductionFromCopy;
	
	// Settings Used for Copy From Template Option
	@FormField(allowedValues={"CURRENT_WORKSPACE", "SPECIFIC_WORKSPACE"})
	public WorkspaceIdentifierType workspaceLocation;
	
	// Selects how templateProductionSetIdentifier is read (artifact id, name or name-like); the
	// default is ARTIFACT_ID.
	@FormField(allowedValues={"ARTIFACT_ID","NAME","NAME_LIKE"})
	public RelativityIdentifierType templateProductionSetIdentifierType;

	// Must be non-blank when copying from a template; it starts as "" so the check flags it until
	// it is filled in.
	@FormField
	public String templateProductionSetIdentifier;
	
	// Relevant only when workspaceLocation is SPECIFIC_WORKSPACE; the default is ARTIFACT_ID.
	@FormField(allowedValues={"ARTIFACT_ID","NAME","NAME_LIKE"})
	public RelativityIdentifierType productionWorkspaceIdentifierType;

	// Must be non-blank only when copying from a template held in a specific workspace.
	@FormField
	public String productionTemplateWorkspaceIdentifier;
	
	// Settings Used for Non-Template Option
	@FormField(allowedValues={"PAGE_LEVEL","ORIGINAL_IMAGE","DOCUMENT_FIELD"})
	public ProductionNumberingType numberingType;
	
	// Must contain non-whitespace text when not copying from a template.
	@FormField
	public String numberingPrefix;
	
	// Starts as "", so it only fails the check below if something sets it to null.
	@FormField(required=false)
	public String numberingSuffix;
	
	// Defaults to 1, and numberingDigits defaults to 7.
	@FormField
	public int numberingStartNumber;

	@FormField
	public int numberingDigits;
	
	// Restricted to the listed font names; the default is Arial at size 10.
	@FormField(allowedValues={"Arial","Arial Black","Comic Sans MS","Courier New","Impact","Tahoma","Trebuchet MS","Times New Roman","Verdana"})
	public String brandingFont;
	
	@FormField
	public int brandingFontSize;
	
	@FormField
	public boolean scaleBrandingFont;
	
	@FormField
	public boolean wrapBrandingFont;
	
	// By default the operation copies from a template in the current workspace, identified by
	// artifact id. The empty name and identifiers mean getPrerequisites reports them until they
	// are filled in.
	public RelativityCreateProductionSetOperation(){
		super();
		requiresCase = false;
		
		name = "";
		createProductionFromCopy = true;
		
		productionDataSources = new ArrayList<ProductionDataSource>();
		
		templateProductionSetIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
		templateProductionSetIdentifier = "";
		
		workspaceLocation = WorkspaceIdentifierType.CURRENT_WORKSPACE;
		productionWorkspaceIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
		productionTemplateWorkspaceIdentifier = "";
		
		numberingType = ProductionNumberingType.PAGE_LEVEL;
		numberingPrefix = "";
		numberingSuffix = "";
		numberingStartNumber = 1;
		numberingDigits = 7;
		
		brandingFont = "Arial";
		brandingFontSize = 10;
		scaleBrandingFont = false;
		wrapBrandingFont = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateProductionSetOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		
		// The scan is the same as in the group operation, except that it looks for a workspace
		// operation instead of a client operation; it stops at this operation, so later ones do
		// not count.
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
		
		// The missing-workspace message is added before the missing-connection message.
		if(!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		if(!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		// A null list and an empty list are both reported as missing data sources.
		if(productionDataSources == null || productionDataSources.size() == 0) {
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.DataSource"));
		}
		
		// The value is trimmed first, so a name of only spaces counts as missing, as does null.
		if(name == null || name.trim().equals("")){
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.MissingName"));
		}
		
		// The template identifier is checked only in copy mode; in numbering mode a blank
		// identifier passes.
		if(createProductionFromCopy && (templateProductionSetIdentifier == null || templateProductionSetIdentifier.trim().equals(""))){
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.MissingTemplate"));
		}
		
		// This needs all three conditions. For example, copy mode with SPECIFIC_WORKSPACE and an
		// identifier of "  " is reported, while the same identifier with CURRENT_WORKSPACE passes.
		if(createProductionFromCopy && workspaceLocation == WorkspaceIdentifierType.SPECIFIC_WORKSPACE && (productionTemplateWorkspaceIdentifier == null || productionTemplateWorkspaceIdentifier.trim().equals(""))){
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.MissingWorkspaceIdentifier"));
		}
		
		// The prefix check applies only when not copying, and a whitespace-only prefix fails it.
		if(!createProductionFromCopy && (numberingPrefix == null || numberingPrefix.trim().equals(""))){
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.MissingPrefix"));
		}
		
		// The suffix field is declared as not required on the form, so a blank suffix is
		// accepted and only an unset suffix is reported as missing.
		if(!createProductionFromCopy && numberingSuffix == null){
			prerequisites.add(iu.getString("RelativityCreateProductionSetOperation.Prerequisites.MissingSuffix"));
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
