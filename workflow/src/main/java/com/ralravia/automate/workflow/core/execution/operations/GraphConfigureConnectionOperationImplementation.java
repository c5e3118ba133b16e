/*
 * Runs the connection setup on a background thread and publishes the graph settings for later
 * graph operations. The thread checks the third-party service settings and evaluates the service
 * id and playbook parameters. It resolves the playbook to an existing file and reads the URL, plus
 * a username and password when the service uses username/password authentication. It stores these
 * as built-in execution parameters and then tests the connection with MemgraphClient.
 * setThirdPartyServices must supply the map before startTriggered runs. Any throwable is caught
 * and recorded as the operation's exception with state ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.memgraph.MemgraphClient;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class GraphConfigureConnectionOperationImplementation extends GraphConfigureConnectionOperation implements ThirdPartyServiceOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureRelativityConnectionOperation.class);
	
	/**
	 * Keyed by graph service id; looked up with the evaluated graphServiceId.
	 */
	private transient Map<String,ThirdPartyService> thirdPartyServices;

	private transient String stageName;
	private transient double percentageComplete;
	
	@Override
	public void startTriggered() throws Exception {
		// The work runs on startTriggerThread, so startTriggered returns at once; results are
		// reported only through trackFinished, exception and executionState.
		startTriggerThread = new Thread(() -> {
			try {

				ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this,
						thirdPartyServices.values(), GraphService.class.getSimpleName(), ParameterType.GRAPH_SERVICE);

				this.stageName = "";

				String username = null;
				String password = null;

				this.graphServiceId = executionContext.evalParameters(graphServiceId, this);
				// Trimming matters because the evaluated string is used directly as a path in the
				// Files.exists checks below.
				this.playbookFile = executionContext.evalParameters(playbookFile, this).trim();

				// If the playbook simple name is passed in, try to resolve like user data dir profiles
				if (Files.exists(Paths.get(playbookFile))) {
					LOGGER.info("Using explicitly playbook file: " + playbookFile);
				} else {
					// A bare name is mapped into the user data dir, e.g. "Custodians" with
					// userDataDirPath "/data" becomes "/data/Playbooks/Custodians.yml"; with no
					// user data dir the path is unchanged, which the equals check turns into an
					// error. The new path's existence is checked further down.
					String playbookName = playbookFile;
					if (executionContext.userDataDirPath != null && !executionContext.userDataDirPath.isEmpty()) {
						playbookFile = Paths.get(executionContext.userDataDirPath, "Playbooks", playbookName + ".yml").toString();
					}
					if (playbookFile.equals(playbookName)){
						throw new IllegalStateException(iu.getFormattedString("GraphConnectionOperation.Exception.CannotResolvePlaybook", playbookName));
					}
					LOGGER.info("Resolved playbook " + playbookName + " to file " + playbookFile);
				}

				// #### Start of Graph Service Configuration ####

				if (thirdPartyServices == null || thirdPartyServices.get(graphServiceId) == null) {
					throw new IllegalStateException(iu.getFormattedString("GraphConnectionOperation.Exception.MissingService", graphServiceId));
				}

				GraphService graphService = (GraphService) thirdPartyServices.get(graphServiceId);
				GraphUserCredential userCredential = (GraphUserCredential) graphService.getUserCredential();

				// Only username/password authentication reads credentials; for any other method
				// username stays null, so no credential is sent to the test and no
				// username/password parameters are published.
				if(graphService.getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD)) {

					if (userCredential == null) {
						throw new IllegalStateException(iu.getString("GraphPromoteOperation.Exception.MissingCredentials"));
					}
					// Set connection settings from the service credentials
					username = userCredential.getUsername();
					password = userCredential.getPassword();
				}
				String url = graphService.getUrl();

				GraphUserCredential graphUserCredential = null;

				// Each value is published through trackParameter and later read back by name, e.g.
				// {wfn_memgraph_playbook_file} by the promote operation.
				executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_graph_service_id}", graphServiceId)));

				// #### Start of Memgraph configuration ####

				File userDataPlaybookFile = new File(playbookFile);
				// Resolve the playbook file path
				if (!userDataPlaybookFile.exists()){
					String userDataDirPath = executionContext.userDataDirPath;
					if(userDataDirPath != null) {
						Path userDataDirProfilePath = FileUtils.safeResolveParent(userDataDirPath, "Playbooks", playbookFile + ".yml");
						if (Files.exists(userDataDirProfilePath) && Files.isRegularFile(userDataDirProfilePath)){
							playbookFile = userDataDirProfilePath.toAbsolutePath().toString();
						}
					}
				}

				// Final existence check; the IOException is caught below and ends the operation in
				// ERROR.
				if(!Files.exists(Paths.get(playbookFile))){
					throw new IOException(iu.getFormattedString("GraphConnectionOperation.Exception.PlaybookFileDoesNotExist", playbookFile));
				}
				executionContext.workflowExecution.log(iu.getFormattedString("GraphConnectionOperation.Log.PlaybookFile", playbookFile));
				executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_memgraph_playbook_file}", playbookFile)));

				executionContext.workflowExecution.log(iu.getFormattedString("GraphConnectionOperation.Log.TransactionSize", transactionSize));
				// Stored as a string; the promote operation reads it back with evalIntParameter.
				executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_memgraph_transaction_size}", "" + transactionSize)));

				// Test Graph connection
				executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_memgraph_url}", url)));
				// A non-null username means username/password authentication applied; otherwise
				// graphUserCredential stays null for the test call.
				if (username != null) {
					graphUserCredential = new GraphUserCredential();
					graphUserCredential.setUsername(username);
					graphUserCredential.setPassword(password);
					executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_memgraph_username}", username)));
					executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{wfn_memgraph_password}", password)));
				}

				// try-with-resources closes the client even when test throws; on failure the
				// Connected log and trackFinished are skipped.
				try (MemgraphClient memgraphClient = new MemgraphClient(url)) {
					memgraphClient.test(graphUserCredential);
					executionContext.workflowExecution.log(iu.getFormattedString("GraphConnectionOperation.Log.Connected", graphService.getName()));
				}

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return this.percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		// NaN leaves the percentage out; e.g. 0.5 gives "50.00%", and a non-empty stageName is
		// appended as " / stage".
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if(stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}
		
		return result;
	}

	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
		this.thirdPartyServices = thirdPartyServices;
	}
}
