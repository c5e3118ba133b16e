/*
 * Runs one SQL statement in a worker thread. The calling thread first resolves the connection
 * settings and the query. The worker opens a connection through SqlUtils, prepares the query, runs
 * it with executeUpdate, logs the outcome and closes the connection. Any failure before the update
 * runs, including a failed connection (which also adds a warning), ends the operation in ERROR
 * without trackFinished. A failed statement becomes only a warning, and the operation still
 * finishes. stageName and stageId tell the progress getters which step is running.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.ralravia.automate.workflow.core.utils.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlCommandOperationImplementation extends SqlCommandOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlCommandOperation.class);

	private transient Connection connection;
	private transient String stageName;
	/**
	 * 1 while connecting and 2 while running the command; getPercentageComplete maps it to a
	 * fraction.
	 */
	private transient int stageId;

	@Override
	protected void startTriggered() throws Exception
	{
		// Resolved before the thread starts, so the worker only reads final values; the password
		// goes through protected evaluation.
		username = executionContext.evalParameters(username, this);
		password = executionContext.evalProtectedParameter(password);
		databaseName = executionContext.evalParameters(databaseName, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		sqlQuery = executionContext.evalParameters(sqlQuery, this);

		// For other database types, instance and domain are passed to SqlUtils unevaluated.
		if(sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL)
		{
			instance = executionContext.evalParameters(instance, this);
			domain = executionContext.evalParameters(domain, this);
		}

		startTriggerThread = new Thread(() ->
		{
			try
			{
				// Creates a connection to the specified SQL server with the chosen database
				try
				{
					stageName = iu.getString("SqlCommandOperation.Stage.ConnectingToSql");
					stageId = 1;
					// A connection failure adds a warning and is rethrown, so the outer catch
					// still marks the operation as ERROR.
					connection = SqlUtils.createConnection(sqlPlatform, sqlServerName, port, instance, domain, databaseName, sqlEncryption, username, password, executionContext, this);
				}
				catch(SQLException e)
				{
					addWarning(iu.getString("SqlCommandOperation.Warning.UnableToCreateConnection"));
					LOGGER.warn("Unable to create connection to SQL server");

					throw e;
				}

				// Outside the inner try, so a prepare failure goes to the outer catch and ends in
				// ERROR.
				PreparedStatement statement = connection.prepareStatement(sqlQuery);

				// Try to run SQL command
				try
				{
					stageName = iu.getString("SqlCommandOperation.Stage.RunningCommand");
					stageId = 2;
					// JDBC returns 0 for statements that change no rows, such as the default
					// CREATE DATABASE, which logs plain success; e.g. 3 logs the row count.
					int updatedRows = statement.executeUpdate();

					if(updatedRows == 0)
					{
						addExecutionLog(iu.getString("SqlCommandOperation.Log.SuccessfullyRanCommand"));
					}
					else
					{
						addExecutionLog(iu.getNumeralString("SqlCommandOperation.Log.UpdatedRows", updatedRows));
					}
				}
				catch(SQLException e)
				{
					// A failed statement is only a warning, so the connection is still closed and
					// trackFinished still runs.
					LOGGER.warn("Unable to run SQL command: " + e.getMessage());
					addWarning(iu.getFormattedString("SqlCommandOperation.Warning.UnableToRunSqlCommand", e.getLocalizedMessage()));
				}

				connection.close();
			}
			catch(Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				// Returning here skips trackFinished, so an errored run is never marked finished.
				return;
			}

			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		// Only stage 1 reports 0.0001; every other value of stageId, including the running stage,
		// reports 0.25.
		if(stageId == 1)
		{
			return 0.0001;
		}
		else
		{
			return 0.25;
		}
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// The separator appears only when a percentage was formatted, and stageName is then
		// appended.
		if(result.length() > 0)
		{
			result += " / ";
		}
		result += stageName;

		return result;
	}
}
