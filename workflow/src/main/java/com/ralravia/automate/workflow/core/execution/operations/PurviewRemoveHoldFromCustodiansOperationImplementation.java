/*
 * Runs the custodian hold removal inside the task given to runStartTriggeredThread, after
 * initialize(). For ALL_CASE it asks the Purview client to remove the hold from every custodian.
 * Otherwise it fetches the case's custodians, matches the selection (emails from a file, or ids
 * from JSON) against them, logs how many were not found, and submits removal only for matches. The
 * returned job id is published as a built-in workflow parameter, and the task optionally waits for
 * the job, reporting progress through stageName and percentageComplete.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.purview.operations.HoldOperation;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.DataSourceInputType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class PurviewRemoveHoldFromCustodiansOperationImplementation extends PurviewRemoveHoldFromCustodiansOperation
{
	@Override
	public void startTriggered()
	{
		runStartTriggeredThread(() ->
		{
			initialize();

			stageName = iu.getString("PurviewRemoveHoldFromCustodiansOperation.Stage.PreparingCustodians");
			percentageComplete = 0;

			HoldOperation removeHoldOperation;

			if (inputType == DataSourceInputType.ALL_CASE)
			{
				// Passing null instead of an id set selects all custodians of the case.
				removeHoldOperation = purviewRestClient.removeHoldFromCustodians(purviewCaseId, null);
				addExecutionLog(iu.getString("PurviewRemoveHoldFromCustodiansOperation.Log.RemovedHoldFromAllCustodians"));
			}
			else
			{
				List<Custodian> caseCustodians = purviewRestClient.getCustodians(purviewCaseId);

				Set<String> custodianIds = new HashSet<>();

				int custodiansNotFoundCount;

				switch (inputType)
				{
					case FILE:
					{
						// Lower-casing with Locale.ROOT makes the match independent of the
						// machine's default locale.
						var custodianEmails = readCustodialDataSourcesFile(custodiansFileLocation)
								.stream()
								.map(CustodialDataSourceSubmission::getCustodianEmail)
								.map(email -> email == null ? null : email.toLowerCase(Locale.ROOT))
								.collect(Collectors.toSet());

						for (Custodian caseCustodian : caseCustodians)
						{
							String custodianEmail = null;

							// Both sides are trimmed and lower-cased before they are compared.
							if (caseCustodian.getEmail() != null)
								custodianEmail = caseCustodian.getEmail().trim().toLowerCase(Locale.ROOT);

							// Using remove rather than contains means each file email matches at
							// most once, and whatever is left in the set afterwards is exactly the
							// unmatched emails.
							if (custodianEmails.remove(custodianEmail))
								custodianIds.add(caseCustodian.getId());
						}

						// Example: file emails a@x and b@x, case custodian A@X; only a@x is
						// removed, so one custodian is not found.
						custodiansNotFoundCount = custodianEmails.size();
						break;
					}
					case IDS_JSON:
					{
						// The field is replaced by its evaluated text, so parameter references are
						// resolved before the JSON is parsed.
						custodianIdsJson = executionContext.evalParameters(custodianIdsJson, this);
						// Collecting into a set collapses duplicate ids before they are counted.
						custodianIds.addAll((Collection<String>) SerializationUtils.fromJson(custodianIdsJson));

						var custodianIdsSize = custodianIds.size();

						var caseCustodianIds = caseCustodians.stream().map(MicrosoftGraphObject::getId).collect(Collectors.toSet());
						custodianIds.retainAll(caseCustodianIds);

						// Example: JSON ["1","2","2","9"] gives {1,2,9}, size 3; if the case holds
						// 1 and 2, retainAll leaves two ids and one is not found.
						custodiansNotFoundCount = custodianIdsSize - custodianIds.size();
						break;
					}
					default:
						throw new IllegalArgumentException("Data source input type not supported");
				}

				if (custodiansNotFoundCount > 0)
					addExecutionLog(iu.getNumeralString("PurviewRemoveHoldFromCustodiansOperation.Log.CustodiansNotFound", custodiansNotFoundCount));

				// Filled before the empty check, so it holds the matched ids even when no job is
				// submitted; the ALL_CASE branch does not set it.
				consumptionCustodianIds = new HashSet<>();
				consumptionCustodianIds.addAll(custodianIds);

				// Returning here ends the run with a warning, submits no job and publishes no job
				// id parameter.
				if (custodianIds.isEmpty())
				{
					addWarning(iu.getString("PurviewRemoveHoldFromCustodiansOperation.Log.NoCustodians"));
					return;
				}

				removeHoldOperation = purviewRestClient.removeHoldFromCustodians(purviewCaseId, custodianIds);
				addExecutionLog(iu.getNumeralString("PurviewRemoveHoldFromCustodiansOperation.Log.RemovedHoldFromCustodians", custodianIds.size()));
			}

			stageName = iu.getString("PurviewRemoveHoldFromCustodiansOperation.Stage.RemovingHold");
			percentageComplete = 0.2;

			// When the client returns no operation, no job id parameter is published and nothing
			// is awaited.
			if (removeHoldOperation != null)
			{
				addExecutionLog(iu.getFormattedString("PurviewRemoveHoldFromCustodiansOperation.Log.HoldOperationId", removeHoldOperation.getId()));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_remove_hold_from_custodians_job_id}", removeHoldOperation.getId())));

				// The stop check comes after the job id is published, so a stopped run still
				// leaves that id for later steps.
				if (stopRequested) throw new WorkflowExecutionStopRequested();

				if (waitForCompletion)
					waitForOperationToComplete(removeHoldOperation);
			}
			else
			{
				addExecutionLog(iu.getString("PurviewRemoveHoldFromCustodiansOperation.Log.HoldOperationNotCreated"));
			}
		});
	}
}
