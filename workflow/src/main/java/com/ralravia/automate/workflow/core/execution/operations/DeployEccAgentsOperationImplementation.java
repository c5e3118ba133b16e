/*
 * Deploys agents on a background thread. It evaluates the credentials, the install command and the
 * computer names, which can come from the first column of a file. Computers that
 * computerExistsWithPresence reports as ONLINE are skipped, and one EccRemoteCommand per remaining
 * computer goes to a ten-thread pool. A once-per-second polling loop refreshes the shared
 * computers map, collects finished futures and resubmits failures while retries remain. It also
 * updates percentageComplete and stageName, which the progress getters read from other threads. At
 * the end it publishes collection variables holding the deployed IDs, deployed names and failed
 * names.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccRemoteCommand;
import com.ralravia.automate.utils.ecc.internal.EccRemoteCommandType;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Presence;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class DeployEccAgentsOperationImplementation extends DeployEccAgentsOperation
{
	/**
	 * The logger is keyed on the parent class, so entries appear under DeployEccAgentsOperation.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeployEccAgentsOperation.class);
	
	/**
	 * Progress fraction: 0 until preparation ends, 0.1 while deploying, rising toward 1.0 as
	 * commands finish, then 0.99 just before trackFinished.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	private transient long agentsSkipped;
	private transient AtomicLong agentsDeployed;
	private transient AtomicLong agentsFailedToDeploy;
	/**
	 * One map instance is passed to every EccRemoteCommand and refreshed in place by
	 * updateCachedComputersMap on each polling pass.
	 */
	private transient ConcurrentHashMap<String, Computer> computers;
	private transient ExecutorService threadPool;
	private transient ConcurrentHashMap<String, Future<Boolean>> deployFutures;
	/**
	 * Filled only when retryRunningCommandIfFails is set, and read only in that case.
	 */
	private transient Map<String,Integer> retryCountMap;
	private transient EccUtils utils;
	
	@Override
	protected void startTriggered() throws Exception 
	{
		// The work runs on a separate thread so startTriggered returns at once; failures surface
		// only through exception and executionState.
		startTriggerThread = new Thread(()->{
			try {
				stageName = iu.getString( "DeployEccAgentsOperation.Stage.PreparingForDeployment" );
				utils = EccUtils.getInstance();
				
				initializeEccClient();
				
				Map<String,String> deployedComputersMap = new HashMap<>();
				Set<String> deployComputerFailedList  = new HashSet<>();
				
				username = executionContext.evalParameters(username, this);
				password = executionContext.evalProtectedParameter(password);
				installCommand = executionContext.evalParameters(installCommand, this);
	
				if(useComputerNamesFile){
					computerNamesFileLocation = executionContext.evalParameters(computerNamesFileLocation, this);
					Path path = Paths.get(computerNamesFileLocation);
					addExecutionLog(iu.getFormattedString("DeployEccAgentsOperation.Log.ComputerNamesFileLocation", path.toFile().getAbsolutePath()));
					computerNames = new ArrayList<>();
					// Only the first column of each row is kept as a computer name.
					List<Object[]> names = FileUtils.loadVariableColumnDetectFormatFile(path.toFile());
	
					for ( Object[] name : names){
						computerNames.add(name[0].toString());
					}
				}
	
				// Normalize computer name list into 1D array.
				List<String> evaluatedComputerNames = new ArrayList<>();
				for(String computerName : computerNames){
					// One entry may expand to several names, so the list is flattened before
					// counting.
					List<String> evaluatedComputerName = executionContext.evalOneOrManyStringParameter(computerName, this);
					evaluatedComputerNames.addAll(evaluatedComputerName);
				}
							
				int totalComputers = evaluatedComputerNames.size();
				// The first 10% of progress is reserved for preparation; the remaining 90% is
				// shared out over the computers.
				percentageComplete = .1;
				stageName = iu.getString( "DeployEccAgentsOperation.Stage.DeployingAgents" );
				addExecutionLog(iu.getFormattedString("DeployEccAgentsOperation.Log.ComputerDeploymentCount", totalComputers));
	
				agentsFailedToDeploy = new AtomicLong(0);
				agentsDeployed = new AtomicLong(0);
				agentsSkipped = 0;
				
				computers = new ConcurrentHashMap<>();
				threadPool = Executors.newFixedThreadPool(10);
				
				deployFutures = new ConcurrentHashMap<>();
				retryCountMap = new HashMap<>();
				
				updateCachedComputersMap(evaluatedComputerNames, computers);
	
				Set<Presence> presences = new HashSet<>();
				presences.add(Presence.ONLINE);
				
				Map<String,EccRemoteCommand> remoteCommands = new HashMap<>();
				
				for(String cName : evaluatedComputerNames){
					boolean computerExists = computerExistsWithPresence(computers, cName, Presence.ONLINE);
					if(computerExists){
						agentsSkipped++;
						deployedComputersMap.put(cName, resolveComputerId(cName,computers));
						addExecutionLog(iu.getFormattedString("DeployEccAgentsOperation.Log.ExistingComputer", cName));
					} else {
						EccRemoteCommand remoteCommand = new EccRemoteCommand(cName, timeout, computers, EccRemoteCommandType.DEPLOYING_AGENT, installCommand, presences, username, password);
						remoteCommands.put(cName, remoteCommand);
						deployFutures.put(cName, threadPool.submit(remoteCommand));
						if(retryRunningCommandIfFails){
							retryCountMap.put(cName, 0);
						}
					}
				}
				
				// Loops until every future, including resubmitted retries, has been removed;
				// ConcurrentHashMap allows the removals and puts made during the iteration below.
				while(deployFutures.size() != 0){
					
					boolean computersMapUpdated = updateCachedComputersMap(evaluatedComputerNames, computers);
					
					if(computersMapUpdated){
						for(EccRemoteCommand remoteCommand : remoteCommands.values()){
							remoteCommand.setComputersMap(computers);
						}
					}
					
					for(Map.Entry<String, Future<Boolean>> entry : deployFutures.entrySet()){
						String name = entry.getKey();
						Future<Boolean> status = entry.getValue();
						
						if(status.isDone()){
							// get() cannot block here because isDone is true; an exception thrown
							// by the command reaches the outer catch and sets ERROR.
							Boolean result = status.get();
							
							deployFutures.remove(name);
	
							if(!result){
								if(retryRunningCommandIfFails){
									// With retryCount 3, the first failure gives 1 and the second
									// gives 2, and both are resubmitted; the third gives 3, which
									// is not below 3, so the computer is counted as failed after
									// three runs in total.
									int currentRetryCount = retryCountMap.get(name) + 1;
									if(currentRetryCount < retryCount){
										LOGGER.warn("Failed to run command on computer " + name + ", retry ("+currentRetryCount+" of "+retryCount+")");
										remoteCommands.remove(name);
										retryCountMap.put(name, currentRetryCount);
										EccRemoteCommand remoteCommand = new EccRemoteCommand(name, timeout, computers, EccRemoteCommandType.DEPLOYING_AGENT, installCommand, presences, username, password);
										remoteCommands.put(name, remoteCommand);
										deployFutures.put(name, threadPool.submit(remoteCommand));
										// Skips the progress update for this entry, since the
										// computer is not finished.
										continue;
									} else {
										agentsFailedToDeploy.incrementAndGet();
										// The failed command stays in remoteCommands so that its
										// output log path can be reported here.
										addWarning(iu.getFormattedString("DeployEccAgentsOperation.Warning.FailedToDeployOn", name, remoteCommands.get(name).getOutputLog().getAbsolutePath()));
										deployComputerFailedList.add(name);
									}
								} else {
									agentsFailedToDeploy.incrementAndGet();
									addWarning(iu.getFormattedString("DeployEccAgentsOperation.Warning.FailedToDeployOn", name, remoteCommands.get(name).getOutputLog().getAbsolutePath()));
										deployComputerFailedList.add(name);
								}
							} else {
								agentsDeployed.incrementAndGet();
								remoteCommands.remove(name);
								deployedComputersMap.put(name, resolveComputerId(name,computers));
							}
						}
	
						// Increment percentage :)
						int totalAgentsFinished = agentsDeployed.intValue() + agentsFailedToDeploy.intValue();
						// For example, 20 computers with 5 finished gives 0.1 + 5/20 * 0.9 =
						// 0.325; skipped computers are not counted, so the value can stay below
						// 1.0.
						percentageComplete = .1 + (double)totalAgentsFinished/totalComputers * .9;
					}
	
					// Every pending command is flagged, the pool is interrupted, and the thrown
					// exception is caught by the outer catch, which records it and sets ERROR.
					if(stopRequested){
						for(EccRemoteCommand remoteCommand : remoteCommands.values()){
							remoteCommand.setStopRequested(true);
						}
						threadPool.shutdownNow();
						throw new WorkflowExecutionStopRequested();
					}
	
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// An interrupt ends polling early; any futures still pending are abandoned
						// and the finally block stops the pool.
						LOGGER.error("Sleep interrupted");
						break;
					}
				}
	
				if( agentsDeployed.get() > 0 ){
					addExecutionLog(iu.getNumeralString("DeployEccAgentsOperation.Log.AgentsDeployed", agentsDeployed.get()));
				}
	
				if( agentsSkipped > 0 ){
					addExecutionLog(iu.getNumeralString( "DeployEccAgentsOperation.Log.SkippedDeployment", agentsSkipped ));
	
				}
	
				if(agentsFailedToDeploy.get() > 0 ){
					addExecutionLog(iu.getNumeralString( "DeployEccAgentsOperation.Warning.FailedAgents", agentsFailedToDeploy.get()));
				}
				
				// deployedComputersMap holds both computers already online and newly deployed
				// ones.
				concatenateToCollectionJson("{ecc_deployed_computer_ids}", deployedComputersMap.values());
				concatenateToCollectionJson("{ecc_deployed_computer_names}", deployedComputersMap.keySet());
				concatenateToCollectionJson("{ecc_failed_computer_names}", deployComputerFailedList);
				
				percentageComplete = .99;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} finally {
				// threadPool is null if preparation failed before the pool was created; otherwise
				// the pool is stopped on every exit path.
				if(threadPool != null){
					threadPool.shutdownNow();
				}
			}
		});
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		
		// Blank when the normalized value is NaN; otherwise 0.325 prints as "32.50%", followed by
		// " / " and the stage name when one is set.
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete)){
			
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if(stageName != null && stageName.length() > 0){
			result = result + " / " + stageName;
		}
		
		return result;
	}
}
