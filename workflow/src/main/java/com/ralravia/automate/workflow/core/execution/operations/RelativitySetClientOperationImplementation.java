/*
 * Runs the set-client operation on its own thread. It resolves the parameter tokens in the
 * settings and queries the REST client for matching clients. It then reuses a match, creates a new
 * client with a status, or fails. Both success paths publish the client name, artifact ID and a
 * created flag as built-in parameters and end with trackFinished. Any error is caught, stored in
 * exception, and moves the state to ERROR. The worker writes percentageComplete and stageName,
 * which the progress getters read for display.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.util.List;

public class RelativitySetClientOperationImplementation extends RelativitySetClientOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(RelativitySetClientOperation.class);

	/**
	 * Progress state written by the worker thread and read by the progress getters; transient
	 * keeps it out of Java serialization.
	 */
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		// The method only starts the thread and returns. The outcome shows up later through
		// trackFinished or through the ERROR state set in the catch block below.
		startTriggerThread = new Thread(() -> {
			try {
				// Called first, before any use of relativityRestClient further down.
				initializeRelativityClient(false);

				if(createClientIfNotExists) {
					// The licence check only applies when creation is possible; a pure lookup
					// skips it.
					assertRelativityInstanceLicensed();
				}

				// If no workspace is defined, use the Admin workspace as default
				if (executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}")) {
					executionContext.getExecutionCustomParameters()
							.put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
				}

				// The settings are replaced in place by their evaluated text, so the logs, the
				// query and createClient below all see resolved values rather than tokens.
				clientIdentifier = executionContext.evalParameters(clientIdentifier, this);
				clientNumber = executionContext.evalParameters(clientNumber, this);
				keywords = executionContext.evalParameters(keywords, this);
				clientNotes = executionContext.evalParameters(clientNotes, this);
				
				// The status identifier is only resolved when a status was chosen; otherwise it
				// keeps its configured text.
				if(enableStatus) {
					statusIdentifier = executionContext.evalParameters(statusIdentifier, this);
				}

				percentageComplete = 0.25;
				stageName = iu.getString("RelativityCreateClientOperation.Stage.CreatingClient");

				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ClientIdentifier",
						LocalizableEnumUtils.getLocalizedString(clientIdentifierType), this.clientIdentifier));
				LOGGER.info("Client identifier " + clientIdentifier);
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.CreateIfNotExists",
						createClientIfNotExists));
				LOGGER.info("Create client if not exists " + createClientIfNotExists);
				
				// The query returns candidates for the identifier type, and
				// filterAllEligibleObject narrows them to one. A null result means nothing
				// matched.
				List<EligibleObject> eligibleClients = relativityRestClient.queryEligibleClients(clientIdentifierType, clientIdentifier);
				EligibleObject eligibleClient = RelativityUtils.getInstance().filterAllEligibleObject(clientIdentifier, clientIdentifierType, eligibleClients, RelativityFieldType.CLIENT);
				
				// An existing match wins even when creation is on. Its server name and artifact ID
				// are published with created set to false, and nothing is created.
				if(eligibleClient != null) {
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ExistingClient",
							eligibleClient.getName(),
							String.valueOf(eligibleClient.getArtifactId())));

					executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{relativity_client_name}", eligibleClient.getName())));
					executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{relativity_client_id}", String.valueOf(eligibleClient.getArtifactId()))));
					executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{relativity_client_created}", String.valueOf(false))));

					trackFinished();
					return;
				} else if(createClientIfNotExists) {
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ClientNumber",
							this.clientNumber));
					LOGGER.info("Client number " + clientNumber);
					if (keywords != null && !keywords.trim().equals("")) {
						addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Keywords", this.keywords));
						LOGGER.info("Keywords " + keywords);
					}
					if (clientNotes != null && !clientNotes.trim().equals("")) {
						addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Notes", this.clientNotes));
						LOGGER.info("Notes " + clientNotes);
					}
					
					// Starts at -1, but on the path to createClient it is always overwritten from
					// the chosen status.
					Long matterArtifactId = -1L;

	    			// Statuses are fetched on both branches. With enableStatus, the configured
	    			// identifier picks one and a miss throws; otherwise the first listed status is
	    			// taken.
	    			List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesClients();
	    			EligibleObject eligibleStatus = null;
	    			if(enableStatus) {
	    				eligibleStatus = RelativityUtils.getInstance().filterEligibleObject(statusIdentifier, statusIdentifierType, eligibleStatuses, RelativityFieldType.STATUS);
	    				if(eligibleStatus == null) {
	    					throw new Exception(iu.getFormattedString("RelativityCreateWorkspaceOperation.Exception.MissingDefinedStatus", 
    								this.statusIdentifier));
	    				}
	    			} else {
						if(eligibleStatuses != null && eligibleStatuses.size() > 0) {
							eligibleStatus = eligibleStatuses.get(0);
						}
					}
	    			
	    			// Reached with null only when the list was empty or null and enableStatus was
	    			// off, so creation never runs without a status.
	    			if(eligibleStatus == null) {
						throw new Exception(iu.getString("RelativityCreateWorkspaceOperation.Exception.NoStatusesExist"));
					}

					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Status", this.statusIdentifier));
					LOGGER.info("Getting status using identifier type " + statusIdentifierType + " and identifier " + statusIdentifier);
						
					matterArtifactId = eligibleStatus.getArtifactId();
					
					// Creates the client from the evaluated name, number, keywords and notes plus
					// the status artifact ID, and gets back the new artifact ID.
					Long createdClientArtifactId = relativityRestClient
							.createClient(this.clientIdentifier, this.clientNumber, this.keywords, this.clientNotes, matterArtifactId);

					percentageComplete = 0.99;
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.CreatedClient",
							String.valueOf(createdClientArtifactId)));
					LOGGER.info("Created client with artifact ID " + createdClientArtifactId);

					// The published name is the evaluated clientIdentifier as entered, since no
					// server record is read back after creation.
					executionContext.getExecutionBuiltInParameters().put(
							trackParameter(new StaticParameter("{relativity_client_name}", clientIdentifier)));
					executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{relativity_client_id}", String.valueOf(createdClientArtifactId))));
					executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{relativity_client_created}", String.valueOf(true))));

					trackFinished();
					return;
				} else {
					// With no match and creation off, the run ends with an error naming the
					// identifier type and value.
					throw new Exception(iu.getFormattedString("RelativityCreateClientOperation.Exception.ClientDoesNotExist", LocalizableEnumUtils.getLocalizedString(clientIdentifierType), clientIdentifier));
				}
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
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
		String result = "";

		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();

		// A NaN value is left out. Otherwise a normalized 0.25 prints as "25.00%", and once
		// stageName is set the result becomes "25.00% / " followed by the stage. With NaN and no
		// stage, the result is empty.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}

		return result;
	}
}
