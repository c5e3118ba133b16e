/*
 * Resolves an ECC case on a background thread and publishes it for later operations. The thread
 * evaluates the identifier and loads the cases from the REST client. It asks EccUtils.filter for a
 * match by caseIdentifierType. If nothing matches and createCaseIfNotExists is set, it creates a
 * case under a name not already taken. On success it stores {ecc_case_id}, {ecc_case_name} and
 * {ecc_case_created} as execution parameters and calls trackFinished. Any throwable is kept in
 * exception with the state set to ERROR. The worker thread writes percentageComplete and
 * stageName, and the progress getters read them.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccIdentifierType;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.cases.Case;
import com.ralravia.automate.utils.ecc.responses.cases.Cases;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import org.apache.commons.lang3.NotImplementedException;

public class SetEccCaseOperationImplementation extends SetEccCaseOperation
{
	/**
	 * The logger is taken for the parent operation class, so entries appear under
	 * SetEccCaseOperation's name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SetEccCaseOperation.class);

	/**
	 * Raw progress fraction set at milestones: 0.30 while looking up, 0.60 while creating and 0.99
	 * before finishing; transient keeps it out of Java serialization.
	 */
	private transient double percentageComplete;
	/**
	 * Reset to empty at start, so getPrintablePercentageComplete shows only the percentage until
	 * the first stage label is set.
	 */
	private transient String stageName;

	private transient EccUtils utils;

	@Override
	protected void startTriggered() throws Exception
	{
		// The work runs off the calling thread, so startTriggered returns at once and results come
		// back only through fields and execution parameters.
		startTriggerThread = new Thread(() ->
		{
			try
			{
				stageName = "";

				utils = EccUtils.getInstance();
				// The field is overwritten with the evaluated value, so placeholders set by
				// earlier operations are resolved before the lookup and the error messages.
				caseIdentifier = executionContext.evalParameters(caseIdentifier, this);

				// Must run before eccRestClient is used to fetch cases.
				initializeEccClient();

				// Get case according to ID or name
				percentageComplete = 0.30;
				stageName = iu.getString("SetEccCaseOperation.Stage.GettingCase");
				Case eccCase = null;
				Cases eccCases = eccRestClient.getCases();
				// A null result is treated as no match and sends control to the creation branch.
				eccCase = utils.filter(eccCases.getCases(), caseIdentifierType, caseIdentifier);

				// Case found
				if(eccCase != null)
				{
					// The value the user supplied is logged as given, and the other attribute
					// comes from the found case; for a regex both the resolved ID and name are
					// logged, since the pattern is neither.
					switch(caseIdentifierType)
					{
					case ID:
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseId", caseIdentifier));
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseName", eccCase.getName()));
						break;
					case NAME:
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseName", caseIdentifier));
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseId", eccCase.getId()));
						break;
					case NAME_REGEX:
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseNameRegex", caseIdentifier));
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseId", eccCase.getId()));
						addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseName", eccCase.getName()));
						break;
					default:
						throw new NotImplementedException("Case identifier type " + caseIdentifierType + " not supported");
					}

					// ecc_case_created is "false" here because an existing case was reused; the
					// creation branch sets it to "true".
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_id}", String.valueOf(eccCase.getId()))));
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_name}", eccCase.getName())));
					executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_created}", "false")));
				}
				// Case doesn't exist
				else
				{
					if(createCaseIfNotExists)
					{
						stageName = iu.getString("SetEccCaseOperation.Stage.CreatingCase");
						addExecutionLog(iu.getString("SetEccCaseOperation.Log.CouldNotFindCase"));

						percentageComplete = 0.60;
						Case createCase = new Case();

						// Looking up by NAME reuses the identifier as the new name; for ID or
						// NAME_REGEX the separate caseName is evaluated instead, e.g. an unmatched
						// ID "42" creates a case named from caseName.
						if(caseIdentifierType == EccIdentifierType.NAME)
						{
							createCase.setName(caseIdentifier);
						}
						else
						{
							createCase.setName(executionContext.evalParameters(caseName, this));
						}

						// Checked against the list fetched earlier; if a case already has this
						// name, creation is refused instead of adding a second case with that
						// name.
						boolean cloneCaseNameExists = utils.containsName(eccCases.getCases(), createCase.getName());

						if(cloneCaseNameExists)
						{
							throw new Exception(iu.getFormattedString("SetEccCaseOperation.Error.CannotCreateCase_NameExists", createCase.getName()));
						}
						else
						{
							// The Case returned by createCase, not the local request object, is
							// what gets logged and published.
							createCase.setId(0);
							eccCase = eccRestClient.createCase(createCase);

							addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseId", eccCase.getId()));
							addExecutionLog(iu.getFormattedString("SetEccCaseOperation.Log.CaseName", eccCase.getName()));

							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_id}", String.valueOf(eccCase.getId()))));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_name}", eccCase.getName())));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{ecc_case_created}", "true")));
						}
					}
					else
					{
						// Reached only when nothing matched and creation is disabled; the message
						// carries the identifier type and the evaluated identifier.
						throw new Exception(iu.getFormattedString("SetEccCaseOperation.Error.CaseDoesNotExist", caseIdentifierType.toString(), caseIdentifier));
					}
				}

				percentageComplete = 0.99;
				trackFinished();
			}
			catch(Throwable e)
			{
				// Throwable is caught because startTriggered has already returned, so failures can
				// only be reported through exception and executionState.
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
		// This local shadows the field and takes the normalized value, not the raw fraction; e.g.
		// 0.3 with stage "Getting case" prints "30.00% / Getting case".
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
