/*
 * Clears the text of every item matched by the scope, working inside the case's write-access block
 * on a background thread. The matched items are processed by a parallel stream, and each item is
 * changed through a RemoveTextItemModifierCallback. A shared atomic counter of attempted items,
 * divided by the match count, drives progress reporting. Stop requests are checked per item.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

public class RemoveTextOperationImplementation extends RemoveTextOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveTextOperation.class);

	private transient long countItemsToProcess;
	/**
	 * An AtomicLong is used because the parallel stream increments it from several threads at
	 * once. The progress methods treat null as not yet started.
	 */
	private transient AtomicLong countItemsProcessed;
	
	/**
	 * Returns the item's MD5 digest. When that is null or empty, it falls back to the "Original
	 * MD5 Digest" property, and it can still return null or an empty string.
	 */
	private String getHash(Item item)
	{
		String md5 = item.getDigests().getMd5();
		if (md5 == null || md5.length() == 0)
		{
			Object originalMd5Digest = item.getProperties().get("Original MD5 Digest");
			if (originalMd5Digest != null)
				md5 = originalMd5Digest.toString();
		} // if

		return md5;
	} // getHash()

	@Override
	public void startTriggered() throws Exception
	{
		LOGGER.info("Starting execution");

		scope = executionContext.evalParameters(scope, this);

		addExecutionLog(iu.getFormattedString("RemoveTextOperation.Log.ScopeQuery", scope));

		executionContext.closeAllTabs();

		// Created before the thread starts, so progress calls made once the thread runs see a
		// counter.
		countItemsProcessed = new AtomicLong(0);

		startTriggerThread = new Thread(() ->
		{
			Case writableCase = executionContext.nuixCase;
			executionContext.nuixCase.withWriteAccess(() ->
			{
				try
				{
					// countItemsToProcess is set only after this search completes, so until then
					// getPercentageComplete returns 0.
					Set<Item> items = writableCase.searchUnsorted(scope);
					countItemsToProcess = items.size();
					addExecutionLog(iu.getNumeralString("RemoveTextOperation.Log.ScopeCount", countItemsToProcess));
					items.parallelStream().forEach(item ->
					{
						// The check is per item: each remaining item calls trackStopped and is
						// skipped, while items already being modified run to the end.
						if (stopRequested)
						{
							trackStopped();
							return;
						} // if

						try
						{
							item.modify(new RemoveTextItemModifierCallback(item));
						} // try

						catch (Throwable e)
						{
							LOGGER.error("Cannot process item " + item.getGuid(), e);
						} // catch

						// The counter is incremented even when modification failed, so it counts
						// items attempted, not items changed.
						countItemsProcessed.incrementAndGet();
					});
				} // try

				catch (Throwable e)
				{
					LOGGER.error("Operation unchecked exception", e);
					exception = e;
					executionState = ExecutionState.ERROR;
				} // catch
			});

			// Runs after the write-access block returns, including when the catch above has
			// recorded ERROR.
			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	} // startTriggered()

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);

		if (countItemsProcessed != null)
		{
			// The processed count is appended directly to the formatted percentage.
			result += iu.getNumeralString("RemoveTextOperation.Progress.ItemsProcessed", countItemsProcessed.get());
		} // if

		return result;
	} // getPrintablePercentageComplete()

	@Override
	protected double getPercentageComplete()
	{
		// For example, 250 processed of 1000 gives 0.25. With no matches, it returns 0.
		if (countItemsToProcess > 0) return countItemsProcessed.get() / (double) countItemsToProcess;
		return 0d;
	} // getPercentageComplete()
} // RemoveTextOperationImplementation
