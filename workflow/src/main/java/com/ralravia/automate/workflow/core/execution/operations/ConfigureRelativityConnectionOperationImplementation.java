/*
 * Runs the connection setup on a background thread. It resolves settings either from a stored
 * third-party service or from the operation's own fields, publishes them as built-in
 * wfn_relativity parameters, and tests the connection by asking the client for its instance id and
 * version. It then picks a client version from the folder names in a Versions directory under the
 * program files folder and publishes that too. setThirdPartyServices has to run before
 * startTriggered, because the thread reads the service map at once. stageName is written by that
 * thread and read by getPrintablePercentageComplete, and any failure on the thread is recorded as
 * an ERROR state rather than thrown to the caller.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.nuix.GenericVersion;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityClient;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigureRelativityConnectionOperationImplementation extends ConfigureRelativityConnectionOperation implements ThirdPartyServiceOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureRelativityConnectionOperation.class);
	/**
	 * Keyed by service id and filled only through setThirdPartyServices.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;
	private transient RelativityService relativityService;

	// Runtime variables
	private transient String stageName;
	/**
	 * Returned as is by getPercentageComplete.
	 */
	private transient double percentageComplete;
	@Override
	public void startTriggered() throws Exception {
		// The work runs on its own thread, so startTriggered returns at once. Success ends in
		// trackFinished; failure sets exception and executionState in the catch at the end.
		startTriggerThread = new Thread(()->{
			try {
				// Checks the supplied services before anything else. A null service map fails
				// here, and the catch at the end turns that into an ERROR state.
				ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), RelativityService.class.getSimpleName(), ParameterType.RELATIVITY_SERVICE);

				// Clears the stage text so progress output starts without a stage suffix.
				stageName = "";

				// Connect to relativity
				String username, password, hostname, serviceEndpoint,customClientVersion;
				EndpointType endpointType;
				RelativityRestVersion relativityRestVersion;
				int importThreads;
				int importThreadTimeout;
				int importThreadRetries;
				int metadataThreads;
				boolean patchInvalidEntries;
				boolean useCustomClientVersion;
				Set<String> whitelistedCertFingerprints;
				// USERNAME_PASSWORD stays in force for a direct connection; only a stored service
				// replaces it.
				ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;

				if (useRelativityService) {
					// The id may be a parameter token, such as the default
					// {relativity_service_id}. It is resolved before the lookup, and the resolved
					// value is written back to the field.
					relativityServiceId = executionContext.evalParameters(relativityServiceId, this);
					if (thirdPartyServices == null || thirdPartyServices.get(relativityServiceId) == null) {
						throw new IllegalStateException(iu.getFormattedString("UseRelativityWorkspaceOperation.Exception.MissingRelativityService", relativityServiceId));
					}

					relativityService = (RelativityService) thirdPartyServices.get(relativityServiceId);
					RelativityUserCredential userCredential = (RelativityUserCredential)relativityService.getUserCredential();
					if (userCredential == null) {
						throw new IllegalStateException(iu.getFormattedString("UseRelativityWorkspaceOperation.Exception.MissingRelativityServiceUserCredential", relativityServiceId));
					}
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.RelativityService", relativityService.getName()));
					authenticationMethod = relativityService.getAuthenticationMethod();
					username = userCredential.getUsername();
					// OIDC_AUTHORIZATION_CODE takes the token as the password; every other method
					// takes the password field.
					switch (relativityService.getAuthenticationMethod()) {
						case OIDC_AUTHORIZATION_CODE:
							// OIDC uses the token
							password = userCredential.getToken();
							break;
						default:
							password = userCredential.getPassword();
							break;
					}
					// If not defined above, grab from the alternate field
					if (password == null) {
						password = userCredential.getToken();
					}
					if (password == null) {
						password = userCredential.getPassword();
					}

					hostname = relativityService.getHostname();
					serviceEndpoint = relativityService.getServiceEndpoint();
					endpointType = relativityService.getEndpointType();
					relativityRestVersion = relativityService.getRelativityRestVersion();
					importThreads = relativityService.getImportThreads();
					importThreadTimeout = relativityService.getImportThreadTimeout();
					importThreadRetries = relativityService.getImportThreadRetries();
					metadataThreads = relativityService.getMetadataThreads();
					patchInvalidEntries = relativityService.getPatchInvalidEntries();
					useCustomClientVersion = relativityService.getUseCustomClientVersion();
					customClientVersion = relativityService.getCustomClientVersion();
					whitelistedCertFingerprints = relativityService.getWhitelistedCertFingerprints();
				} else {
					username = executionContext.evalParameters(this.username, this);
					// Only username, password and hostname go through parameter evaluation. The
					// endpoint and tuning values are taken exactly as stored.
					password = executionContext.evalProtectedParameter(this.password);
					hostname = executionContext.evalParameters(this.hostname, this);
					serviceEndpoint = this.serviceEndpoint;
					endpointType = this.endpointType;
					relativityRestVersion = this.relativityRestVersion;
					importThreads = this.importThreads;
					importThreadTimeout = this.importThreadTimeout;
					importThreadRetries = this.importThreadRetries;
					metadataThreads = this.metadataThreads;
					patchInvalidEntries = this.patchInvalidEntries;
					useCustomClientVersion = this.useCustomClientVersion;
					customClientVersion = this.customClientVersion;
					whitelistedCertFingerprints = this.whitelistedCertFingerprints;
				}

				// Either source may leave the set null. An empty set keeps the JSON output and the
				// isEmpty check in the error path working.
				if (whitelistedCertFingerprints == null) {
					whitelistedCertFingerprints = new HashSet<>();
				}

				// Strips every slash and space, then puts back one leading slash. For example,
				// "/relativity webapi/" becomes "/relativitywebapi" and an empty endpoint becomes
				// "/".
				serviceEndpoint = "/" + serviceEndpoint.replace("/", "").replace(" ", "");

				// Set built in variables
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_service_endpoint}", serviceEndpoint)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_hostname}", hostname)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_username}", username)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_password}", password)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_endpoint_type}", endpointType.toString())));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_import_threads}", String.valueOf(importThreads))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_metadata_threads}", String.valueOf(metadataThreads))));
				// The fingerprint set is published as a JSON string rather than one plain value.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_whitelisted_cert_fingerprints}", SerializationUtils.toJson(whitelistedCertFingerprints))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_import_thread_timeout}", String.valueOf(importThreadTimeout))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_import_thread_retries}", String.valueOf(importThreadRetries))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_patch_invalid_entries}", String.valueOf(patchInvalidEntries))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_rest_version}", relativityRestVersion.name())));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_authentication_method}", authenticationMethod.name())));

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.Username", username));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.RestVersion", relativityRestVersion));

				// Built with a DummyLogChannel and the resolved credentials. It serves only the
				// instance-id test and the version query below.
				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, endpointType, hostname, username, password, whitelistedCertFingerprints, new DummyLogChannel(), authenticationMethod);

				stageName = iu.getFormattedString("UseRelativityWorkspaceOperation.Stage.InitializingRestClient", relativityRestVersion);
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceLocation", endpointType.toString().toLowerCase(), hostname, serviceEndpoint));

				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingVersion");
				// test the connection by calling the API
				try {
					// Fetching the instance id is the connection test.
					// {wfn_relativity_instance_id} is published only after it succeeds.
					String instanceId = relativityRestClient.getInstanceId();
					LOGGER.info("Relativity Instance ID: " + instanceId);
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.InstanceInfo", instanceId));

					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_instance_id}", instanceId)));
				} catch (IOException e) {
					// Try and diagnose some common causes of failures here for a better error message
					if (e.getMessage().contains("SSLHandshakeException") && whitelistedCertFingerprints.isEmpty()) {
						// Retry with a dummy fingerprint and report that failure if it fails too
						RelativityClient dummyRelativityRestClient;
						try {
							dummyRelativityRestClient = RelativityClient.getInstance(relativityRestVersion, endpointType, hostname, username, password, new HashSet<>(Collections.singletonList("dummy-fingerprint")), new DummyLogChannel(), authenticationMethod);
							dummyRelativityRestClient.getInstanceId();
						} catch (IOException e2) {
							throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e2.getMessage()));
						}
					}
					throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e.getMessage()));
				}

				LOGGER.info("Getting Relativity version");
				// This service version string drives the automatic client version choice further
				// down.
				String version = relativityRestClient.getVersion();
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceVersion", version));

				// Get the available client versions from the folder names in bin\RelativityClient\Versions
				List<GenericVersion> availableClientVersions = new ArrayList<>();
				// A missing folder gives null from listFiles and an empty version list.
				File relativityClientsFolder = new File(SystemUtils.getProgramFilesDir(), String.join(File.separator, "Nuix", "Automate", "bin", "RelativityClient", "Versions"));
				// Only subdirectories count, and each directory name becomes one GenericVersion.
				File[] relativityClientVersions = relativityClientsFolder.listFiles();
				if (relativityClientVersions != null) {
					for (File relativityClientVersionFolder : relativityClientVersions) {
						if (relativityClientVersionFolder.isDirectory()) {
							LOGGER.info("Detected available client version "+relativityClientVersionFolder.getName());
							availableClientVersions.add(new GenericVersion(relativityClientVersionFolder.getName()));
						}
					}
				}
				// Sorts by GenericVersion's natural order so the loops below walk the versions
				// from first to last.
				Collections.sort(availableClientVersions);

				// Determine highest version so we can pick that one later
				String clientVersion = "Latest";
				for(GenericVersion availableClientVersion : availableClientVersions) {
					if (availableClientVersion.getVersionText().equals("Latest")) {
						continue;
					}

					clientVersion = availableClientVersion.getVersionText();
				}

				// An explicit version must equal the text of one found folder. Otherwise the run
				// stops, and the message lists the found versions, for example "10.1, 11.0, 12.3".
				if (useCustomClientVersion) {
					boolean match = false;
					for (GenericVersion availableClientVersion : availableClientVersions) {
						if (customClientVersion.equals(availableClientVersion.toString())) {
							match = true;
							break;
						}
					}

					if (!match) {
						StringBuilder availableVersions = new StringBuilder();
						for (GenericVersion availableVersion : availableClientVersions) {
							if (availableVersions.length() > 0) {
								availableVersions.append(", ");
							}
							availableVersions.append(availableVersion);
						}
						throw new IllegalArgumentException(iu.getFormattedString("UseRelativityWorkspaceOperation.Exception.InvalidRelativityClientVersion", customClientVersion, availableVersions.toString()));
					}

					clientVersion = customClientVersion;
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ExplicitClientVersion", clientVersion));
				} else {
					// Walks the sorted list: an exact text match wins, otherwise the first entry
					// greater than the service version wins, and if neither occurs the default
					// from above stays. With folders 10.1, 11.0 and 12.3, a service version of
					// 11.0 picks 11.0, 11.2 picks 12.3, and 13.0 keeps 12.3.
					GenericVersion serviceVersion = new GenericVersion(version);

					for (GenericVersion availableClientVersion : availableClientVersions) {
						if (availableClientVersion.getVersionText().equals(version)) {
							LOGGER.info("Detected version match: " + availableClientVersion);
							clientVersion = availableClientVersion.getVersionText();
							break;
						} else if (!version.equals("Latest")) {
							if (availableClientVersion.compareTo(serviceVersion) > 0) {
								// First client version newer than the service version
								LOGGER.info("Detected lowest greater version: " + availableClientVersion);
								clientVersion = availableClientVersion.getVersionText();
								break;
							}
						}
						LOGGER.info("Version " + availableClientVersion + " is older than service version");
					}

					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ClientVersion", clientVersion));
				}
				// Published after either branch, so it holds the explicit or the automatic choice.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_client_version}", clientVersion)));

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreads", importThreads));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadTimeout", importThreadTimeout));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadRetries", importThreadRetries));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.MetadataThreads", metadataThreads));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.PatchInvalidEntries", patchInvalidEntries));

				// Reached only when every step above has succeeded.
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// Catches Throwable, so errors as well as exceptions end in the ERROR state, with
				// the cause kept in exception.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		// Builds text such as "50.00% / stage" from a normalized fraction of 0.5 and a non-empty
		// stageName. A NaN fraction drops the percentage, leaving " / stage". An empty stageName
		// drops the suffix, and with both missing the result is an empty string.
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete*100.0);
		}
		
		if(stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}
		
		return result;
	}
	
	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
		// Stores the given map reference directly; the background thread reads it for verification
		// and for the id lookup.
		this.thirdPartyServices = thirdPartyServices;
	}
}
