/*
 * Declares the settings of a workflow step that sends an HTTP request: the verb, the URL, an
 * optional certificate fingerprint, one of several authentication schemes, query parameters,
 * headers, and a body given as form data, raw text or a file. Table fields are lists of Object
 * arrays whose columns are name, value and an optional description. Form visibility comes from
 * both the visibleOn annotations and the getDisplay getters. normalize copies values from the
 * authKey/authSecret pair into the scheme-specific fields. The declared parameters name
 * placeholders for the response code, headers and body.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.callapi.AuthType;
import com.ralravia.automate.workflow.core.execution.options.callapi.BodyFormat;
import com.ralravia.automate.workflow.core.execution.options.callapi.BodyType;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.CALL_API, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
	@OperationTag(name = "Category", value = "EXTERNAL_COMMAND")
})
@OperationParameters({
	@OperationParameter(label = "queryRetrieveResponseCode", parameter = "{call_api_response_code}"),
	@OperationParameter(label = "queryRetrieveResponseHeaders", parameter = "{call_api_response_headers}"),
	@OperationParameter(label = "queryRetrieveResponseBody", parameter = "{call_api_response_body}")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_NATIVE)
public class CallApiOperation extends Operation {
	@FormField
	public Verb verb;
	
	@FormField
	public String url;

	@FormField(required = false)
	@ExcludeFromPrintableOptions
	public String certificateFingerprint;
	
	@FormField
	public AuthType authType;

	// Shown only while authType is BASIC_AUTH, as are the password and the other per-scheme fields
	// under their own types.
	@FormField(visibleOn = @OnField(name = "authType", value = "BASIC_AUTH"))
	public String basicAuthUsername;
	@FormField(visibleOn = @OnField(name = "authType", value = "BASIC_AUTH"))
	@ExcludeFromPrintableOptions
	@SensitiveField
	public String basicAuthPassword;

	@FormField(visibleOn = @OnField(name = "authType", value = "API_KEY"))
	@ExcludeFromPrintableOptions
	public String apiKeyName;
	@FormField(visibleOn = @OnField(name = "authType", value = "API_KEY"))
	@ExcludeFromPrintableOptions
	@SensitiveField
	public String apiKeyValue;

	@FormField(visibleOn = @OnField(name = "authType", value = "BEARER_TOKEN"))
	@ExcludeFromPrintableOptions
	@SensitiveField
	public String bearerToken;

	// These are not form fields; only normalize reads them, copying them into the scheme-specific
	// fields when those are empty.
	public String authKey;
	@SensitiveField
	public String authSecret;

	// Each row is an Object[] in column order name, value, description, and the description column
	// may be left empty.
	@FormField(required = false, columnFields = {
		@FormFieldColumn(label = "name"),
		@FormFieldColumn(label = "value"),
		@FormFieldColumn(label = "descriptionOptional", required = false)
	})
	@ExcludeFromPrintableOptions
	public List<Object[]> parameters;

	@FormField(required = false, columnFields = {
		@FormFieldColumn(label = "name"),
		@FormFieldColumn(label = "value"),
		@FormFieldColumn(label = "descriptionOptional", required = false)
	})
	@ExcludeFromPrintableOptions
	public List<Object[]> headers;

	@FormField
	public BodyType bodyType;

	// Form data rows use the same three-column layout as parameters and headers and are shown only
	// for FORM_DATA.
	@FormField(
		visibleOn = @OnField(name = "bodyType", value = "FORM_DATA"),
		columnFields = { 
			@FormFieldColumn(label = "name"),
			@FormFieldColumn(label = "value"),
			@FormFieldColumn(label = "descriptionOptional", required = false)
		}
	)
	@ExcludeFromPrintableOptions
	public List<Object[]> bodyFormData;

	@FormField(visibleOn = @OnField(name = "bodyType", value = "RAW"))
	@ExcludeFromPrintableOptions
	public BodyFormat bodyFormat;
	// Edited in a script pane whose language is taken from the bodyFormat field.
	@FormField(
		componentType = FieldComponentType.SCRIPT_PANE,
		scriptLanguageField = "bodyFormat",
		visibleOn = @OnField(name = "bodyType", value = "RAW")
	)
	@ExcludeFromPrintableOptions
	public String bodyRaw;

	@FormField(visibleOn = @OnField(name = "bodyType", value = "BINARY"))
	@ExcludeFromPrintableOptions
	public String bodyFilelocation;
	
	/*
	 * Getters to toggle form visibility
	 */
	
	public boolean getDisplayBasicAuthUsername() {
		// Mirrors the BASIC_AUTH visibleOn rule of the username field.
		return authType.equals(AuthType.BASIC_AUTH);
	}

	public boolean getDisplayBasicAuthPassword() {
		return false;
	}

	// authKey has no form annotation of its own, so this getter is its only visibility rule. The
	// password, secret and token getters return a constant false.
	public boolean getDisplayAuthKey() {
		return authType.equals(AuthType.API_KEY);
	}

	public boolean getDisplayAuthSecret() {
		return false;
	}

	public boolean getDisplayBearerToken() {
		return false;
	}
	
	public boolean getDisplayBodyFormData() {
		// The body getters repeat the bodyType visibleOn rules: FORM_DATA shows the rows, RAW
		// shows the format and text, and BINARY shows the file getter.
		return bodyType.equals(BodyType.FORM_DATA);
	}

	public boolean getDisplayBodyFormat() {
		return bodyType.equals(BodyType.RAW);
	}

	public boolean getDisplayBodyRaw() {
		return bodyType.equals(BodyType.RAW);
	}

	public boolean getDisplayBodyFilePath() {
		return bodyType.equals(BodyType.BINARY);
	}

	/*
	 * Constructor(s)
	 */
	public CallApiOperation() {
		// A new step posts a sample JSON body to a local address with no authentication and one
		// Accept header row.
		requiresCase = false;
		verb = Verb.POST;
		url = "https://localhost";
		authType = AuthType.NO_AUTH;
		authKey = "";
		authSecret = "";
		basicAuthUsername = "";
		basicAuthPassword = "";
		apiKeyName = "";
		apiKeyValue = "";
		bearerToken = "";
		headers = new ArrayList<Object[]>();
		// Each header row is a three-element array that matches the name, value and description
		// columns.
		headers.add(new Object[] { "Accept", "application/json", "Request the response in JSON format" });
		parameters = new ArrayList<Object[]>();
		bodyType = BodyType.RAW;
		// The sample body is JSON text, which matches the JSON bodyFormat set just below.
		bodyRaw = "{\n\t\"id\":\"1\",\n\t\"message\":\"Hello World\"\n}";
		bodyFormat = BodyFormat.JSON;
		bodyFormData = new ArrayList<Object[]>();
		certificateFingerprint = "";
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("CallApiOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Whitespace-only URLs count as missing: for example "  " trims to length 0 and is
		// reported.
		if (url == null || url.trim().length() == 0) {
			prerequisites.add(iu.getString("CallApiOperation.Error.MissingUrl"));
		}

		return prerequisites;
	}

	@Override
	public void normalize() {
		// Base normalization runs first, and then the credentials are carried over.
		super.normalize();

		// Carry legacy authKey/authSecret values over to the per-type fields when those are empty
		switch (authType) {
		// Copies only when apiKeyName is empty and authKey is not. For example, authKey "X-Key"
		// with authSecret "s" and an empty name gives apiKeyName "X-Key" and apiKeyValue "s";
		// apiKeyValue is replaced even if it already held a value.
		case API_KEY:
			if ((apiKeyName == null || apiKeyName.length() == 0) && (authKey != null && authKey.length() > 0)) {
				apiKeyName = authKey;
				apiKeyValue = authSecret;
			}
			break;
		case BASIC_AUTH:
			// The same rule applied to basic auth: an empty username takes authKey, and the
			// password takes authSecret.
			if ((basicAuthUsername == null || basicAuthUsername.length() == 0) && (authKey != null && authKey.length() > 0)) {
				basicAuthUsername = authKey;
				basicAuthPassword = authSecret;
			}
			break;
		case BEARER_TOKEN:
			// A bearer token reads only authSecret; authKey is ignored for this scheme.
			if ((bearerToken == null || bearerToken.length() == 0) && (authSecret != null && authSecret.length() > 0)) {
				bearerToken = authSecret;
			}
			break;
		// NO_AUTH and any other type leave all fields unchanged.
		default:
			break;
		}
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set is returned on each call, so the step declares no required features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
