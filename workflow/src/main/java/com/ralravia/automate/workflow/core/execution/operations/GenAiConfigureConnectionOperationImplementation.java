/*
 * Works entirely on a background thread. It checks the third-party service settings, resolves the
 * configured service by its evaluated id, and publishes the id, the override flag and an optional
 * model as built-in execution parameters. It then logs the service URL, model, custom parameters
 * and system-role setting, and sends a test request through a GenAiHelper. Any failure is stored
 * as the exception and sets the ERROR state, and trackFinished is reached only after a successful
 * test. Progress reporting returns a stored value, and a stop is passed on to the helper once it
 * exists.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiHelper;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.Map;

public class GenAiConfigureConnectionOperationImplementation extends GenAiConfigureConnectionOperation implements ThirdPartyServiceOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenAiConfigureConnectionOperation.class);

	/**
	 * Injected through setThirdPartyServices; it is checked for null before the service lookup.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;
	private transient String stageName;
	private transient double percentageComplete;

	private transient GenAiHelper genAiHelper;

	@Override
	public void startTriggered() throws Exception {
		startTriggerThread = new Thread(()-> {
			try{
				ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), GenAiService.class.getSimpleName(), ParameterType.GEN_AI_SERVICE);

				stageName = "";
				// Resolves parameters in the id, e.g. the default {gen_ai_service_id}, before it
				// is used as the map key.
				genAiServiceId = executionContext.evalParameters(genAiServiceId, this);

				// A missing map or unknown id throws here. The catch below turns that into the
				// ERROR state without publishing any parameters.
				if (thirdPartyServices == null ||
						thirdPartyServices.get(genAiServiceId) == null) {
					throw new IllegalStateException(iu.getFormattedString("GenAiConfigureConnectionOperation.Exception.MissingService",genAiServiceId));
				}

				GenAiService genAiService = (GenAiService) thirdPartyServices.get(genAiServiceId);

				// Later operations can read the service id and the override flag, which is
				// published as the string "true" or "false".
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_gen_ai_service_id}", genAiServiceId)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_gen_ai_override_model}", overrideModel + "")));

				if(overrideModel){
					model = executionContext.evalParameters(model, this);
					// The model parameter is published only when overriding, after its own
					// parameter evaluation.
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_gen_ai_model}", model)));
				}

				executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.ServiceApi", genAiService.getUrl()));
				if(overrideModel){
					executionContext.workflowExecution.log(iu.getString("GenAiConfigureConnectionOperation.Log.OverrideModel"));
					executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.Model", model));
				} else {
					executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.Model", genAiService.getModel()));
				}

				Map<String, String> customParameters = genAiService.getCustomParameters();
				if(customParameters != null && !customParameters.isEmpty()){
					for (Map.Entry<String, String> entry : customParameters.entrySet()) {
						executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.Parameter", entry.getKey(), entry.getValue()));
					}
				}

				// A null setting on the service is treated as disabled.
				boolean enableSystemRole = false;
				if(genAiService.getEnableSystemRole() != null){
					enableSystemRole = genAiService.getEnableSystemRole();
				}
				if(!enableSystemRole){
					addExecutionLog(iu.getString("GenAiConfigureConnectionOperation.Log.SystemRoleDisabled"));
				}else{
					addExecutionLog(iu.getString("GenAiConfigureConnectionOperation.Log.SystemRoleEnabled"));
				}

				// Clears the unused form value so that the helper gets a model only when
				// overriding.
				if(!overrideModel){ model = null; }
				genAiHelper = new GenAiHelper(genAiService, model);
				String response = genAiHelper.test();
				// Shortens the logged reply to 10 characters plus "...", e.g. a 25-character reply
				// logs its first 10 characters.
				if(response.length()>10){
					response = response.substring(0, 10)+"...";
				}
				executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.Connected", genAiService.getName()));
				executionContext.workflowExecution.log(iu.getFormattedString("GenAiConfigureConnectionOperation.Log.TestResponse", response));
				trackFinished();
			}catch(Throwable e){
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%",percentageComplete * 100);
		}

		if(stageName != null && stageName.length() > 0){
			result += " / " + stageName;
		}
		return result;
	}

	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
		this.thirdPartyServices = thirdPartyServices;
	}

	@Override
	public void stopTriggered() {
		// genAiHelper is assigned only just before the test request, so an earlier stop does not
		// reach any helper.
		if(genAiHelper != null){
			genAiHelper.stop();
		}
	}
}
