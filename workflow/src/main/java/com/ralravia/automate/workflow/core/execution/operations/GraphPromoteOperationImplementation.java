/*
 * Promotes case items and/or the case into the graph database on a background thread. It uses the
 * playbook, transaction size, URL and credentials that the configure operation published as
 * parameters. The thread searches the case for the scope and waits on a lock from MemgraphUtils.
 * It then loads a GraphEngine with settings from graphEngine.* system properties and processes
 * items, then the case. Finally it closes the engine, records node and edge totals, releases the
 * lock and logs counts. A daemon stats thread polls the engine every second and calls abort while
 * a stop is requested. Callback-updated atomic counters feed the progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.memgraph.MemgraphUtils;
import com.ralravia.graph.playbook.GraphEngine;
import com.ralravia.graph.playbook.Settings;
import com.ralravia.graph.playbook.engine.EngineStats;
import com.ralravia.graph.playbook.engine.ExecutionContext;
import com.ralravia.graph.playbook.engine.ProcessingCallback;
import com.ralravia.graph.playbook.engine.entities.SourceNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

public class GraphPromoteOperationImplementation extends GraphPromoteOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GraphPromoteOperationImplementation.class);

	private transient long itemsInScope;
	private transient String stageName;
	private transient AtomicLong itemsProcessed;
	private transient AtomicLong uniqueNodes;
	private transient AtomicLong uniqueEdges;
	private transient AtomicLong itemsWithErrors;
	private transient GraphEngine graphEngine;

	@Override
	public void startTriggered() throws Exception {
		// These run on the caller's thread, so a parameter error is thrown from startTriggered
		// itself rather than recorded by the thread's catch.
		this.scope = executionContext.evalParameters(scope, this);
		String playbookFile = executionContext.evalParameters("{wfn_memgraph_playbook_file}", this);
		int transactionSize = executionContext.evalIntParameter("{wfn_memgraph_transaction_size}", this);

		// Counters are reset on every start and exist before the thread starts, so the progress
		// methods can read them at any time.
		itemsProcessed = new AtomicLong(0);
		itemsWithErrors = new AtomicLong(0);
		uniqueNodes = new AtomicLong(0);
		uniqueEdges = new AtomicLong(0);

		startTriggerThread = new Thread(() -> {
			try {
				stageName = iu.getString("Operation.Stage.SearchingForItems");
				addExecutionLog(iu.getString("Operation.Stage.SearchingForItems"));
				addExecutionLog(iu.getFormattedString("Operation.Log.ScopeQuery", scope));

				// Stays null when promoteItems is false; itemsInScope then stays 0 and progress
				// reports the floor value.
				List<Item> scopeItems = null;
				if(promoteItems) {
					scopeItems = executionContext.nuixCase.search(scope);
					itemsInScope = scopeItems.size();
					addExecutionLog(iu.getNumeralString("Operation.Log.ScopeCount", scopeItems.size()));
				}

				String url = executionContext.evalProtectedParameter("{wfn_memgraph_url}");
				String username = "";
				String password = "";
				// If either evaluation throws ParameterException, the empty strings are kept and
				// passed to GraphEngine.load.
				try {
					username = executionContext.evalParametersIfSet("{wfn_memgraph_username}", this);
					password = executionContext.evalParametersIfSet("{wfn_memgraph_password}", this);
				} catch (ParameterException ignored) {
				}

				MemgraphUtils memgraphUtils = new MemgraphUtils(executionContext, this);

				// Wait on operations in front of this one
				try {
					stageName = iu.getString("Operation.Stage.Synchronizing");
					// getLock returns the number of jobs ahead; -1 logs the waiting message
					// without a count, and only 0 lets processing start.
					Integer memgraphJobsInFront = memgraphUtils.getLock();
					if (memgraphJobsInFront.equals(-1)) {
						addExecutionLog(iu.getString("GraphPromoteOperation.Log.WaitingOnJobs"));
					} else if (!memgraphJobsInFront.equals(0)) {
						addExecutionLog(iu.getNumeralFormattedString("GraphPromoteOperation.Log.WaitingOnJobs", memgraphJobsInFront));
					}

					// Polls every 5 seconds; a stop while waiting returns early, and the outer
					// finally still releases the lock.
					while (!memgraphJobsInFront.equals(0)) {
						// If stop requested while waiting on other operations in the way
						if (stopRequested) {
							trackStopped();
							return;
						}
						Thread.sleep(5000); // 5 second wait before checking again
						memgraphJobsInFront = memgraphUtils.getLock();
					}

					// Execute item export
					stageName = iu.getString("Operation.Stage.ExportingItems");

					try {
						// The parameter transaction size is set first; setSettings then passes a
						// graphEngine.transactionSize property to the builder when one is set.
						Settings.SettingsBuilder builder = Settings.builder()
								.transactionSize(transactionSize);

						builder = setSettings(builder);

						Settings settings = builder.build();

						graphEngine = GraphEngine.load(url, username, password, playbookFile, settings);

						Thread statsThread = new Thread(() -> {
							try {
								int statsCount = 0;
								while (true) {
									// Adjust this interval if necessary
									// Note you will only capture change per sleep period here.
									Thread.sleep(1000);

									// graphEngine becomes null only after a successful close,
									// which is how this loop ends.
									if (graphEngine == null) {
										LOGGER.info("Exiting stats thread");
										return;
									}
									// abort is called on every one-second tick for as long as
									// stopRequested holds.
									if (stopRequested) {
										graphEngine.abort();
									}

									EngineStats engineStats = graphEngine.getEngineStats();

									statsCount ++;

									// Emit every minute - divisible by 60
									if (statsCount % 60 == 0) {
										LOGGER.info(engineStats.toString());
									}
								}
							} catch (InterruptedException ignored) {
							}
						}, "Memgraph Engine Stats");
						// Daemon, so a stats thread left running cannot keep the JVM alive.
						statsThread.setDaemon(true);
						statsThread.start();

						// Counters are atomic because they are updated here and read by the
						// progress methods from other threads.
						ProcessingCallback processingCallback = new ProcessingCallback() {
							@Override
							public void afterItemProcessed(Item item, ExecutionContext context, List<SourceNode> nodes) {
								itemsProcessed.incrementAndGet();
							}

							@Override
							public void itemException(Item item, ExecutionContext context, Exception e) {
								itemsWithErrors.incrementAndGet();
							}
						};

						// Items are processed before the case; each step is skipped once a stop is
						// requested.
						if(promoteItems && !stopRequested) {
							addExecutionLog(iu.getString("GraphPromoteOperation.Log.ExportingItems"));
							graphEngine.process(executionContext.nuixCase, scopeItems, processingCallback);
						}

						if(promoteCase && !stopRequested) {
							addExecutionLog(iu.getString("GraphPromoteOperation.Log.ExportingCase"));
							graphEngine.process(executionContext.nuixCase, processingCallback);
						}

						// On stop, both finally blocks still close the engine and release the
						// lock, but printCounts and trackFinished are skipped.
						if(stopRequested){
							trackStopped();
							return;
						}
					} finally {
						if (graphEngine != null) {
							// Node and edge totals are captured after close, which commits the
							// last transaction, so printCounts can report them. If close throws,
							// graphEngine stays set and the stats thread keeps running until the
							// process exits.
							GraphEngine closedGraphEngine = graphEngine;
							try {
								graphEngine.close();
								graphEngine = null;
							} catch (Exception e) {
								LOGGER.error("Cannot close GraphEngine", e);
							}

							EngineStats engineStats = closedGraphEngine.getEngineStats();
							this.uniqueNodes.set(engineStats.getTotalNodes());
							this.uniqueEdges.set(engineStats.getTotalEdges());
						}
					}
				} finally {
					// Clean up and release lock, even in event of exception during bulk loading
					memgraphUtils.releaseLock();
				}
				// Reached only after a normal run, once the lock is released and the totals are
				// recorded.
				printCounts();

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

	/**
	 * Each setting is applied only when its graphEngine.<name> system property is set, e.g.
	 * -DgraphEngine.producerThreads=8 calls producerThreads(8); a non-numeric value throws
	 * NumberFormatException, which ends the operation in ERROR before the engine loads.
	 */
	private Settings.SettingsBuilder setSettings(Settings.SettingsBuilder builder) {
		// Performance tuning options for graph engine
		Integer producerThreads = getPropertyInt("producerThreads");
		if (producerThreads != null) {
			LOGGER.info("Setting producerThreads: " + producerThreads);
			builder = builder.producerThreads(producerThreads);
		}

		Integer loaderQueueSize = getPropertyInt("loaderQueueSize");
		if (loaderQueueSize != null) {
			LOGGER.info("Setting loaderQueueSize: " + loaderQueueSize);
			builder = builder.loaderQueueSize(loaderQueueSize);
		}

		Integer transactionSize = getPropertyInt("transactionSize");
		if (transactionSize != null) {
			LOGGER.info("Setting transactionSize: " + transactionSize);
			builder = builder.transactionSize(transactionSize);
		}

		Integer incomingQueueSize = getPropertyInt("incomingQueueSize");
		if (incomingQueueSize != null) {
			LOGGER.info("Setting incomingQueueSize: " + incomingQueueSize);
			builder = builder.incomingQueueSize(incomingQueueSize);
		}

		Integer rulesExecutionTimeout = getPropertyInt("rulesExecutionTimeout");
		if (rulesExecutionTimeout != null) {
			LOGGER.info("Setting rulesExecutionTimeout: " + rulesExecutionTimeout);
			builder = builder.rulesExecutionTimeout(rulesExecutionTimeout);
		}

		Integer committedOperationsCacheSize = getPropertyInt("committedOperationsCacheSize");
		if (committedOperationsCacheSize != null) {
			LOGGER.info("Setting committedOperationsCacheSize: " + committedOperationsCacheSize);
			builder = builder.committedOperationsCacheSize(committedOperationsCacheSize);
		}

		// Performance warning thresholds
		Integer expressionWarningThreshold = getPropertyInt("expressionWarningThreshold");
		if (expressionWarningThreshold != null) {
			LOGGER.info("Setting expressionWarningThreshold: " + expressionWarningThreshold);
			builder = builder.expressionWarningThreshold(expressionWarningThreshold);
		}

		Integer ruleWarningThreshold = getPropertyInt("ruleWarningThreshold");
		if (ruleWarningThreshold != null) {
			LOGGER.info("Setting ruleWarningThreshold: " + ruleWarningThreshold);
			builder = builder.ruleWarningThreshold(ruleWarningThreshold);
		}

		Integer rulesWarningThreshold = getPropertyInt("rulesWarningThreshold");
		if (rulesWarningThreshold != null) {
			LOGGER.info("Setting rulesWarningThreshold: " + rulesWarningThreshold);
			builder = builder.rulesWarningThreshold(rulesWarningThreshold);
		}

		// Performance testing/troubleshooting settings
		Boolean disableContextCache = getPropertyBoolean("disableContextCache");
		if (disableContextCache != null){
			LOGGER.info("Setting disableContextCache: " + disableContextCache);
			builder = builder.disableContextCache(disableContextCache);
		}

		Integer heartbeatCallbackRate = getPropertyInt("heartbeatCallbackRate");
		if (heartbeatCallbackRate != null){
			LOGGER.info("Setting heartbeatCallbackRate: " + heartbeatCallbackRate);
			builder = builder.heartbeatCallbackRate(heartbeatCallbackRate);
		}

		return builder;
	}

	private Integer getPropertyInt(String name) {
		String value = System.getProperty("graphEngine." + name);
		if (value != null) {
			return Integer.parseInt(value);
		}

		return null;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other set value
	 * becomes false.
	 */
	private Boolean getPropertyBoolean(String name) {
		String value = System.getProperty("graphEngine." + name);
		if (value != null) {
			return Boolean.parseBoolean(value);
		}

		return null;
	}

	/**
	 * Warns when any item failed or when no nodes were created; the totals come from the engine
	 * stats captured at close.
	 */
	private void printCounts() {
		// Retrieve item counts
		addExecutionLog(iu.getNumeralString("Operation.Log.ExportedCount", itemsProcessed.get()));
		if (itemsWithErrors.get() > 0) {
			addWarning(iu.getNumeralString("GraphPromoteOperation.Warning.ExportError", itemsWithErrors.get()));
		}

		// Report on number of nodes
		addExecutionLog(iu.getFormattedString("GraphOperation.Log.UniqueNodes", uniqueNodes.get()));
		addExecutionLog(iu.getFormattedString("GraphOperation.Log.UniqueEdges", uniqueEdges.get()));
		if (uniqueNodes.get() == 0) {
			addWarning(iu.getString("GraphOperation.Warning.NoNodes"));
		}
	}

	/**
	 * Counts items still queued for the database; it is 0 before load and after a successful
	 * close.
	 */
	private long getItemsInQueue() {
		if (graphEngine != null){
			EngineStats stats = graphEngine.getEngineStats();
			return stats.getMemgraphQueueSize();
		}

		return 0;
	}

	@Override
	protected double getPercentageComplete() {
		// With nothing in scope the result is the 0.0001 floor, which avoids dividing by zero;
		// case-only runs always report it.
		if(this.itemsInScope == 0) {
			return 0.0001;
		}
		// E.g. 1000 in scope, 500 processed, 100 queued and 20 errors give 420/1000 = 0.42; the
		// clamp keeps it within 0.0001 to 0.9999 during the run.
		double result = (double)(itemsProcessed.get() - getItemsInQueue() + itemsWithErrors.get()) / (double)itemsInScope;
		return Math.max(0.0001, Math.min(result, 0.9999));
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if(itemsProcessed.get() > 0) {
			if(result.length() > 0)
				result += " / ";
			// Queued items are subtracted, e.g. 500 processed with 100 queued shows 400 items.
			result += iu.getNumeralString("General.Count.Items", itemsProcessed.get() - getItemsInQueue());
		}

		if(stageName != null && stageName.length() > 0) {
			if(result.length() > 0)
				result += " / ";
			result += stageName + "...";
		}

		return result;
	}
}
