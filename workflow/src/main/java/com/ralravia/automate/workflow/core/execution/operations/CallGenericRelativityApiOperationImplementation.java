/*
 * Runs the Relativity API call on a background thread: it sets up and licence-checks the
 * Relativity client, evaluates the endpoint and body, and sends the request through the client's
 * generic call. It publishes the status code, the headers as JSON and the body as the
 * {relativity_call_api_response_*} parameters. The code here records the status without testing
 * it, so failures arrive only as exceptions, stored with the ERROR state instead of calling
 * trackFinished. Progress text joins a normalized percentage with an optional stage name.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GenericRelativityApiCallResponse;
import com.ralravia.automate.workflow.core.execution.workflow.ExecutionStateDynamicParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;

public class CallGenericRelativityApiOperationImplementation extends CallGenericRelativityApiOperation
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CallGenericRelativityApiOperation.class);
	private transient double percentageComplete;
	private transient String stageName;



	@Override
	protected void startTriggered() throws Exception
	{
		startTriggerThread = new Thread(() ->
		{
			try
			{
				// Client setup and the licence check come before any evaluation, so an unlicensed
				// instance fails before parameters are touched.
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();

				// Endpoint and body are overwritten with their evaluated values, and the endpoint
				// is trimmed.
				endpoint = executionContext.evalParameters(endpoint, this).trim();
				bodyRaw = executionContext.evalParameters(bodyRaw, this);


				// When evaluation hands back the placeholder unchanged, no value exists for it, so
				// the custom value "Admin Workspace" is set.
				if (executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}"))
				{
					executionContext.getExecutionCustomParameters()
							.put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));
				}

				// Reset to 0 and empty strings before the call, so a call that throws leaves these
				// parameters blank.
				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter(
								"{relativity_call_api_response_code}", String.valueOf(0))));
				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter(
								"{relativity_call_api_response_headers}", "")));
				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter("{relativity_call_api_response_body}", "")));

				UriBuilder uriBuilder = UriBuilder.fromUri(endpoint);
				addExecutionLog(iu.getFormattedString("CallGenericRelativityApiOperation.Log.ApiEndpoint", uriBuilder.toString()));
				// The endpoint passes through UriBuilder and back to a string before it goes to
				// callGenericApiEncoded with the verb and body.
				GenericRelativityApiCallResponse response = relativityRestClient.callGenericApiEncoded(uriBuilder.toString(), verb, bodyRaw);
				

				addExecutionLog(iu.getFormattedString("CallGenericRelativityApiOperation.Log.ApiResponseStatus", response.getCode()));

				Map<String, String> responseHeaders = new HashMap<String, String>();
				// Multiple values of one header are joined with newlines, e.g. "a" and "b" become
				// "a\nb", and a Content-Type header, matched case-insensitively, is also logged.
				for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet())
				{			
					List<Object> headerMultivalues = header.getValue();
					StringBuilder headerFlattenValues = new StringBuilder();
					for (Object headerMultivalue : headerMultivalues)
					{
						if (headerFlattenValues.length() > 0)
						{
							headerFlattenValues.append("\n");
						}
						headerFlattenValues.append(headerMultivalue);
					}
					responseHeaders.put(header.getKey(), headerFlattenValues.toString());

					if (header.getKey().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE))
					{
						addExecutionLog(iu.getFormattedString("CallGenericRelativityApiOperation.Log.ApiResponseEncoding",
								headerFlattenValues.toString()));
					}
				}

				// A null body is logged as size 0 rather than dereferenced.
				if (response.getData() != null)
				{
					addExecutionLog(iu.getFormattedString("CallGenericRelativityApiOperation.Log.ApiResponseSize",
							String.valueOf(response.getData().length())));
				}
				else
				{
					addExecutionLog(iu.getFormattedString(
							"CallGenericRelativityApiOperation.Log.ApiResponseSize", String.valueOf(0)));
				}

				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new StaticParameter(
								"{relativity_call_api_response_code}", String.valueOf(response.getCode()))));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter(
						"{relativity_call_api_response_headers}", SerializationUtils.toJson(responseHeaders))));
				// Held in a local so the anonymous parameter can capture it; it may be null.
				String responseData = response.getData();
				executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(new ExecutionStateDynamicParameter(
								"{relativity_call_api_response_body}", "The Relativity API response body")
						{
							@Override
							public String getProtectedValue()
							{
								return responseData;
							}
						}));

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
	protected double getPercentageComplete()
	{
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";

		// The -1 is replaced at once by getNormalizedPercentageComplete. A NaN result leaves out
		// the percentage; otherwise 0.4567 prints "45.67%". A non-empty stageName adds " / " and
		// the stage, so with neither part the result is an empty string.
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0)
		{
			result += " / " + stageName;
		}

		return result;
	}
}
