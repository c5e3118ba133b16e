/*
 * Searches the case with the scope query and removes every hit together with its descendants,
 * spreading the work over a thread pool in fixed-size chunks. The run happens on its own thread,
 * which sets countTotalItems and countItemsProcessed; the progress methods read them from another
 * thread, so the processed counter is atomic and may still be null before the run begins. A
 * failure on a single item is logged and counted rather than stopping the run, and the total is
 * reported as one warning at the end.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class DeleteItemsOperationImplementation extends DeleteItemsOperation {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteItemsOperation.class);

	private transient long countTotalItems;
	/**
	 * Incremented by every partition worker, so increments must be atomic; stays null until the
	 * run thread creates it.
	 */
	private transient AtomicLong countItemsProcessed;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				// Parameters are resolved into the field itself, so the evaluated query replaces
				// the configured one for the rest of the run.
				scope = executionContext.evalParameters(scope, this);

				countItemsProcessed = new AtomicLong(0L);
				AtomicLong countItemsFailed = new AtomicLong(0L);

				addExecutionLog(iu.getFormattedString("DeleteItemsOperation.Log.ScopeQuery", scope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				countTotalItems = items.size();

				addExecutionLog(iu.getNumeralString("DeleteItemsOperation.Log.ScopeCount", items.size()));

				// All removals run inside one write-access block on the case, and the counters are
				// read only after this block.
				executionContext.nuixCase.withWriteAccess(() -> {
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, ItemsUtils.getPartitionerChunkSize(1000, this));
					Parallel.forEachPartitioned(partitioner,
							(Iterator<Item> iterator) -> {
								while (iterator.hasNext()) {
									// Checked before each item, so a chunk stops at its next item
									// and items already removed stay removed.
									if (stopRequested) {
										trackStopped();
										return;
									}

									Item item = iterator.next();
									try {
										LOGGER.info("Deleting item " + item.getGuid() + "\t" + item.getName());
										item.removeItemAndDescendants();
									} catch (Exception e) {
										LOGGER.error("Cannot remove item " + item.getGuid(), e);
										countItemsFailed.getAndIncrement();
									}
									// Failed items still count as processed so progress reaches
									// the total; for example 10 processed with 2 failures logs 8
									// deleted below.
									countItemsProcessed.getAndIncrement();
								}
							}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				});

				if (countItemsFailed.get() > 0L) {
					addWarning(iu.getNumeralString("DeleteItemsOperation.Warning.FailedToDelete", countItemsFailed.get()));
				}
				addExecutionLog(iu.getNumeralString("DeleteItemsOperation.Log.Deleted", countItemsProcessed.get() - countItemsFailed.get()));

				trackFinished();
			}
			catch (Throwable e)
			{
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
		double percentageComplete = 0.0;
		// Guards against dividing by zero for an empty result set and against reading the counter
		// before the run starts; for example 250 processed of 1000 gives 0.25.
		if (countTotalItems != 0L && countItemsProcessed != null) {
			percentageComplete = (double) countItemsProcessed.get() / (double) countTotalItems;
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100d);
		}
		if (result.length() > 0 && countItemsProcessed != null) {
			// The localized pattern receives both the processed count and the already formatted
			// percentage text.
			result += iu.getNumeralFormattedString("DeleteItemsOperation.Progress.DeletedItems", countItemsProcessed.get(), result);
		}

		return result;
	}
}
