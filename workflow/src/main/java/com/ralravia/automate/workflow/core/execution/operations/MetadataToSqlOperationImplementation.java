/*
 * Exports metadata of case items to a SQL table. startTriggered evaluates the settings, resolves
 * the metadata profile and returns at once, leaving the work to a background thread. That thread
 * checks the database and table names, opens a Jdbi connection and searches the scope. If the
 * record count query fails it creates the table, with column types taken from the first non-null
 * value of each field; if the count succeeds it only works out the column names and types. Items
 * are then split into fixed-size chunks processed in parallel, each chunk building one row per
 * item bound to :col0..:colN in profile order and inserting the rows as one batch, while atomic
 * counters feed the progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.metadatatosql.MetadataToSqlDao;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.sql.MetadataPayload;
import com.ralravia.automate.workflow.core.utils.sql.SqlUtils;
import com.ralravia.common.ByteSize;
import com.ralravia.util.expression.MultiValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.StatementException;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class MetadataToSqlOperationImplementation extends MetadataToSqlOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataToSqlOperation.class);

	/**
	 * Counts items flagged while their row was built, plus every item of a chunk whose batch
	 * insert threw; worker threads update it, hence atomic.
	 */
	private transient AtomicLong itemsWithErrors = new AtomicLong();
	/**
	 * Set once after the scope search; it stays zero until then, which both progress methods read
	 * as still connecting.
	 */
	private transient long itemsInScope;

	private transient List<Item> items = null;
	/**
	 * This counter and itemsExportedMetadata are incremented together for each item, and each is
	 * worth half of the progress value.
	 */
	private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();

	private transient Set<String> rubyFieldNames;

	/**
	 * Indexed by position in the metadata profile; an entry stays null when no item in scope
	 * yields a non-null value for that field.
	 */
	private transient String[] sqlColumnTypes;

	/**
	 * Column names in profile order: position i is bound to the :col{i} parameter of the insert.
	 */
	private transient List<String> columns;

	private transient Jdbi metadataDbi;
	private transient MetadataToSqlDao dao;

	// Characters allowed in SQL database, table and column names
	private final transient String whitelist = "^[a-zA-Z0-9_ -]+$";

	/**
	 * The default constructor
	 */
	public MetadataToSqlOperationImplementation() {
		// Created once here; whichever table branch runs appends to this list.
		this.columns = new ArrayList<String>();
	}

	/**
	 * Builds the connection string from the platform and server settings, creates the Jdbi
	 * instance and obtains the DAO, failing here if the database cannot be reached.
	 */
	private void createConnection() throws SQLException, StatementException {
		String connectionString = SqlUtils.getConnectionString(sqlPlatform, sqlServerName, port, instance, domain,
				databaseName, sqlEncryption, username, password, executionContext, this);

		metadataDbi = null;

		// Credentials go to Jdbi separately only when both are non-empty; if either is blank, Jdbi
		// gets the connection string alone.
		if (!(username.equals("") || password.equals(""))) {
			metadataDbi = Jdbi.create(connectionString, username, password);
		} else {
			metadataDbi = Jdbi.create(connectionString);
		}

		// The SqlObject plugin has to be installed before onDemand, because onDemand builds the
		// DAO from its annotated interface; each DAO call then opens and closes its own handle.
		metadataDbi.installPlugin(new SqlObjectPlugin());

		dao = metadataDbi.onDemand(MetadataToSqlDao.class);
		// Runs a query at once so that connection errors surface before any item search.
		dao.checkConnection();
		LOGGER.info("SQL connected to " + connectionString);
	}

	/**
	 * Converts an unformatted metadata value into something JDBC can bind: ByteSize to its numeric
	 * value, MultiValue to its string, and a Joda DateTime to a Timestamp with the same epoch
	 * millis. Any other value, null included, passes through as it is. The checks use exact class
	 * equality, so subclasses are not converted.
	 */
	private Object getSqlColumnValue(Object javaType) {
		Object value = javaType;
		if(value != null) {
			if (javaType.getClass().equals(ByteSize.class)) {
				value = ((ByteSize)javaType).getValue();
			}

			if (javaType.getClass().equals(MultiValue.class)) {
				value = ((MultiValue)javaType).toString();
			}

			if (javaType.getClass().equals(DateTime.class)) {
				Instant itemDate = Instant.ofEpochMilli(((DateTime)javaType).getMillis());
				value = Timestamp.from(itemDate);
			}
		}
		
		return value;
	}

	/**
	 * Check the string against the whitelist.
	 * This checks the entire <code>sqlString</code> for characters outside 
	 * the white list and will return <code>false</code> if any such characters appear.
	 * @param sqlString String to check for invalid SQL database name/column name/column value components.
	 * @returns <code>true</code> if <code>sqlString</code> does not contain any invalid SQL database 
	 * name/column name/column value components.
	 * @see #normalizeSqlColumnName
	 */
	private boolean isWhitelistedString(String sqlString) {
		if (sqlString == null) {
			return false;
		}
		return sqlString.matches(whitelist);
	}

	/**
	 * This method will replace invalid SQL characters in a column name with spaces.
	 * @param columnName String to remove invalid SQL database name/column name/column value components.
	 * @returns column name with the invalid SQL database name/column name/column value components removed.
	 * @see #isWhitelistedString
	 */
	private String normalizeSqlColumnName(String columnName) {
		if (columnName == null) {
			return null;
		}

		// Each run of disallowed characters becomes one space, e.g. "Size (MB)" gives "Size  MB ".
		// Any non-empty result therefore matches the whitelist, so the exception below is reached
		// only for an empty name.
		String safeColumnName = columnName.replaceAll("[^a-zA-Z0-9_ -]+", " ");
		if (isWhitelistedString(safeColumnName)) {
			addWarning(iu.getFormattedString("MetadataToSqlOperation.Warning.ColumnStrippedCharacters", columnName, safeColumnName));
			return safeColumnName;
		}

		// If the string still doesn't match, there's a problem
		throw new IllegalArgumentException(iu.getFormattedString("MetadataToSqlOperation.Log.InvalidColumnName", columnName, iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));

	}
	
	/**
	 * Picks the column type from the exact runtime class of a sample value. SQL Server types are
	 * bracketed; other values, strings and MultiValue included, become text. The text strings must
	 * stay identical to the ones compared in the insert loop, which uses them to choose formatted
	 * evaluation.
	 */
	private String mapMetadataToSqlType(Object javaType) {
		if (javaType.getClass().equals(Boolean.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[BIT]" : "BOOLEAN";
		}

		if (javaType.getClass().equals(Integer.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[INTEGER]" : "INTEGER";
		}

		if (javaType.getClass().equals(ByteSize.class) || javaType.getClass().equals(Long.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[BIGINT]" : "BIGINT";
		}

		if (javaType.getClass().equals(Float.class) || javaType.getClass().equals(Double.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[FLOAT]" : "REAL";
		}

		if (javaType.getClass().equals(DateTime.class) || javaType.getClass().equals(Date.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[DATETIME]" : "TIMESTAMP";
		}

		return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[NVARCHAR](MAX)" : "TEXT";
	}

	/**
	 * For each profile field it tries items in scope order until one evaluates to non-null,
	 * records that type and adds a nullable, quoted column definition. The DAO then creates the
	 * table in one call. An evaluation that throws is ignored and the next item is tried.
	 */
	private void createTable(MetadataProfile mp) throws StatementException, IllegalArgumentException {
		int metadataCount = 0;
		List<String> boundColumnList = new ArrayList<String>();
		
		sqlColumnTypes = new String[mp.getMetadata().size()];

		for (MetadataItem metadataItem : mp.getMetadata()) {
			Object evaluatedMetadataItem = null;

			// For a field that is empty in every item, this loop evaluates the field on every item
			// in scope.
			for (Item item : items) {
				try {
					evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item,rubyFieldNames);
					if(evaluatedMetadataItem != null) {
						sqlColumnTypes[metadataCount] = mapMetadataToSqlType(evaluatedMetadataItem);
						break;
					}
				} catch (Exception e) {
				}
			}

			String sqlType = null;


			// A non-null value here means the loop broke on a match, because the variable is
			// assigned only when evaluation succeeds and breaks as soon as it is non-null.
			if(evaluatedMetadataItem != null) {
				sqlType = sqlColumnTypes[metadataCount];
			} else {
				addWarning(iu.getFormattedString("MetadataToSqlOperation.Warning.UnableToDetermineType", metadataItem.getLocalisedName()));
				// The column falls back to text, but the sqlColumnTypes entry for this index stays
				// null.
				sqlType = sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[NVARCHAR](MAX)" : "TEXT";
			}

			String currentColumnName = metadataItem.getLocalisedName();

			// Names that already match the whitelist are used verbatim; only the others are
			// rewritten, with a warning.
			if (!isWhitelistedString(currentColumnName)) {
				currentColumnName = normalizeSqlColumnName(metadataItem.getLocalisedName());
			}

			// SQL Server is detected through the database type, while PostgreSQL is matched on the
			// platform constant itself.
			if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
				columns.add(currentColumnName);
				boundColumnList.add(String.format("[%s] %s NULL", currentColumnName, sqlType));

			} else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
				columns.add(currentColumnName);
				boundColumnList.add(String.format("\"%s\" %s NULL", currentColumnName, sqlType));
			}

			metadataCount++;
		}
		String boundColumns = String.join(", ", boundColumnList);
		LOGGER.info("Table columns: " + boundColumns);
		dao.createMetadataTable(sqlPlatform, tableName, databaseName, boundColumns);
	}

	/**
	 * Runs synchronously only up to resolving the metadata profile. A missing or empty profile
	 * sets ERROR and returns before any thread starts; otherwise the export runs on a named thread
	 * and the method returns at once.
	 */
	@Override
	public void startTriggered() throws Exception {
		// Evaluate fields which accept parameters
		scope = executionContext.evalParameters(scope, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		instance = executionContext.evalParameters(instance, this);
		domain = executionContext.evalParameters(domain, this);
		username = executionContext.evalParameters(username, this);
		// The password is evaluated as a protected parameter, not through plain parameter
		// evaluation.
		password = executionContext.evalProtectedParameter(password);
		databaseName = executionContext.evalParameters(databaseName, this);
		tableName = executionContext.evalParameters(tableName, this);

		itemsGeneratedMetadata = new AtomicInteger(0);
		itemsExportedMetadata = new AtomicInteger(0);

		String metadataProfileParameterName = "{metadata_profile}";
		// If evaluating the literal placeholder returns it unchanged, no metadata_profile
		// parameter is defined, so the configured profile is kept.
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile",
					metadataProfileParameterName, metadataProfile));
		} else {
			// The metadata_profile reserved parameter was not replaced, so the
			// configured metadata profile is used
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", metadataProfile));
		}

		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		if (mp == null) {
			// End Immediately
			exception = new Exception(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", metadataProfile));
			executionState = ExecutionState.ERROR;
			return;
		}

		if ((mp.getMetadata() == null) || (mp.getMetadata().size() == 0)) {
			// End Immediately
			exception = new Exception(iu.getFormattedString("MetadataExportOperation.Warning.MetadataProfileInvalid", metadataProfile));
			executionState = ExecutionState.ERROR;
			return;
		}

		// Any Throwable escaping the body sets exception and ERROR. A stop request ends through
		// trackStopped, and every other path ends with the error warning and trackFinished.
		startTriggerThread = new Thread(() -> {
			try {

				// The database and table names are checked against the whitelist before any
				// connection is opened.
				if (!isWhitelistedString(databaseName)) {
					throw new IllegalArgumentException(iu.getFormattedString("MetadataToSqlOperation.Log.InvalidDatabaseName", databaseName, iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));
				}

				if (!isWhitelistedString(tableName)) {
					throw new IllegalArgumentException(iu.getFormattedString("MetadataToSqlOperation.Log.InvalidTableName", tableName, iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));
				}

				// Scripted fields are collected by internal name and passed to every evaluation
				// call below.
				rubyFieldNames = new TreeSet<String>();
				for (MetadataItem metadataItem : mp.getMetadata()) {
					if (MetadataItemUtils.isRubyScript(metadataItem)) {
						rubyFieldNames.add(metadataItem.getName());
						LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
					}
				}

				if (rubyFieldNames.size() > 0) {
					addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",
							String.join(", ", rubyFieldNames)));
				}

				createConnection();

				// A null count afterwards means the count query failed, and that is taken as the
				// signal to create the table or fail.
				Long existingRecordsCount = null;
				try {
					existingRecordsCount = dao.getExistingRecordsCount(sqlPlatform, tableName, databaseName);
					addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.PreviousRecordCount", existingRecordsCount));
				} catch (Exception e) {
					LOGGER.error("Cannot get existing records count", e);
					addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryPreviousRecordCount", ""));
				}

				try {
					executionContext.closeAllTabs();

					String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:" + 0);
					LOGGER.info("Searching for " + scopeQuery);
					addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));
					items = executionContext.nuixCase.search(scopeQuery);
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));

					// When the count query failed, the table is created only if
					// createTableIfNotExists is set; otherwise the run fails with a SQLException.
					if (existingRecordsCount == null) {
						if (createTableIfNotExists) {
							LOGGER.info("Attempting to create table");
							addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.CreatingTable", tableName));
							try {
								createTable(mp);
							} catch (StatementException e) {
								LOGGER.error("Cannot crete table");
								throw new SQLException(iu.getFormattedString("MetadataToSqlOperation.Log.CannotCreateTable", e.getLocalizedMessage()));
							}
						} else {
							throw new SQLException(iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryTable", tableName));
						}
					} else {
						// For an existing table the column types are inferred the same way as in
						// createTable. They only decide how values are evaluated, and the names
						// are not compared with the table's real columns.
						int metadataCount = 0;

						sqlColumnTypes = new String[mp.getMetadata().size()];

						for (MetadataItem metadataItem : mp.getMetadata()) {
							Object evaluatedMetadataItem = null;

							for (Item item : items) {
								try {
									evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item,rubyFieldNames);
									if(evaluatedMetadataItem != null) {
										sqlColumnTypes[metadataCount] = mapMetadataToSqlType(evaluatedMetadataItem);
										break;
									}
								} catch (Exception e) {
								}
							}
							String currentColumnName = metadataItem.getLocalisedName();

							if (!isWhitelistedString(currentColumnName)) {
								currentColumnName = normalizeSqlColumnName(metadataItem.getLocalisedName());
							}

							columns.add(currentColumnName);
							metadataCount++;
						}
					}

					// Builds quoted column names in profile order to pair by position with the
					// :col placeholders. For example, three fields A, B and C give "[A], [B], [C]"
					// on SQL Server and ":col0, :col1, :col2".
					String[] sqlPlatformString = new String[columns.size()];

					for (int i=0; i<columns.size(); i++) {
						if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
							sqlPlatformString[i] = "[" + columns.get(i) + "]";
						} else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
							sqlPlatformString[i] = "\"" + columns.get(i) + "\"";
						}
					}

					List<String> definedColumnValues = new ArrayList<String>();
					for (int i=0; i<columns.size(); i++) {
						definedColumnValues.add(":col" + i);
					}

					String columnNameString = String.join(", ", sqlPlatformString);
					String columnValueString = String.join(", ", definedColumnValues);

					// The chunk size comes from ItemsUtils with 256 as its input, and each chunk
					// becomes one batch insert, so the chunk size bounds the rows per insert.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items,
							ItemsUtils.getPartitionerChunkSize(256, this));

					try {
						// Stop requests are checked before a chunk starts and before each item;
						// the chunk then throws WorkflowExecutionStopRequested instead of
						// inserting its rows.
						Parallel.forEachPartitioned(partitioner, (partition) ->{
							Iterator<Item> iterator = partition;
							// Each chunk keeps its own row list, so no row collection is shared
							// between threads.
							List<MetadataPayload> batches = new ArrayList<MetadataPayload>();
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}

							int threadItemsCount = 0;
							while (iterator.hasNext()) {
								Item item = iterator.next();
								if (stopRequested) {
									throw new WorkflowExecutionStopRequested();
								}

								Map<String, Object> columnValues = new HashMap<String, Object>();

								boolean itemHasErrors = false;

								// The counter is 1-based, so count - 1 is the profile index that
								// keeps values, types and :colN keys aligned.
								int threadMetadataCount = 0;
								for (MetadataItem metadataItem : mp.getMetadata()) {
									threadMetadataCount++;
									Object metadataValue = null;
									try {
										String type = sqlColumnTypes[threadMetadataCount - 1];
										// Text columns get the formatted value; the others get the
										// raw value converted by getSqlColumnValue so that it
										// binds as a typed value. If evaluation throws, the value
										// stays null and the column is written as NULL without
										// flagging the item.
										if (type.equals("TEXT") || type.equals("[NVARCHAR](MAX)")) {
											metadataValue = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
										} else {
											metadataValue = getSqlColumnValue(MetadataItemUtils.evaluateUnformatted(metadataItem, item, rubyFieldNames));
										}
									} catch (Exception e) {
										LOGGER.error("Cannot evaluate item " + item.getGuid() + " metadata " + metadataItem.getLocalisedName() + ", " + e.getMessage());
									}

									// Every colN key is put, null included, so each placeholder in
									// the insert has a binding.
									try {
										if(metadataValue == null) {
											columnValues.put("col" + (threadMetadataCount - 1), null);
										} else {
											columnValues.put("col" + (threadMetadataCount - 1), metadataValue);
										}
									} catch (Exception e) {
										itemHasErrors = true;
										LOGGER.error("Cannot set item " + item.getGuid() + " metadata " + metadataItem.getLocalisedName() + " value " + metadataValue);
									}
								}

								// Both counters move when the row is built, before the insert, so
								// progress reflects rows prepared rather than rows written.
								itemsGeneratedMetadata.incrementAndGet();

								itemsExportedMetadata.incrementAndGet();

								MetadataPayload payload = new MetadataPayload();
								payload.setColumnData(columnValues);
								batches.add(payload);
								threadItemsCount++;

								// The item's outcome is tracked before its chunk is inserted; a
								// later insert failure only adds to itemsWithErrors.
								if (itemHasErrors) {
									itemsWithErrors.incrementAndGet();
									trackItemProcessed(item.getType().getName(), false);
									addOperationRunningLog(iu.getFormattedString("OperationStats.Failed", String.join("/", item.getPathNames())));
								} else {
									trackItemProcessed(item.getType().getName(), true);
									addOperationRunningLog(iu.getFormattedString("OperationStats.Exported", String.join("/", item.getPathNames())));
								}
							}
							// One insert per chunk; if it fails, every item of the chunk is
							// counted as an error and the other chunks carry on.
							try {
								LOGGER.info("Running batch of " + threadItemsCount + " items");
								dao.insertMetadata(sqlPlatform, tableName, databaseName, columnNameString, columnValueString, batches);
								LOGGER.info("Finished running batch");
							} catch (Exception e) {
								LOGGER.error("Cannot run SQL batch", e);
								itemsWithErrors.addAndGet(threadItemsCount);
							}
						}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

					} catch (WorkflowExecutionStopRequested e) {
						trackStopped();
						return;
					} catch (Exception e) {
						LOGGER.warn("Exception thrown while processing items", e);
					}
				} catch (IOException e) {
					LOGGER.error("Error searching scope items: " + scope, e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}


			// Errors are reported as one warning before the run is marked finished.
			if(itemsWithErrors.get() > 0) {
				addWarning(iu.getNumeralString("MetadataExportOperation.Log.ItemsWithErrors", itemsWithErrors.get()));
			}

			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();

		// The operation runs asynchronously, so we return control back immediately
	}

	/**
	 * Each counter contributes half. For example, with 100 items in scope and 40 generated and 40
	 * exported, the result is (20 + 20) / 100 = 0.4. It is clamped to [0.0001, 0.9999], so it
	 * never reads 0 or complete, and it stays at 0.0001 while the scope is unknown.
	 */
	@Override
	protected double getPercentageComplete() {
		if (itemsInScope == 0) {
			return 0.0001;
		}

		// Metadata generation and export each make up half of the completion percent.
		double exportStageWeight = 0.5d;

		double result = ((itemsGeneratedMetadata.get() * (exportStageWeight)) + (itemsExportedMetadata.get() * (exportStageWeight))) / itemsInScope;
		return Math.max(0.0001, Math.min(result, 0.9999));
	}

	/**
	 * Formats the normalized percentage with two decimals, e.g. 0.4 becomes "40.00%". It then
	 * appends either the connecting text, while itemsInScope is zero, or the exporting text with
	 * an item count.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		// Add percentage complete string
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// Add separator
		if (result.length() > 0) {
			result += " / ";
		}

		if (itemsInScope == 0) {
			result += iu.getString("MetadataToSqlOperation.Progress.ConnectingToSql");
		} else if (itemsGeneratedMetadata != null) { // Exporting metadata
			result += iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
			// Both counters rise together, so their average is the number of rows prepared, e.g.
			// 40 and 40 give 40.
			result += iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed",(itemsGeneratedMetadata.get() + itemsExportedMetadata.get()) / 2);

		}

		return result;
	}

}
