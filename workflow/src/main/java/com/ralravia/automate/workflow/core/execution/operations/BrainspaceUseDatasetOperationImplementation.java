/*
 * Runs the dataset-selection step on a background thread. It resolves the connection settings,
 * checks connectivity by reading the server version, then looks up the target dataset and, if that
 * dataset is missing and cloning is enabled, clones it from a source dataset. Connection values
 * are published as built-in parameters and results as custom parameters. The thread writes
 * stageName and percentageComplete, which the progress getters read. Any failure is caught at the
 * top of the thread, logged and stored in exception with the state set to ERROR; only a run with
 * no failure reaches trackFinished.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceDatasetDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceGroupDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceObject;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceRestClient;

import java.io.IOException;

public class BrainspaceUseDatasetOperationImplementation extends BrainspaceUseDatasetOperation
{
	/**
	 * The logger is keyed to the parent class, not to this implementation class.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceUseDatasetOperation.class);

	/**
	 * Transient progress state: it is written by the worker thread, read by the progress getters,
	 * and left out of the serialized settings.
	 */
	private transient String stageName;
	private transient double percentageComplete;
	
	@Override
	public void startTriggered() throws Exception {
		// All work runs on this thread, and startTriggered returns as soon as the thread has
		// started.
		startTriggerThread = new Thread(() -> {
			try {
				// Cleared at the start so that no stage appears in the progress text until the
				// dataset lookup begins.
				stageName = "";
				
				// Evaluate parameters in API URL, ensuring we trim any trailing forward slash (/)
				apiUrl = executionContext.evalParameters(apiUrl, this);
				// Only one slash is removed: a value ending in "//" keeps one trailing slash.
				if (apiUrl.endsWith("/")) {
					apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
				}

				// Evaluate the protected API key and reject an empty one
				apiKey = executionContext.evalProtectedParameter(apiKey);
				// The ParameterException is caught by the outer handler, which turns it into the
				// ERROR state.
				if (apiKey.length() == 0) {
					throw new ParameterException(iu.getString("UseBrainspaceDataset.Error.BrainspaceApiKeyIsInvalid"));
				}

				certificateFingerprint = executionContext.evalParameters(certificateFingerprint, this);

				// Evaluate parameters supplied for dataset identification
				datasetIdentifier = executionContext.evalParameters(datasetIdentifier, this);
				
				// These are published before the server is contacted, so they are already set even
				// if the version check below fails.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_brainspace_api_url}", apiUrl)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_brainspace_api_key_protected}", apiKey)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_brainspace_api_certificate_fingerprint}", certificateFingerprint)));

				BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);
				try {
					// The version call doubles as the connectivity check, and its result becomes
					// {brainspace_version}.
					String brainspaceVersion = brainspaceRestClient.getVersion();
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.BrainspaceVersion", brainspaceVersion));
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{brainspace_version}", brainspaceVersion)));
				} catch (IOException e) {
					// If an SSLHandshakeException was thrown, then we probably need to retry with
					// a known certificate fingerprint (most likely self-signed certificate)
					if (e.getMessage().contains("SSLHandshakeException") &&
						(certificateFingerprint == null || certificateFingerprint.trim().length() == 0)) {
						// If the probe with the placeholder fingerprint also fails, its message is
						// thrown. If the probe succeeds, control falls through and the original
						// error's message is thrown instead.
						try {
							BrainspaceRestClient dummyBrainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, "dummy-fingerprint");
							dummyBrainspaceRestClient.getVersion();
						} catch (IOException e2) {
							throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e2.getMessage()));
						}
					}
					// ...otherwise, something else happened so we throw the original exception for reference
					throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e.getMessage()));
				}

				// Fixed progress mark after connecting; it is not advanced again before
				// trackFinished.
				percentageComplete = 0.3;
				stageName = iu.getString("UseBrainspaceDataset.Stage.GettingDataset");
				
				BrainspaceObject brainspaceDataset = null;
				try {
					// When the dataset is found, its ID and name are published and the clone
					// branch is skipped entirely.
					brainspaceDataset = brainspaceRestClient.getDataset(datasetIdentifierType, datasetIdentifier);
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{brainspace_dataset_id}", String.valueOf(brainspaceDataset.getId()))));
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{brainspace_dataset_name}", brainspaceDataset.getName())));
					
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetId", brainspaceDataset.getId()));
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetName", brainspaceDataset.getName()));
				} catch (BrainspaceDatasetDoesNotExistException e) {
					// If the dataset we're targeting does not exist and we're not trying to create
					// it from another dataset, bail with an exception because we can't move forward
					if (!cloneDatasetIfNotExists) {
						throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindDataset",
							LocalizableEnumUtils.getLocalizedString(datasetIdentifierType),
							datasetIdentifier
						));
					}

					// Otherwise, it looks like we're going to create it
					addExecutionLog(iu.getString("UseBrainspaceDataset.Log.CouldNotFindDatasetCloning"));

					BrainspaceObject sourceDataset;
					try {
						// A missing source produces the same not-found message as the target, but
						// naming the source type and identifier.
						sourceDataset = brainspaceRestClient.getDataset(sourceDatasetIdentifierType, sourceDatasetIdentifier);

						addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.SourceDatasetId", sourceDataset.getId()));
						addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.SourceDatasetName", sourceDataset.getName()));
					} catch (BrainspaceDatasetDoesNotExistException ex) {
						throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindDataset",
							LocalizableEnumUtils.getLocalizedString(sourceDatasetIdentifierType),
							sourceDatasetIdentifier
						));
					}

					// copyGroups is only logged here; the flag itself takes effect when it is
					// passed to cloneDataset.
					if (copyGroups) {
						addExecutionLog(iu.getString("UseBrainspaceDataset.Log.CopyGroups"));
					}

					// Stays null when no group is requested, and cloneDataset then receives null.
					BrainspaceObject group = null;
					if (addNewDatasetToGroup) {
						try {
							// The group is resolved before cloning, so an unknown group aborts the
							// step before any dataset is created.
							group = brainspaceRestClient.getGroup(addToGroupIdentifierType, addToGroupIdentifier);
							addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.AddingToGroup", group.getName()));
						} catch (BrainspaceGroupDoesNotExistException ex) {
							throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindGroup",
								LocalizableEnumUtils.getLocalizedString(addToGroupIdentifierType),
								addToGroupIdentifier
							));
						}
					}

					// The cloned dataset is published under the same placeholders as a found one,
					// so later steps see the same parameters either way.
					brainspaceDataset = brainspaceRestClient.cloneDataset(datasetIdentifier, sourceDataset, copyGroups, group);
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{brainspace_dataset_id}", String.valueOf(brainspaceDataset.getId()))));
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{brainspace_dataset_name}", brainspaceDataset.getName())));

					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetId", brainspaceDataset.getId()));
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetName", brainspaceDataset.getName()));
				}
				
				// Reached only when no exception was thrown on either the found path or the clone
				// path.
				trackFinished();
			} catch (Throwable e) {
				// Catching Throwable records any failure on the operation instead of letting it
				// escape the thread.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		// The thread name carries the operation's display name so the thread can be identified.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	
	@Override
	protected double getPercentageComplete() {
		return this.percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Builds text such as "30.00% / <stage>": a normalized value of 0.3 prints as 30.00%. The
		// percent part is skipped when the value is NaN and the stage part when stageName is
		// empty, so if both are absent the result is an empty string.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%",percentageComplete*100);
		}

		if(stageName != null && stageName.length() > 0)
		{
			result = result + " / " + stageName;
		}
		
		return result;
	}
}
