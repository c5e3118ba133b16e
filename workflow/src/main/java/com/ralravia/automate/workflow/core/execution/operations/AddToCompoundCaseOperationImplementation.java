/*
 * A worker thread opens each listed case and adds it to the open compound case, skipping any case
 * whose GUID already belongs to a child. It can then close and reopen the compound case so the new
 * children load. stageProgress counts processed locations, and getPercentageComplete divides it by
 * the list size. Before any case is opened, DerbyControlUtils prepares its database. Any Throwable
 * sets ERROR and skips trackFinished.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.nuix.DerbyControlUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.ArrayList;

import nuix.Case;
import nuix.CaseFactory;
import nuix.CompoundCase;
import nuix.DuplicateCaseException;

import org.joda.time.DateTimeZone;

public class AddToCompoundCaseOperationImplementation extends AddToCompoundCaseOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToCompoundCaseOperation.class);

	public AddToCompoundCaseOperationImplementation()
	{
		childCaseLocations = new ArrayList<>();
	}

	/**
	 * stageName is shown beside the percentage, and stageProgress counts locations handled so far,
	 * whatever their outcome.
	 */
	private transient String stageName;
	private transient long stageProgress;
	private transient DerbyControlUtils derbyControlUtils;

	@Override
	public void startTriggered() throws Exception
	{
		LOGGER.info("Starting execution");
		executionContext.closeAllTabs();

		stageName = "";
		stageProgress = 0;

		startTriggerThread = new Thread(() -> {
			try
			{
				// Only a compound case can take children. Otherwise the exception thrown here is
				// caught below and the run ends in ERROR.
				if (!executionContext.nuixCase.isCompound())
				{
					throw new Exception(iu.getFormattedString("AddToCompoundCaseOperation.Exception.CannotAddSubCases", executionContext.nuixCase.getLocation()));
				}

				derbyControlUtils = new DerbyControlUtils(executionContext, this);

				CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();

				String timeZoneId = null;
				// If the text comes back unchanged, the parameter is unresolved and timeZoneId
				// stays null. If it resolves to an empty string, timeZoneId is "". An ID that
				// cannot be parsed is logged and also leaves null. Only a non-empty parsed ID is
				// ever applied below.
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
				if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter))
				{
					if (evaluatedTimezoneIdParameter.length() > 0)
					{
						try
						{
							DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
							timeZoneId = dateTimeZone.getID();
							LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
						}
						catch (Exception e)
						{
							LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
						}
					}
					else
					{
						timeZoneId = "";
					}
				}

				for (String caseLocation : childCaseLocations)
				{
					// Each location is resolved for parameters and trimmed again at run time,
					// after normalize has already trimmed the raw text.
					File caseDirectory = new File(executionContext.evalParameters(caseLocation, this).trim());

					// Log status to processing log
					addExecutionLog(iu.getFormattedString("AddToCompoundCaseOperation.Log.AddingCase", caseDirectory.getAbsolutePath()));
					stageName = iu.getFormattedString("AddToCompoundCaseOperation.Stage.AddingCase", caseDirectory.getName());

					try
					{
						// Prepare the case database before opening the case
						derbyControlUtils.prepareExistingCase(caseDirectory.getAbsolutePath());
						// Open and add child case to current compound case
						Case childCase = caseFactory.open(caseDirectory);

						// The time zone is set on the compound case, not the child, and is set
						// again for each child opened.
						if (timeZoneId != null && timeZoneId.length() > 0)
						{
							executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
						}
						
						boolean childCaseAlreadyExists = false;

						// Request all exists child case of compound case
						for (Case existingChildCase : ((CompoundCase)executionContext.nuixCase).getChildCases())
						{

							// Cases are compared by GUID, so the same case reached through a
							// different path still counts as present.
							if (existingChildCase.getGuid().equals(childCase.getGuid()))
							{
								// If there is been child case which has same
								// case GUID with the current processing case
								// then it's already exist to the compound case
								// and should skip .
								childCaseAlreadyExists = true;
								break;
							}
						}

						if (childCaseAlreadyExists)
						{
							LOGGER.info("Child case exists in compound case: " + caseDirectory.getPath());
							addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ChildCaseExistsInCompoundCase"));
							// The child was opened only for the check, so it is closed again when
							// it is not added.
							childCase.close();
						}
						else
						{
							// Disable processing queue if there are items in
							// it.
							if (NuixUtils.disablePreviousProcessingQueue(caseDirectory.getAbsolutePath()))
							{
								addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue", caseDirectory.getAbsolutePath()));
							}

							// Disable persistent queue if there are items in
							// it.
							if (NuixUtils.disablePreviousPersistentQueue(caseDirectory.getAbsolutePath()))
							{
								addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", caseDirectory.getAbsolutePath()));
							}

							((CompoundCase)executionContext.nuixCase).addChildCase(childCase);
						}
					}
					catch (DuplicateCaseException e)
					{
						// A duplicate only warns, and the loop moves on to the next location.
						addWarning(e.getLocalizedMessage());
					}

					// Counted for every location, including skipped and duplicate cases. With 2 of
					// 4 done, progress is 0.5.
					++stageProgress;
				}

				if (!skipReloadingCompoundCase)
				{
					// Reload the compound case in order for the new child cases to be loaded
					addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ReloadingCompoundCase"));
					File compoundCaseLocation = executionContext.nuixCase.getLocation();

					// The compound case is closed before its queues are disabled and its database
					// is prepared. The reopened case is then assigned back to
					// executionContext.nuixCase, so later operations use the reloaded case.
					executionContext.closeNuixCase();

					// Disable processing queue if there are items in it.
					if (NuixUtils.disablePreviousProcessingQueue(compoundCaseLocation.getAbsolutePath()))
					{
						addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue", compoundCaseLocation.getAbsolutePath()));
					}

					// Disable persistent queue if there are items in it.
					if (NuixUtils.disablePreviousPersistentQueue(compoundCaseLocation.getAbsolutePath()))
					{
						addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", compoundCaseLocation.getAbsolutePath()));
					}

					// Prepare the compound case database before reopening it
					derbyControlUtils.prepareExistingCase(compoundCaseLocation.getAbsolutePath());

					executionContext.nuixCase = caseFactory.open(compoundCaseLocation);
					
					// The time zone is applied again after reopening, and the log shows its
					// display name.
					if (timeZoneId != null && timeZoneId.length() > 0)
					{
						executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
						
						addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
					}
				}
				else
				{
					addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.SkippingReloadingCompoundCase"));
				}

			}
			catch (Throwable e)
			{
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			// Reached only when the try block ends without a Throwable.
			trackFinished();
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();

	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0)
		{
			// The separator is added even when the percentage is missing, giving " / stage name"
			// in that case.
			result += " / " + stageName;
		}
		return result;
	}

	@Override
	protected double getPercentageComplete()
	{
		double percentageComplete = 0;
		if (childCaseLocations != null && childCaseLocations.size() > 0)
		{
			// A plain ratio with no clamping. It is 0 when no locations are set, and 1 once every
			// location has been handled.
			percentageComplete = (double) stageProgress / (double) childCaseLocations.size();
		}
		
		return percentageComplete;
	}
}
