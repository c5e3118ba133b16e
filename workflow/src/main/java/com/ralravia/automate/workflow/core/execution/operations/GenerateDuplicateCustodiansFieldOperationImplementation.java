/*
 * Writes a UTF-8 CSV that gives, for the audited, non-excluded family members of each top-level
 * item in a production set, the custodians of that item's top-level duplicates. startTriggered
 * opens the writer and writes the header on the calling thread. It then starts a background thread
 * that counts produced items, searches the top-level ones and processes them in parallel
 * partitions that share one writer under a lock. Worker threads update the stage counters, and the
 * two progress methods read them, so progress can be polled while the thread runs. On success the
 * output path is published as a built-in parameter and the writer is closed; failures are recorded
 * in the exception and execution state fields.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;

public class GenerateDuplicateCustodiansFieldOperationImplementation extends GenerateDuplicateCustodiansFieldOperation
{
	
	/**
	 * The logger is keyed to the parent operation class rather than to this one.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateCustodiansFieldOperation.class);
	
	/**
	 * Progress state; transient, so Java serialization skips these fields.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	/**
	 * Counts family members processed; incremented concurrently by workers, hence atomic, and
	 * reset to 0 at each start.
	 */
	private transient AtomicLong stageItems = new AtomicLong(0);
	/**
	 * Count of every item matching has-production-set:1, used as the progress denominator and
	 * compared with stageItems at the end.
	 */
	private transient AtomicLong stageTotalItems = new AtomicLong(0);

	/**
	 * Holds the evaluated path at first and is replaced by the absolute path once the file opens;
	 * that absolute form is what gets published and logged.
	 */
	private transient String effectiveCsvPath;
	/**
	 * Shared by all worker partitions; each family's rows are written inside a synchronized block
	 * on this object so rows from different threads do not interleave.
	 */
	private transient BufferedWriter bufferedWriter;
	
	/**
	 * Copies the collection into a new list and sorts it by natural order, leaving the input
	 * unchanged; e.g. {"b","a"} gives [a, b].
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) 
	{
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}
	
	@SuppressWarnings("Duplicates")
	@Override
	public void startTriggered() throws Exception 
	{
		// Record count passed to ItemsUtils.getPartitionerChunkSize to size each parallel
		// partition.
		final int recordBuffer = 1000;
		
		stageCount = 1;
		stageId = 0;
		
		executionContext.closeAllTabs();
		// Reset so a rerun of this instance starts its progress from zero.
		stageItems.set(0);
		
		LOGGER.info("Unpacking path: " + this.resultsCsvPath);
		// Resolves parameter placeholders in the configured path before a File is built from it.
		effectiveCsvPath = executionContext.evalParameters(this.resultsCsvPath, this);
		
		File outputFile = new File(effectiveCsvPath);
		try 
		{
			// Make sure we can create the output
			// if the parent directory doesn't exist
			if(!outputFile.getParentFile().exists())
			{
				// Try to create the parent directory
				outputFile.getParentFile().mkdirs();
			}
			
			// Files.newOutputStream with no options creates the file or truncates an existing one,
			// so a rerun overwrites earlier output.
			bufferedWriter=new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outputFile.toPath()),StandardCharsets.UTF_8));
			// A byte order mark first, so readers that check for one detect UTF-8.
			bufferedWriter.write("\ufeff");
			effectiveCsvPath = outputFile.getAbsolutePath();
		} 
		catch (IOException e1) 
		{
			// On failure the method returns before the worker thread is created, so nothing more
			// is written.
			LOGGER.error("Cannot create file at default location.", e1);
			this.exception = e1;
			this.executionState = ExecutionState.ERROR;
			return;
		}

		// Write CSV header
		if (originalFieldDocIds)
		{
			// The DocID column is present only when document numbers are requested, matching the
			// row layout the workers write.
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemDocID")));
			bufferedWriter.write(",");
		}
		bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.ItemGUID")));
		bufferedWriter.write(",");
		// The last column depends on the inclusiveness option; only ALTERNATE and ALL are handled,
		// and any other value throws here on the calling thread.
		if (this.fieldsInclusiveness == FieldsInclusiveness.ALTERNATE)
		{
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AlternateCustodians")));
		}
		else if (this.fieldsInclusiveness == FieldsInclusiveness.ALL)
		{
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateCustodiansFieldOperation.CSVHeader.AllCustodians")));
		}
		else
		{
			throw new NotImplementedException(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Exception.UnexpectedOption", this.fieldsInclusiveness));	
		}
		// Rows end with a bare \n.
		bufferedWriter.write("\n");

		// Searching and writing run on this thread so startTriggered returns at once; progress is
		// reported through the stage fields.
		startTriggerThread = new Thread(() -> 
		{
			try 
			{
				stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.GettingItemsCount");

				String query = "has-production-set:1";
				// The denominator counts every produced item, not only top-level ones, because
				// rows are written per family member.
				stageTotalItems.set(executionContext.nuixCase.count(query));

				// Only top-level items are iterated; each family is reached through its top-level
				// item.
				query = "has-production-set:1 flag:top_level";
				Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
				LOGGER.info("Searching for (" + query + ") produced " + FormattingUtils.itemsCountToDisplay(items.size()));
				addExecutionLog(iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Log.UpdateItemsCount", stageTotalItems.get()));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.Inclusiveness", new Object[]{ this.fieldsInclusiveness }));
				
				stageName = iu.getString("GenerateDuplicateCustodiansFieldOperation.Stage.OutputtingField");

				FixedSizeChunkPartitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, ItemsUtils.getPartitionerChunkSize(recordBuffer, this));
				Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) ->
				{
					// Checked once per partition and again before each item, so a stop request
					// ends work at the next item boundary.
					if (stopRequested)
					{
						trackStopped();
						return;
					}
					
					while(iterator.hasNext())
					{
						Item item = iterator.next();
						try
						{
							if(stopRequested)
							{
								trackStopped();
								return;
							}
							
							// A TreeSet sorts custodians and drops repeats; e.g. duplicates with
							// custodians B, A, B give [A, B].
							Set<String> alternateCustodians = new TreeSet<String>();
							
							for (Item duplicateItem : item.getDuplicates())
							{
								// Only top-level duplicates contribute, and null custodians are
								// skipped.
								if (duplicateItem.isTopLevel())
								{
									String custodian = duplicateItem.getCustodian();
									if (custodian != null)
									{
										alternateCustodians.add(custodian);
									}
								}
							}
							
							// Gets value for alternate or all custodians, depending on setting
							if (this.fieldsInclusiveness != FieldsInclusiveness.ALL)
							{
								// For ALTERNATE the item's own custodian is removed; e.g. own
								// custodian A with duplicate custodians [A, B] leaves just B.
								String custodian = item.getCustodian();
								if (custodian != null)
								{
									alternateCustodians.remove(item.getCustodian());
								}
							}
							else
							{
								// Include the item's own custodian as well
								String custodian = item.getCustodian();
								// For ALL the own custodian is added; with the same example and a
								// separator of "; " the field becomes "A; B".
								if (custodian != null)
								{
									alternateCustodians.add(item.getCustodian());
								}
							}
							
							// A variable is used here to avoid calling the operation repeatedly
							String output = FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians));
							
							// The value computed for the top-level item is written for every
							// member of its family.
							List<Item> familyItems = item.getFamily();
							if (originalFieldDocIds)
							{
								// The lock is held for a whole family, so its rows stay contiguous
								// in the file.
								synchronized(bufferedWriter)
								{
									for (Item familyItem : familyItems)
									{
										// Unaudited or excluded members are skipped and not
										// counted in stageItems.
										if (!familyItem.isAudited() || familyItem.isExcluded())
										{
											continue;
										}
										// Counted once per family member, whether it then writes
										// several rows or none.
										stageItems.incrementAndGet();
										try
										{
											// A HashSet collapses repeated document numbers so one
											// row is written per distinct number, in no fixed
											// order.
											Set<String> docIds = new HashSet<String>();
											
											for (ProductionSetItem productionSetItem : familyItem.getProductionSetItems())
											{
												docIds.add(productionSetItem.getDocumentNumber().toString());
											}
											
											// e.g. a member with numbers D1 and D2 in two
											// production sets gets two rows differing only in the
											// first column.
											for (String docId : docIds)
											{
												bufferedWriter.write(docId);
												bufferedWriter.write(",");
												bufferedWriter.write(familyItem.getGuid());
												bufferedWriter.write(",");
												bufferedWriter.write(output);
												bufferedWriter.write("\n");
											}
										}
										catch (IOException e)
										{
											// A write failure records the error and ends this
											// partition's loop.
											LOGGER.error("Cannot write to file", e);
											this.setErrorMessage(e.getLocalizedMessage());
											this.exception = e;
											executionState = ExecutionState.ERROR;
											return;
										}
									}
								}
							}
							else
							{
								synchronized(bufferedWriter)
								{
									for (Item familyItem : familyItems)
									{
										if (!familyItem.isAudited() || familyItem.isExcluded())
										{
											continue;
										}
										stageItems.incrementAndGet();
										try
										{
											bufferedWriter.write(familyItem.getGuid());
											bufferedWriter.write(",");
											// Same encoded custodian list as output, recomputed
											// for each row.
											bufferedWriter.write(FormattingUtils.encodeForCsv(String.join(separator, alternateCustodians)));
											bufferedWriter.write("\n");
										}
										catch (IOException e)
										{
											LOGGER.error("Cannot write to file", e);
											this.setErrorMessage(e.getLocalizedMessage());
											this.exception = e;
											executionState = ExecutionState.ERROR;
											return;
										}
									}
								}
							}
						}
						catch(Throwable exc)
						{
							// Any other failure on an item is logged with its GUID and ends this
							// partition's loop; rows already written stay in the file.
							LOGGER.error("Cannot process item " + item.getGuid(), exc);
							this.setErrorMessage(exc.getLocalizedMessage());
							this.exception = exc;
							this.executionState = ExecutionState.ERROR;
							return;
						}
					}
				}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				// A mismatch, for example from produced family members skipped as unaudited or
				// excluded, is reported as a warning, not an error.
				if (stageTotalItems.get() != stageItems.get())
				{
					addWarning(iu.getNumeralFormattedString("GenerateDuplicateCustodiansFieldOperation.Warning.ProductionSetsContains", stageTotalItems.get(), iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Warning.ProcessedStageItems", stageItems.get())));
				}
				LOGGER.info("Done, wrote " + stageItems.get() + " lines");
				if(stopRequested)
				{
					bufferedWriter.close();
					trackStopped();
					return;
				}
				
				// The output path is published before the writer closes, and only when not
				// stopped; a stopped run closes the writer without publishing the path.
				executionContext.getExecutionBuiltInParameters()
					.put(trackParameter(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath)));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateCustodiansFieldOperation.Log.OutputCSV", new Object[] { effectiveCsvPath }));
				// Closing flushes the buffered rows; the operation is marked finished only after
				// that.
				bufferedWriter.close();
				trackFinished();
			} 
			catch (Throwable e) 
			{
				// Failures outside per-item processing, such as the search or the final close, are
				// caught here.
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		}); // end of thread

		// Start the thread
		startTriggerThread.setName("Automate - Operation "+this.getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Stops the running background task.
	 */
	@Override
	@SuppressWarnings("Duplicates")
	public void stopTriggered() {
		// Stopping is delegated to ItemsUtils; the worker loop separately polls stopRequested
		// between items.
		ItemsUtils.stopBackgroundTask();
	}

	@Override
	protected double getPercentageComplete()
	{
		double stageProgress = 0;
		// Avoids dividing by zero when no produced items exist or counting has not run yet.
		if(stageTotalItems.get() != 0)
		{
			stageProgress = (double)stageItems.get() / stageTotalItems.get();
		}
		// With stageCount 1 and stageId 0 this is just stageProgress; e.g. 250 of 1000 gives 0.25.
		double percentageComplete = (stageProgress + stageId) / stageCount;

		// Keep the value below 1.0 until the operation has finished
		if(this.executionState != ExecutionState.FINISHED)
		{
			// While running, a ratio of 1.0 or more is held at 0.9999.
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		// Keep the value above 0 once the operation has started
		if(this.executionState != ExecutionState.NOT_STARTED)
		{
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = -1;

		// If the normalized value is NaN, the percentage part is left out.
		percentageComplete = this.getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			// e.g. 0.25 becomes "25.00%"; later parts join with " / ", giving text like "25.00% /
			// stage name / items processed".
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if(stageName != null && stageName.length() > 0)
		{
			if(result.length() > 0)
			{
				result += " / ";
			}
			result += stageName;
		}

		if(stageItems.get() > 0)
		{
			if(result.length() > 0)
			{
				result += " / ";
			}
			result += iu.getNumeralString("GenerateDuplicateCustodiansFieldOperation.Progress.ItemsProcessed", stageItems.get());
		}

		return result;
	}
}
