/*
 * Holds the form settings and pre-run checks for an operation that finds a matter on the remote
 * platform by identifier and can create it when none matches. It mirrors the set-client operation
 * field for field. The annotations show the creation settings only while createMatterIfNotExists
 * is on, and declare the matter name, ID and created flag as outputs. getPrerequisites scans
 * earlier workflow steps for a connection operation and, when creation is on, for a client
 * operation too.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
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

@FormFieldRows({ 
		@FormFieldRow(name="matterIdentifierRow", children = { "matterIdentifierType", "matterIdentifier" }), 
		@FormFieldRow(name="statusIdentifierRow", children = { "enableStatus", "statusIdentifierType", "statusIdentifier" }),  
	})
@FormFieldGroup(name="matterSettingsGroup", children = {"matterNumber", "statusIdentifierRow", "keywords", "matterNotes" }, visibleOn = @OnField(name = "createMatterIfNotExists"))
@OperationMetadata(alias = OperationAlias.RELATIVITY_SET_MATTER, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "CONFIGURATION") })
@OperationParameters({
	@OperationParameter(label = "queryRetrieveRelativityMatterName", parameter = "{relativity_matter_name}"),
	@OperationParameter(label = "queryRetrieveRelativityMatterId", parameter = "{relativity_matter_id}"), 
	@OperationParameter(label = "queryCheckIfRelativityMatter", parameter = "{relativity_matter_created}")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativitySetMatterOperation extends RelativityOperation {

	// Sets how matterIdentifier is matched. The form limits it to three values, and the
	// constructor starts it at ARTIFACT_ID.
	@FormField(required = false, allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType matterIdentifierType;

	@FormField
	public String matterIdentifier;

	// Two-way radio choice that reveals the matter settings group. When true, it adds the number
	// and client checks in getPrerequisites.
	@FormField(componentType = FieldComponentType.RADIO_BUTTON, allowedValues = { "false", "true" })
	public Boolean createMatterIfNotExists;

	@FormField
	public String matterNumber;

	@FormField
	public Boolean enableStatus;

	// Offers NAME_REGEX instead of NAME_LIKE, and can only be edited while enableStatus is on.
	@FormField(enableOn = @OnField(name = "enableStatus"), allowedValues = { "ARTIFACT_ID", "NAME", "NAME_REGEX" })
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType statusIdentifierType;
	
	@FormField(enableOn = @OnField(name = "enableStatus"))
	@ExcludeFromPrintableOptions
	public String statusIdentifier;

	@FormField(required = false)
	public String keywords;

	@FormField(required = false)
	public String matterNotes;

	// An unset (null) enableStatus counts as off and hides the status fields rather than throwing.
	public boolean getDisplayStatusIdentifierType() {
		return Boolean.TRUE.equals(enableStatus);
	}
	
	public boolean getDisplayStatusIdentifier() {
		return Boolean.TRUE.equals(enableStatus);
	}

	public RelativitySetMatterOperation() {
		this.requiresCase = false;

		// Defaults to a parameter token rather than a literal matter name.
		this.matterIdentifier = "{relativity_matter}";
		this.matterIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
		this.matterNumber = "";
		this.createMatterIfNotExists = false;
		this.keywords = "";
		this.matterNotes = "";
		
		this.enableStatus = false;
		this.statusIdentifierType = RelativityIdentifierType.NAME;
		this.statusIdentifier = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateMatterOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedRelativityCreateClientOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		// One pass over the operations before and including this one sets both flags; the identity
		// break keeps later operations from counting. For [connect, set client, set matter] both
		// flags are set, while [set matter, set client] leaves the client flag false.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			// instanceof also matches subclasses, so a RelativitySetClientOperationImplementation
			// in the list counts as a client operation.
			if(o instanceof RelativitySetClientOperation) {
				detectedRelativityCreateClientOperation = true;
			}
			// If we have reached this operation in the list of operations, we
			// will stop to keep it only into the related context
			if(o == this) {
				break;
			}
		}

		if(!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// A missing client step only matters when a new matter will be created; looking up an
		// existing matter adds no such message.
		if(createMatterIfNotExists && !detectedRelativityCreateClientOperation) {
			prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));
		}

		// A value that is blank after trimming counts as missing, the same as null.
		if(matterIdentifier == null || matterIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityCreateMatterOperation.Prerequisites.MissingMatterName"));
		}

		// The matter number is only required when creation is on.
		if(createMatterIfNotExists && (matterNumber == null || matterNumber.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateMatterOperation.Prerequisites.MissingMatterNumber"));
		}

		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a fresh empty set, so no extra features are needed.
		Set<Feature> features = new HashSet<>();
		
		return features;
	}
}
