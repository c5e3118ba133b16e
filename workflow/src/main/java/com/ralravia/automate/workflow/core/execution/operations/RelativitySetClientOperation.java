/*
 * Holds the form settings and pre-run checks for an operation that looks up a client on the remote
 * platform by an identifier, and can create the client when nothing matches. The class annotations
 * put the fields into an identifier row and a status row. They show the group of creation settings
 * only while createClientIfNotExists is on. The three declared parameters are outputs that the
 * subclass fills at run time. This class supplies defaults in its constructor and reports missing
 * setup through getPrerequisites.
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
		@FormFieldRow(name="clientIdentifierRow", children = { "clientIdentifierType", "clientIdentifier" }), 
		@FormFieldRow(name="statusIdentifierRow", children = { "enableStatus", "statusIdentifierType", "statusIdentifier" }),  
	})
@FormFieldGroup(name="clientSettingsGroup", children = {"clientNumber", "statusIdentifierRow", "keywords", "clientNotes" }, visibleOn = @OnField(name = "createClientIfNotExists"))
@OperationMetadata(alias = OperationAlias.RELATIVITY_SET_CLIENT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "CONFIGURATION") })
@OperationParameters({
	// Declares the built-in parameters this operation offers to later steps: the client name, the
	// artifact ID and a true/false created flag, stored under these tokens at run time.
	@OperationParameter(label = "queryRetrieveRelativityClientName", parameter = "{relativity_client_name}"),
	@OperationParameter(label = "queryRetrieveRelativityClientId", parameter = "{relativity_client_id}"),
	@OperationParameter(label = "queryCheckIfRelativityClient", parameter = "{relativity_client_created}")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativitySetClientOperation extends RelativityOperation {
	// Sets how clientIdentifier is matched. The form limits it to three of the enum's values, and
	// the constructor starts it at ARTIFACT_ID.
	@FormField(required = false, allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType clientIdentifierType;

	@FormField
	public String clientIdentifier;

	// Offered as a two-way radio choice. When true, it reveals the creation group and makes
	// clientNumber required in getPrerequisites.
	@FormField(componentType = FieldComponentType.RADIO_BUTTON, allowedValues = { "false", "true" })
	public Boolean createClientIfNotExists;

	@FormField
	public String clientNumber;

	@FormField
	public Boolean enableStatus;

	// Accepts NAME_REGEX where the client identifier accepts NAME_LIKE, and can only be edited
	// while enableStatus is on.
	@FormField(enableOn = @OnField(name = "enableStatus"), allowedValues = { "ARTIFACT_ID", "NAME", "NAME_REGEX" })
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType statusIdentifierType;
	
	@FormField(enableOn = @OnField(name = "enableStatus"))
	@ExcludeFromPrintableOptions
	public String statusIdentifier;

	@FormField(required = false)
	public String keywords;

	@FormField(required = false)
	public String clientNotes;

	// Boolean.TRUE.equals yields false for both false and null, so an unset enableStatus hides the
	// status fields instead of throwing.
	public boolean getDisplayStatusIdentifierType() {
		return Boolean.TRUE.equals(enableStatus);
	}
	
	public boolean getDisplayStatusIdentifier() {
		return Boolean.TRUE.equals(enableStatus);
	}

	public RelativitySetClientOperation() {
		this.requiresCase = false;

		// Defaults to a parameter token rather than literal text; the token is resolved against
		// the execution parameters when the operation runs.
		this.clientIdentifier = "{relativity_client}";
		this.clientIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
		this.createClientIfNotExists = false;

		this.clientNumber = "";
		this.keywords = "";
		this.clientNotes = "";
		
		this.enableStatus = false;
		this.statusIdentifierType = RelativityIdentifierType.NAME;
		this.statusIdentifier = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateClientOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Walks the workflow's operations from the start and stops at this instance, compared by
		// identity, so only a connection operation placed earlier counts. With [connect, set
		// client] the flag is set; with [set client, connect] the loop breaks first and the
		// missing message is added.
		boolean detectedConfigureRelativityConnectionOperation = false;
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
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

		// Because of the trim, a name of only spaces is reported as missing, the same as null or
		// empty.
		if(this.clientIdentifier == null || this.clientIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityCreateClientOperation.Prerequisites.MissingClientName"));
		}

		// The client number is only checked when creation is on, since an existing client is
		// reused without any number.
		if(createClientIfNotExists && (clientNumber == null || clientNumber.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateClientOperation.Prerequisites.MissingClientNumber"));
		}

		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation asks for no extra features.
		Set<Feature> features = new HashSet<>();
		
		return features;
	}
}
