/*
 * Declares the settings for the operation that sets up a connection. Those settings come either
 * from a stored service named by relativityServiceId (when useRelativityService is true) or from
 * hostname, credentials and tuning values entered directly. The annotated public fields feed the
 * form builder, and the getDisplay methods restate the same visibility rules in code. Nearly every
 * direct-connection field shows only when useRelativityService is false. The constructor seeds
 * defaults, including brace-wrapped parameter tokens that the implementation subclass evaluates at
 * run time. normalize() turns null strings into empty ones so that subclass can call string
 * methods on them.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
	alias = OperationAlias.CONFIGURE_RELATIVITY_CONNECTION,
	mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class ConfigureRelativityConnectionOperation extends RelativityOperation {
	
	@FormField(
			helpers = @FormFieldHelper(location = "#_configure_relativity_connection")
	)
	public boolean useRelativityService;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService")
	)
	public String relativityServiceId;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	public String hostname;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	public String serviceEndpoint;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false"),
			allowedValues = {"HTTP", "HTTPS"}
	)
	@ExcludeFromPrintableOptions
	public EndpointType endpointType;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	public String username;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	@ExcludeFromPrintableOptions
	@SensitiveField
	public String password;
	
	// Decides which of the next two fields is shown: ARTIFACT_ID shows workspaceIdentifier, NAME
	// shows workspaceName, and any other value, including null, shows neither.
	public RelativityIdentifierType workspaceIdentifierType;
	public String workspaceIdentifier;
	public String workspaceName;
	
	@ExcludeFromPrintableOptions
	public String folderPath;
	
	@ExcludeFromPrintableOptions
	public Boolean createPathIfNotExists;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false"),
			min = 1
	)
	public int importThreads;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false"),
			min = 1,
			positionLabel = @PositionLabel(right = "seconds")
	)
	@ExcludeFromPrintableOptions
	public int importThreadTimeout;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	@ExcludeFromPrintableOptions
	public int importThreadRetries;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false"),
			min = 1
	)
	public int metadataThreads;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	@ExcludeFromPrintableOptions
	public boolean patchInvalidEntries;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	@ExcludeFromPrintableOptions
	public boolean useCustomClientVersion;
	
	@FormField(
			visibleOn = {@OnField(name = "useRelativityService", value = "false"), @OnField(name = "useCustomClientVersion")}
	)
	@ExcludeFromPrintableOptions
	public String customClientVersion;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false")
	)
	public RelativityRestVersion relativityRestVersion;
	
	@FormField(
			visibleOn = @OnField(name = "useRelativityService", value = "false"),
			required = false
	)
	@ExcludeFromPrintableOptions
	public Set<String> whitelistedCertFingerprints;
	
	// The display getters restate the visibleOn rules in code, so a change to a field's visibility
	// needs the matching change in its getter.
	public boolean getDisplayHostname() { return !useRelativityService; }
	public boolean getDisplayServiceEndpoint() { return !useRelativityService; }
	public boolean getDisplayEndpointType() { return !useRelativityService; }
	public boolean getDisplayUsername() { return !useRelativityService; }
	public boolean getDisplayPassword() { return !useRelativityService; }
	public boolean getDisplayWorkspaceIdentifier() { return RelativityIdentifierType.ARTIFACT_ID.equals(workspaceIdentifierType); }
	public boolean getDisplayWorkspaceName() { return RelativityIdentifierType.NAME.equals(workspaceIdentifierType); }
	public boolean getDisplayImportThreads() { return !useRelativityService; }
	public boolean getDisplayImportThreadTimeout() { return !useRelativityService; }
	public boolean getDisplayImportThreadRetries() { return !useRelativityService; }
	public boolean getDisplayMetadataThreads() { return !useRelativityService; }
	public boolean getDisplayPatchInvalidEntries() { return !useRelativityService; }
	public boolean getDisplayUseCustomClientVersion() { return !useRelativityService; }
	public boolean getDisplayCustomClientVersion() { return !useRelativityService && useCustomClientVersion; }
	public boolean getDisplayRelativityRestVersion() { return !useRelativityService; }
	public boolean getDisplayWhitelistedCertFingerprints() { return !useRelativityService; }
	
	// Seeds defaults: requiresCase is false, and the service id, hostname, username and password
	// hold brace-wrapped parameter tokens that are resolved at run time. Import threads start at 1
	// and metadata threads at 8.
	public ConfigureRelativityConnectionOperation() {
		requiresCase = false;
		useRelativityService = false;
		relativityServiceId = "{relativity_service_id}";
		hostname = "{relativity_hostname}";
		username = "{relativity_username}";
		password = "{relativity_password}";
		serviceEndpoint = "/relativitywebapi";
		endpointType = EndpointType.HTTPS;
		importThreads = 1;
		metadataThreads = 8;
		useCustomClientVersion = false;
		customClientVersion = "";
		importThreadTimeout = 60 * 60;
		importThreadRetries = 3;
		patchInvalidEntries = true;
		relativityRestVersion = RelativityRestVersion.REST_V1;
		whitelistedCertFingerprints = new HashSet<>();
	}

	@Override
	public String getOperationName() {
		return iu.getString("ConfigureRelativityConnectionOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() { return OperationAlias.CONFIGURE_RELATIVITY_CONNECTION; }
	
	@Override
	public void normalize() {
		super.normalize();
		
		if (serviceEndpoint == null) serviceEndpoint = "";
		if (customClientVersion == null) customClientVersion = "";
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds nothing of its own and returns the parent's list unchanged.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		return prerequisites;
	}

	/**
	 * <p>Denotes the features required to run this operation.</p>
	 * @return set of required features for this operation
	 */
	@Override
	public Set<Feature> getRequiredFeatures() {
		// An empty set: the operation declares no required features.
		Set<Feature> features = new HashSet<>();
		return features;
	}
}
