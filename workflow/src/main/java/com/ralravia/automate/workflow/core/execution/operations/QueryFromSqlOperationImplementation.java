/*
 * Runs a SQL query on a background thread and keeps every result row in memory, keyed by its first
 * column. It then optionally copies the other columns onto matching case items as custom metadata,
 * and optionally writes all rows to a UTF-8 CSV. startTriggered evaluates the parameters and
 * starts the thread. The thread moves through stages 1 to 4, updating stageId, stageName and the
 * counters that the progress methods read from other threads. indexedRows and header are filled
 * before the parallel metadata stage, which only reads them; stopTriggered sets the flag that the
 * workers check for each item.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.general.MetadataMatchHeader;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.sql.SqlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class QueryFromSqlOperationImplementation extends QueryFromSqlOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(QueryFromSqlOperation.class);

	private transient Connection connection;
	private transient String effectiveCsvPath;
	private transient BufferedWriter bufferedWriter;
	private transient long itemsInScope;
	/**
	 * Rows keyed by the string form of column one. A later row with the same key replaces the
	 * earlier one, so itemsInScope counts distinct keys, not raw rows.
	 */
	private transient Map<String, Object[]> indexedRows;
	private transient String[] header;
	
	private transient String stageName;
	private transient long stageItems;
	/**
	 * Atomic because the parallel metadata workers increment it at the same time as progress is
	 * read.
	 */
	private transient AtomicLong processedItems;
	private transient long exportedItems;
	private transient int stageId;
	private transient int stageCount;

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		instance = executionContext.evalParameters(instance, this);
		domain = executionContext.evalParameters(domain, this);
		username = executionContext.evalParameters(username, this);
		password = executionContext.evalProtectedParameter(password);
		databaseName = executionContext.evalParameters(databaseName, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		sqlQuery = executionContext.evalParameters(sqlQuery, this);
		
		// Connecting and querying always count as stages, so enabling both outputs gives 4.
		stageCount = 2;
		if(resultsOutputCustomMetadata) stageCount++;
		if(resultsOutputCsv) stageCount++;
		
		stageItems = 0;
		processedItems = new AtomicLong();
		exportedItems = 0; 

		// All work runs on this thread so startTriggered returns at once. Any throwable ends in
		// the ERROR state. A stop during the metadata stage returns after trackStopped. Otherwise
		// trackFinished runs at the end.
		startTriggerThread = new Thread(() -> {
			try {
				// connection setup
				stageId = 1;
				stageName = iu.getString("QueryFromSqlOperation.Stage.ConnectingToSql");

				connection = SqlUtils.createConnection(sqlPlatform, sqlServerName, port, instance, domain, databaseName, sqlEncryption, username, password, executionContext, this);

				try {
					// querying sql
					PreparedStatement statement = connection.prepareStatement(sqlQuery);
					ResultSet resultSet = statement.executeQuery();
					 
					ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
					int columnCount = resultSetMetaData.getColumnCount();
					
					stageId = 2;
					stageName = iu.getString("QueryFromSqlOperation.Stage.QueryingDataFromSql");
					
					header = new String[columnCount];
					for(int j = 1; j <= columnCount; j++) {
						header[j-1] = resultSetMetaData.getColumnName(j);
					}

					indexedRows = new HashMap<String, Object[]>();
					while (resultSet.next()) {
						Object[] row = new Object[columnCount];

						for(int i = 1; i <= columnCount; i++) {
							row[i-1] = resultSet.getObject(i);
						}
						// The key is row[0].toString(), so a null first column throws here and
						// surfaces as the parse warning below before being rethrown.
						indexedRows.put(row[0].toString(), row);
					}

					itemsInScope = indexedRows.size();
					addExecutionLog(iu.getNumeralString("QueryFromSqlOperation.Log.QueriedRows", itemsInScope));

					// Closed here on success; if anything fails before this, the outer catch
					// closes it.
					connection.close();
				}
				catch(Exception e) {
					addWarning(iu.getString("QueryFromSqlOperation.Warning.UnableToParseSqlData"));
					throw e;
				}

				//assigning custom metadata
				if (resultsOutputCustomMetadata)
				{
					stageId = 3;
					stageName = iu.getString("QueryFromSqlOperation.Stage.AssigningMetadata");
					
					// The first column is the match key, so at least one more column is needed to
					// carry a value.
					if (header.length < 2){
						throw new Exception(iu.getString("QueryFromSqlOperation.Exception.MetadataFileMustContainTwoColumn"));
					}

					if (!header[0].equalsIgnoreCase("guid") && !header[0].equalsIgnoreCase("docid")){
						throw new Exception(iu.getString("QueryFromSqlOperation.Exception.FirstColumnMustBeGUID"));
					}

					// Before 7.4.0, updateItemCustomMetadata never resolves DocID keys, so the
					// rows are reported as skipped, but the stage still runs.
					if (header[0].equalsIgnoreCase("docid") && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
						addWarning(iu.getNumeralString("QueryFromSqlOperation.Warning.ItemsSkipped", itemsInScope-1));
					}

					addExecutionLog(iu.getFormattedString("QueryFromSqlOperation.Log.ScopeQuery", scope));
					Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
					
					stageItems = itemsToUpdate.size();
					addExecutionLog(iu.getNumeralString("QueryFromSqlOperation.Log.ScopeCount", stageItems));
					
					// Items are cut into fixed-size chunks (size derived by ItemsUtils from 256),
					// and each chunk is walked by one worker of the adaptive pool.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(itemsToUpdate, ItemsUtils.getPartitionerChunkSize(256, this));

					try {
						Parallel.forEachPartitioned(partitioner, (iterator) -> {
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
						    while (iterator.hasNext()) {
						    	Item itemToUpdate = iterator.next();
						    	
						    	// Checking per item lets a stop abort in the middle of a chunk;
						    	// the exception leaves forEachPartitioned and is caught below.
						    	if (stopRequested) {
									throw new WorkflowExecutionStopRequested();
								}
						    	
								updateItemCustomMetadata(itemToUpdate);
							}
						}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
					} catch (WorkflowExecutionStopRequested e) {
						// Returning here skips both the CSV stage and trackFinished.
						trackStopped();
						return;
					} catch (Exception e) {
						LOGGER.warn("Exception thrown while processing items", e);
						throw e;
					}
				}

				//writing csv
				if(resultsOutputCsv) {
					stageId = 4;
					stageName = iu.getString("QueryFromSqlOperation.Stage.WritingCsv");
					
					LOGGER.info("Unpacking path: " + resultsCsvPath);
					// The CSV path is evaluated only when this stage is reached, not in
					// startTriggered.
					effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);
	
					addExecutionLog(iu.getFormattedString("QueryFromSqlOperation.Log.OutputCSV", effectiveCsvPath));
	
					try {
						File outputFile = new File(effectiveCsvPath);
						if (!outputFile.getParentFile().exists()) {
							outputFile.getParentFile().mkdirs();
						}
	
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(java.nio.file.Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8));
						// add UTF-8 BOM
						bufferedWriter.write('\ufeff');
						effectiveCsvPath = outputFile.getAbsolutePath();
					} catch (IOException e) {
						LOGGER.error("Cannot create file at default location.", e);
						throw e;
					}
	
					try {
						writeCsvHeader();
						
						// HashMap iteration order, so CSV rows are not in query order.
						for(String key : indexedRows.keySet()) {
							writeToCsv(key);
						}
						
						bufferedWriter.close();
					} catch (IOException e) {
						LOGGER.error("Cannot write data to output file", e);
						throw e;
					}
				}
				
			} catch (Throwable exc) {
				LOGGER.error("Operation unchecked exception", exc);
				try {
					// The connection may be null if createConnection failed, or already closed if
					// the failure came after the query.
					if(connection != null && !connection.isClosed())
					{
						connection.close();
					}
				}catch(SQLException e) {
					LOGGER.warn("Unable to close connection to database");
				}
				this.exception = exc;
				this.executionState = ExecutionState.ERROR;
				return;
			}
			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + this.getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Merges one value into a multi-valued field. The existing value is split on "; " and empty
	 * parts are dropped; the new value is added, and the TreeSet sorts and removes duplicates. For
	 * example, "b; a" plus "a" is stored as "a; b", joined through FormattingUtils.join with
	 * 10000.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, String additionalValue) {
		Set<String> previousValues = new TreeSet<String>();
		if (itemCustomMetadataMap.containsKey(fieldName)){
			// Any existing value of this field is read as its string form.
			String previousValuesString = String.valueOf(itemCustomMetadataMap.get(fieldName));
			String[] splits = previousValuesString.split("; ");
			for (String split: splits){
				if (split.length() > 0) { previousValues.add(split); }
			}
		}
		previousValues.add(additionalValue);
		String result = FormattingUtils.join(previousValues, "; ", 10000);
		itemCustomMetadataMap.put(fieldName, result);
	}

	private void updateItemCustomMetadata(Item itemToUpdate){
		ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();
		String itemGuid = itemToUpdate.getGuid();
		Object[] row = null;
		
		// GUID mode looks up the item's GUID. DocIDs mode takes the first production set document
		// number present in the rows. Any other case leaves row null, so the item is only counted.
		if (metadataMatchHeader == MetadataMatchHeader.GUID){
			row = indexedRows.get(itemGuid);
		}
		else if (metadataMatchHeader == MetadataMatchHeader.DocIDs && executionContext.nuixVersion.compareTo(new Version("7.4.0")) >= 0) {
			Set<ProductionSetItem> productionSetItems = itemToUpdate.getProductionSetItems();
			for(ProductionSetItem productionSetItem : productionSetItems) {
				String key = productionSetItem.getDocumentNumber().toString();
				if(indexedRows.containsKey(key)) {
					row = indexedRows.get(key);
					break;
				}
			}
		}
		
		if(row != null) {
			// In replace mode the raw column object is stored; in append mode its string form is
			// merged.
			for (int i = 1; i <= header.length-1; ++i){
				//i starts with 1, so the key column is skipped
				String columnName = header[i];
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, columnName, row[i].toString());
				}
				else{
					itemCustomMetadataMap.put(columnName, row[i]);
				}
			}
		}
		
		// Counted whether or not a row matched, so processedItems reaches stageItems when the
		// stage ends.
		processedItems.incrementAndGet();
	}
	
	private void writeCsvHeader() throws IOException{
		// Column names are written as-is, without the CSV encoding applied to values.
		bufferedWriter.write(String.join(",", header));
		bufferedWriter.write("\n");
	}
	
	private void writeToCsv(String key) throws IOException{
		Object[] row = indexedRows.get(key);
		
		String[] csvEncodedRow = new String[header.length];
		
		// Each non-null value is CSV-encoded and each null becomes an empty field; exportedItems
		// counts the written rows for progress.
		if(row != null) {
			for(int i=0;i<header.length;i++) {
				//Encode value for CSV
				Object value = row[i]; 
				if(value != null) {
					csvEncodedRow[i] = FormattingUtils.encodeForCsv(row[i].toString());
				}
				else {
					csvEncodedRow[i] = "";
				}
			}
			
			bufferedWriter.write(String.join(",", csvEncodedRow));
			bufferedWriter.write("\n");
			exportedItems++;
		}
	}

	@Override
	protected void stopTriggered() {
		stopRequested = true;
	}
	
	@Override
	protected double getPercentageComplete() {
		// Nothing queried yet (or zero rows) reports the minimum fraction.
		if(itemsInScope == 0) return 0.0001d;
		
		double result = 0.0001d;
		// With both outputs, metadata weighs 90% and CSV 10%. For example, all 200 items processed
		// and 50 of 100 rows exported gives 0.9 + 0.05 = 0.95. Stages 1 and 2 stay at 0.0001.
		if (resultsOutputCustomMetadata && resultsOutputCsv) {
			if(stageId == 3) {
				result = (((double)processedItems.get() * 0.9d) / (double)stageItems);
			}
			else if(stageId == 4) {
				result = (((double)processedItems.get() * 0.9d) / (double)stageItems) + (((double)exportedItems * 0.1d) / (double)itemsInScope);
			}
		}
		else if (resultsOutputCustomMetadata) {
			result = (double)processedItems.get() / (double)stageItems;
		}
		else if (resultsOutputCsv) {
			result = (double)exportedItems / (double)itemsInScope;
		}
		
		// Clamped so progress never shows exactly zero or complete while the thread runs.
		return Math.max(0.0001d, Math.min(result, 0.9999d));
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = getNormalizedPercentageComplete();
		
		// A NaN fraction leaves only the stage name, with no " / " separator.
		if(Double.isNaN(percentageComplete) == false) {
			result = String.format("%.2f%%", percentageComplete * 100) ;
		}
		
		if(result.length() > 0) {
			result = result + " / ";
		}
		
		result = result + stageName;
		
		// The processed-item count is shown only during the metadata stage.
		if(stageId == 3) {
			result = result + " " + iu.getNumeralString("QueryFromSqlOperation.Progress.ItemsProcessed", processedItems.get());
		}
		
		return result;
	}
}
