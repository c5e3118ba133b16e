/*
 * Declares the form fields, defaults, published parameters and pre-run checks for an operation
 * that sends one request to a Relativity REST endpoint. The class annotations register the three
 * response parameters the implementation fills in. getPrerequisites checks that a Relativity
 * connection operation comes before this one in the workflow and that an endpoint was entered.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.RELATIVITY_CALL_GENERIC_API, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"),
		@OperationTag(name = "Category", value = "EXTERNAL_COMMAND") })
@OperationParameters({
    @OperationParameter(
            label = "queryRetrieveResponseCode",
            parameter = "{relativity_call_api_response_code}"),
    @OperationParameter(
            label = "queryRetrieveResponseHeaders",
            parameter = "{relativity_call_api_response_headers}"),
    @OperationParameter(
            label = "queryRetrieveResponseBody",
            parameter = "{relativity_call_api_response_body}")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class CallGenericRelativityApiOperation extends RelativityOperation {
	// HTTP verb of the call; it defaults to POST and controls whether the body pane is shown.
	@FormField()
	public Verb verb;
    
	// Endpoint path for the call; a null or blank value makes getPrerequisites report a missing
	// URL.
	@FormField()
	public String endpoint;
    
	// JSON request body, shown in the form only when verb is POST or PUT.
	@FormField(componentType = FieldComponentType.SCRIPT_PANE, scriptLanguage = "json", visibleOn = @OnField(name = "verb", value = {"POST", "PUT"}))
	@ExcludeFromPrintableOptions
	public String bodyRaw;

	// Mirrors the visibleOn rule of bodyRaw, true only for POST or PUT; verb must be non-null.
	public boolean getDisplayBodyRaw() {
		return verb.equals(Verb.POST) || verb.equals(Verb.PUT);
	}

	// Defaults prefill an Object Manager query on workspace -1 for the Name and Status fields of
	// ArtifactTypeID 8, with start 1 and length 100; requiresCase is cleared.
	public CallGenericRelativityApiOperation() {
		// Default values
		requiresCase = false;

		verb = Verb.POST;
		endpoint = "/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/-1/object/query";
		bodyRaw = "{\n"
		                 + "   \"Request\":{\n"
				         + "      \"ObjectType\":{\n"
		                 + "         \"ArtifactTypeID\":8\n"
		                 + "      },\n"
		                 + "      \"fields\":[\n"
		                 + "         {\n"
		                 + "            \"Name\":\"Name\"\n"
		                 + "         },\n"
		                 + "         {\n"
		                 + "            \"Name\":\"Status\"\n"
		                 + "         }\n"
		                 + "      ],\n"
		                 + "      \"condition\":\"\",\n"
		                 + "      \"sorts\":[]\n"
		                 + "   },\n"
		                 + "   \"start\":1,\n"
		                 + "   \"length\":100\n"
		                 + "}";
	}

	@Override
	public String getOperationName() {
		return iu.getString("CallGenericRelativityApiOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the parent's list and appends one message for each check that fails.
		List<String> prerequisites = super.getPrerequisites(activity);

		// Make sure the user has included a configure Relativity connection operation
		// before this one
		boolean detectedConfigureRelativityConnectionOperation = false;
		// Operations are scanned in workflow order and the loop stops at this instance, so a
		// connection operation placed after it does not count. If this instance is not in the
		// list, the whole workflow is scanned.
		for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}

			// Break out of loop if we've reached ourselves, only cares about if it is
			// detected before us
			if (o == this) {
				break;
			}
		}
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// Make sure the user has entered a URL
		if (endpoint == null || endpoint.trim().length() == 0) {
			// Null, empty and whitespace-only endpoints all produce the missing URL message.
			prerequisites.add(iu.getString("CallGenericRelativityApiOperation.Error.MissingUrl"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No features are required; a new empty set is returned on every call.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
