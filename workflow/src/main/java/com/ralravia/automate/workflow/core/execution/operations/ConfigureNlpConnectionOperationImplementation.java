/*
 * Runs the NLP connection step on a background thread. It looks up the service named by the
 * resolved nlpServiceId in the map given to setThirdPartyServices and requires a non-blank token.
 * It publishes the service URLs, token and certificate fingerprints as "{wfn_nlp_...}" built-in
 * parameters. It then tests the settings by requesting an access token through an NlpRestClient.
 * The map must be supplied before start, or the run ends in ERROR. Failures are stored in the
 * exception field with state ERROR, while success sets progress to 0.99 and calls trackFinished.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.NlpService;
import com.ralravia.automate.utils.models.api.thirdparty.NlpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.nlp.NlpRestClient;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigureNlpConnectionOperationImplementation extends ConfigureNlpConnectionOperation implements ThirdPartyServiceOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureNlpConnectionOperation.class);
	/**
	 * Transient run-time state: the service map comes from setThirdPartyServices, while stageName
	 * and percentageComplete feed the printable progress.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;
	private transient NlpService nlpService;
	private transient String stageName;
	private transient double percentageComplete;
	
	/**
	 * Publishes the selected NLP service settings as parameters and checks that the service can be reached.
	 */
	@Override
	protected void startTriggered() throws Exception 
	{
		startTriggerThread = new Thread(() -> {
			try
			{
				ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), NlpService.class.getSimpleName(), ParameterType.NLP_SERVICE);
				stageName =  iu.getString("ConfigureNlpConnectionOperation.Stage.InitializingRestClient");
				String apiUrl;
				String apiToken;
				String feedsUrl;
				String jobsUrl;
				Set<String> whitelistedCertificateFingerprints = null;
				NlpRestClient nlpRestClient;
				
				// The resolved id replaces the field and is the key for the lookup; a null map or
				// an unknown id throws IllegalStateException, which the outer catch turns into
				// ERROR.
				nlpServiceId = executionContext.evalParameters(nlpServiceId, this);
				if(thirdPartyServices == null 
						|| thirdPartyServices.get(nlpServiceId) == null)
				{
					throw new IllegalStateException(iu.getFormattedString("ConfigureNlpConnectionOperation.Exception.MissingNlpService", nlpServiceId));
				}
				
				nlpService = (NlpService) thirdPartyServices.get(nlpServiceId);

				NlpUserCredential userCredential = (NlpUserCredential) nlpService.getUserCredential();

				// A null, empty or whitespace-only token is rejected before any parameter is
				// published.
				if (userCredential.getToken() == null || userCredential.getToken().trim().isEmpty())
				{
					throw new IllegalStateException(iu.getFormattedString("ConfigureNlpConnectionOperation.Exception.MissingApiToken", nlpServiceId));
				}

				addExecutionLog(iu.getFormattedString("ConfigureNlpConnectionOperation.Log.NlpService",nlpService.getName()));
				apiUrl = nlpService.getUrl();
				feedsUrl = nlpService.getEffectiveFeedsApiUrl();
				jobsUrl = nlpService.getEffectiveJobControlUrl();
				apiToken = userCredential.getToken();
				whitelistedCertificateFingerprints = nlpService.getWhitelistedCertFingerprints();
				// A null fingerprint set is replaced by an empty one, so the JSON parameter and
				// the REST client both receive a non-null set.
				if (whitelistedCertificateFingerprints == null) {
					whitelistedCertificateFingerprints = new HashSet<String>();
				}
				
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_service_id}",nlpServiceId)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_url}",apiUrl)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_feeds_url}",feedsUrl)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_jobs_url}",jobsUrl)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_api_token_protected}",apiToken)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_nlp_whitelisted_cert_fingerprints}",SerializationUtils.toJson(whitelistedCertificateFingerprints))));
				nlpRestClient = new NlpRestClient(UidUtils.getRandom(), apiUrl, feedsUrl, jobsUrl, apiToken, whitelistedCertificateFingerprints, new DummyLogChannel());
				
				try
				{
					// Requesting an access token is the connection test; an IOException ends the
					// run as ERROR before progress is raised or trackFinished is called, while
					// other errors reach the outer catch.
					nlpRestClient.retrieveAccessToken();
					addExecutionLog(iu.getString("ConfigureNlpConnectionOperation.Log.NlpServiceConnected"));
				}
				catch(IOException e)
				{
					LOGGER.error("Cannot connect to NLP", e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
				
				// Progress is set just short of 1 before trackFinished.
				percentageComplete = 0.99;
				
				trackFinished();
			}
			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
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
		double percentageComplete = -1;
		// The result is the percentage, then " / " and the stage name when one is set; normalized
		// 0.99 gives "99.00%" followed by the stage, and NaN leaves only the " / " stage part.
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%",percentageComplete*100);
		}
		
		if(stageName != null
				&& stageName.length()>0)
		{
			result += " / "+stageName;
		}
		
		return result;
	}

	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) 
	{
		// The map is kept as given, not copied, and startTriggered later reads it on its own
		// thread.
		this.thirdPartyServices = thirdPartyServices;
	}
}
