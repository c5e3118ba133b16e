/*
 * Removes ECC agents on a background thread. It resolves credentials, the command and the list of
 * computer names from the selected source, then submits one remote uninstall command per computer
 * to a pool of ten threads. A polling loop wakes every second. Each pass refreshes the cached
 * computers map shared with the commands, collects finished futures, resubmits failures while
 * retries remain, and tallies successes and failures. Progress is 0.1 after preparation plus 0.9
 * times the fraction of computers finished. At the end the removed and failed names go to the two
 * output parameters, and the finally block shuts down any pool that was created.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccRemoteCommand;
import com.ralravia.automate.utils.ecc.internal.EccRemoteCommandType;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.computers.Presence;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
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

public class RemoveEccAgentsOperationImplementation extends RemoveEccAgentsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveEccAgentsOperation.class);
    /**
     * Written by the worker thread and returned as-is by getPercentageComplete.
     */
    private transient double percentageComplete;
    private transient String stageName;
    private transient AtomicLong agentsRemoved;
    private transient AtomicLong agentsFailedToRemove;
    /**
     * Shared cache of computers passed to every command and refreshed by updateCachedComputersMap
     * during polling.
     */
    private transient ConcurrentHashMap<String, Computer> computers;
    private transient ExecutorService threadPool;
    private transient ConcurrentHashMap<String, Future<Boolean>> removeFutures;
    /**
     * Retries used per computer; a plain map since only the worker thread touches it.
     */
    private transient Map<String, Integer> retryCountMap;
    private transient EccUtils utils;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                stageName = iu.getString("RemoveEccAgentsOperation.Stage.PreparingForRemoving");
                utils = EccUtils.getInstance();

                initializeEccClient();

                final Map<String, String> removedComputersMap = new HashMap<>();
                final Set<String> removedComputerFailedList = new HashSet<>();

                username = executionContext.evalParameters(username, this);

                // The password goes through protected-parameter evaluation, unlike the other
                // settings.
                password = executionContext.evalProtectedParameter(password);

                uninstallCommand = executionContext.evalParameters(uninstallCommand, this);

                // The sources are applied in order, file then deployed, so if both flags were set
                // the deployed list would replace the file's names; the typed-list source uses
                // computerNames as configured.
                if (useComputerNamesFile) {
                    // Load computer names from the file specified
                    computerNamesFileLocation = executionContext.evalParameters(computerNamesFileLocation, this);
                    Path path = Paths.get(computerNamesFileLocation);
                    addExecutionLog(iu.getFormattedString("RemoveEccAgentsOperation.Log.ComputerNamesFileLocation", path.toFile().getAbsolutePath()));

                    computerNames = new ArrayList<>();
                    // The first column of each row is taken as the computer name.
                    List<Object[]> names = FileUtils.loadVariableColumnDetectFormatFile(path.toFile());
                    for (Object[] name : names) {
                        computerNames.add(name[0].toString());
                    }
                }

                if (useDeployedComputers) {
                    // Use the computers stored in the deployed computer names parameter
                    computerNames = new ArrayList<>();

                    try {
                        String collectionJson = executionContext.evalParameters("{ecc_deployed_computer_names}", this);
                        // An unchanged token means the parameter was never set, leaving the list
                        // empty; a parse failure is logged and also leaves it empty, which leads
                        // to the warning below.
                        if (!collectionJson.equals("{ecc_deployed_computer_names}")) {
                            @SuppressWarnings("unchecked") final Collection<String> parameterCollection = (Collection<String>) SerializationUtils.fromJson(collectionJson);
                            computerNames.addAll(parameterCollection);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Could not parse {ecc_deployed_computer_names} parameter,", e);
                    }
                }

                final List<String> evaluatedComputerNames = new ArrayList<>();

                // Using again executionContext#evalOneOrManyStringParameter
                // Previous list of computers may contain parameters
                for (String computerName : computerNames) {
                    // One entry can expand to several names, so the evaluated list may be longer
                    // than the source list.
                    final List<String> evaluatedComputerName = executionContext.evalOneOrManyStringParameter(computerName, this);
                    evaluatedComputerNames.addAll(evaluatedComputerName);
                }

                // Denominator for progress; whenever futures exist it is at least 1, since every
                // name submits a command.
                final int totalComputers = evaluatedComputerNames.size();

                // Returns early after trackFinished; only the deployed-computers source is treated as
                // empty-is-a-warning.
                if (useDeployedComputers && totalComputers == 0) {
                    addWarning(iu.getString("RemoveEccAgentsOperation.Warning.PreviousAgentsNotDeployed"));
                    trackFinished();
                    return;
                }

                percentageComplete = 0.1;

                stageName = iu.getString("RemoveEccAgentsOperation.Stage.RemovingAgents");
                addExecutionLog(iu.getFormattedString("RemoveEccAgentsOperation.Log.ComputerRemoveCount", totalComputers));

                agentsFailedToRemove = new AtomicLong(0);
                agentsRemoved = new AtomicLong(0);

                computers = new ConcurrentHashMap<>();
                // At most ten commands run at once; the rest wait in the pool's queue.
                threadPool = Executors.newFixedThreadPool(10);
                removeFutures = new ConcurrentHashMap<>();
                retryCountMap = new HashMap<>();

                // Fill the cached computers map once; it is refreshed again in the polling loop below
                updateCachedComputersMap(evaluatedComputerNames, computers);



                // The same presence set goes to every command, retries included.
                final Set<Presence> presences = new HashSet<>();
                presences.add(Presence.NEAR_LINE);
                presences.add(Presence.OFFLINE);

                final Map<String, EccRemoteCommand> remoteCommands = new HashMap<>();

                // Run the uninstall command on each computer
                for (String cName : evaluatedComputerNames) {
                    EccRemoteCommand remoteCommand = new EccRemoteCommand(cName,
                            timeout,
                            computers,
                            EccRemoteCommandType.REMOVING_AGENT,
                            uninstallCommand,
                            presences,
                            username, password);

                    remoteCommands.put(cName, remoteCommand);

                    // Futures and commands are keyed by name, so a repeated name replaces the
                    // earlier entry and only its last command's result is tracked.
                    removeFutures.put(cName, threadPool.submit(remoteCommand));

                    // The counter starts at 0 only when retrying is on, which is the only branch
                    // that reads it.
                    if (retryRunningCommandIfFails) retryCountMap.put(cName, 0);
                }

                // The loop ends once every future has been collected with nothing resubmitted, on
                // a stop request, or when the sleep is interrupted.
                while (removeFutures.size() != 0) {
                    // The refreshed map is pushed into the commands only when the update reports a
                    // change.
                    final boolean computersMapUpdated = updateCachedComputersMap(evaluatedComputerNames, computers);

                    if (computersMapUpdated) {
                        for (EccRemoteCommand remoteCommand : remoteCommands.values()) {
                            remoteCommand.setComputersMap(computers);
                        }
                    }

                    for (Map.Entry<String, Future<Boolean>> entry : removeFutures.entrySet()) {
                        String name = entry.getKey();
                        Future<Boolean> status = entry.getValue();

                        if (status.isDone()) {
                            // isDone is checked first so get never blocks; if the command threw,
                            // get throws ExecutionException, which ends the operation through the
                            // outer catch.
                            Boolean result = status.get();
                            // The entry is removed before any resubmission, so a retry re-adds it
                            // under the same name.
                            removeFutures.remove(name);

                            if (!result) {
                                if (retryRunningCommandIfFails) {
                                    // Example with retryCount 5: failures raise the counter to 1,
                                    // 2, 3 and 4, each resubmitted; the fifth failure gives 5,
                                    // which is not below 5, so the computer is counted as failed
                                    // after five attempts in total.
                                    int currentRetryCount = retryCountMap.get(name) + 1;

                                    if (currentRetryCount < retryCount) {
                                        LOGGER.warn("Failed to run command on computer " + name + ", retry (" + currentRetryCount + " of " + retryCount + ")");

                                        remoteCommands.remove(name);
                                        retryCountMap.put(name, currentRetryCount);

                                        // Each attempt gets a new command object, which replaces
                                        // the map entry used for stop requests, map updates and
                                        // the log path.
                                        EccRemoteCommand remoteCommand = new EccRemoteCommand(name,
                                                timeout,
                                                computers,
                                                EccRemoteCommandType.REMOVING_AGENT,
                                                uninstallCommand,
                                                presences,
                                                username, password);

                                        remoteCommands.put(name, remoteCommand);

                                        removeFutures.put(name, threadPool.submit(remoteCommand));

                                        // Skips the progress update, because this computer is not
                                        // finished.
                                        continue;
                                    } else {
                                        agentsFailedToRemove.incrementAndGet();
                                        // The warning cites the output log of the last command run
                                        // on this computer, which is why failed commands stay in
                                        // remoteCommands.
                                        addWarning(iu.getFormattedString("RemoveEccAgentsOperation.Warning.FailedToRemoveOn", name, remoteCommands.get(name).getOutputLog().getAbsolutePath()));

                                        // Add the failed one to other collection
                                        removedComputerFailedList.add(name);
                                    }
                                } else {
                                    agentsFailedToRemove.incrementAndGet();
                                    addWarning(iu.getFormattedString("RemoveEccAgentsOperation.Warning.FailedToRemoveOn", name, remoteCommands.get(name).getOutputLog().getAbsolutePath()));

                                    // Add the failed one to other collection
                                    removedComputerFailedList.add(name);
                                }
                            } else {
                                agentsRemoved.incrementAndGet();

                                // A successful command leaves remoteCommands, so later map updates
                                // and stop requests no longer reach it.
                                remoteCommands.remove(name);

                                // Add the removed one to the list
                                removedComputersMap.put(name, resolveComputerId(name, computers));
                            }
                        }

                        final int totalAgentsFinished = agentsRemoved.intValue() + agentsFailedToRemove.intValue();
                        // Example: 10 computers with 4 finished gives 0.1 + 0.4 × 0.9 = 0.46.
                        percentageComplete = 0.1 + ((double) totalAgentsFinished / totalComputers) * 0.9;
                    }

                    // On stop, every live command is flagged, pool threads are interrupted, and
                    // the thrown exception reaches the outer catch, which records it as the
                    // exception.
                    if (stopRequested){
                        for (EccRemoteCommand remoteCommand : remoteCommands.values()) {
                            remoteCommand.setStopRequested(true);
                        }

                        threadPool.shutdownNow();

                        throw new WorkflowExecutionStopRequested();
                    }

                    try {
                        // One-second polling interval; an interrupt breaks out to the summary with
                        // any unfinished futures left uncollected.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        LOGGER.error("Sleep interrupted");
                        break;
                    }
                }

                if (agentsRemoved.get() > 0) addExecutionLog(iu.getNumeralString("RemoveEccAgentsOperation.Log.AgentsRemoved", agentsRemoved.get()));
                if (agentsFailedToRemove.get() > 0) addExecutionLog(iu.getNumeralString("RemoveEccAgentsOperation.Warning.FailedAgents", agentsFailedToRemove.get()));

                // Only names are published: failures include computers that used up their retries
                // and those that failed with retrying off.
                concatenateToCollectionJson("{ecc_removed_computer_names}", removedComputersMap.keySet());
                concatenateToCollectionJson("{ecc_failed_computer_names}", removedComputerFailedList);

                percentageComplete = 0.99;

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);

                exception = e;
                executionState = ExecutionState.ERROR;
            } finally {
                // Guarded because an exception thrown before the pool is created leaves it unset;
                // runs on success, stop and error alike.
                if (threadPool != null) threadPool.shutdown();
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

        // A NaN fraction leaves the percentage text empty, so only the stage, if any, is shown.
        if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete * 100.0);

        if (stageName != null && stageName.length() > 0) result += " / " + stageName;

        return result;
    }
}
