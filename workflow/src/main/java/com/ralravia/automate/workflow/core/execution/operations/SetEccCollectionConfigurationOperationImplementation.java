/*
 * Resolves an ECC collection configuration on a background thread. The thread evaluates the
 * identifier, loads the configurations from the REST client and asks EccUtils.filter for the one
 * matching configurationIdentifierType. It fails when nothing matches or the match has no tasks.
 * Otherwise it logs the ID, the name and the task descriptions, publishes {ecc_configuration_id}
 * and {ecc_configuration_name}, and calls trackFinished. Failures are kept in exception with the
 * state set to ERROR. percentageComplete and stageName carry progress from the worker thread to
 * the progress getters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.configurations.Configuration;
import com.ralravia.automate.utils.ecc.responses.configurations.Configurations;
import com.ralravia.automate.utils.ecc.responses.tasks.Task;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.util.ArrayList;
import java.util.List;

public class SetEccCollectionConfigurationOperationImplementation extends SetEccCollectionConfigurationOperation
{
	/**
	 * Logged under the parent operation class name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SetEccCollectionConfigurationOperation.class);

	/**
	 * Raw progress: 0.30 during the lookup and 0.99 just before finishing.
	 */
	private transient double percentageComplete;
	private transient String stageName;

	private transient EccUtils utils;

	@Override
	protected void startTriggered() throws Exception
	{
		startTriggerThread = new Thread(() ->
		{
			try
			{
				stageName = "";

				utils = EccUtils.getInstance();
				// Evaluated in place, so the log and error messages show the resolved identifier.
				configurationIdentifier = executionContext.evalParameters(configurationIdentifier, this);

				// Must run before eccRestClient fetches the configurations.
				initializeEccClient();

				// Get configuration according to ID or name, and check if it's valid
				percentageComplete = 0.30;
				stageName = iu.getString("SetEccCollectionConfiguration.Stage.GettingConfiguration");
				Configuration eccConfiguration = null;
				Configurations configurations = eccRestClient.getConfigurations();
				// A null result means no configuration matched and ends the run with an error.
				eccConfiguration = utils.filter(configurations.getConfigurations(), configurationIdentifierType, configurationIdentifier);

				// Check that we've a configuration identifier that represents something
				if(eccConfiguration == null)
				{
					throw new Exception(iu.getFormattedString("SetEccCollectionConfiguration.Exception.ConfigurationMissing", configurationIdentifierType.toString(), configurationIdentifier));
				}

				addExecutionLog(iu.getFormattedString("SetEccCollectionConfiguration.Log.ConfigurationId", eccConfiguration.getId()));
				addExecutionLog(iu.getFormattedString("SetEccCollectionConfiguration.Log.ConfigurationName", eccConfiguration.getName()));

				// Check that we actually have tasks
				List<String> taskNames = new ArrayList<>();

				// Each task contributes its type description, and an empty list marks the
				// configuration invalid, so a match alone is not enough.
				for(Task task : eccConfiguration.getTasks())
				{
					taskNames.add(task.getTaskType().getDescription());
				}

				if(taskNames.size() == 0)
				{
					throw new Exception(iu.getFormattedString("SetEccCollectionConfiguration.Exception.InvalidConfiguration", eccConfiguration.getName()));
				}

				// The count goes in beside the joined list, e.g. two tasks described A and B give
				// 2 and "(A, B)".
				addExecutionLog(iu.getNumeralFormattedString("SetEccCollectionConfiguration.Log.ConfigurationTasks", taskNames.size(), "(" + String.join(", ", taskNames) + ")"));

				// These are put only after both checks pass, so this run never publishes a missing
				// or task-less configuration.
				executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_configuration_id}", String.valueOf(eccConfiguration.getId()))));
				executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_configuration_name}", eccConfiguration.getName())));

				percentageComplete = 0.99;
				trackFinished();
			}
			catch(Throwable e)
			{
				// Throwable is caught because the thread has no caller left, so exception and
				// executionState are the only failure report.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		// Shadows the field; the normalized value is formatted with two decimals and the stage
		// label is appended after " / " when present.
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if(stageName != null && stageName.length() > 0)
		{
			result = result + " / " + stageName;
		}

		return result;
	}
}
