/*
 * Adds an evidence repository to the case on a background thread. startTriggered resolves
 * placeholders in the source path and prefix, creates a Nuix processor from the working case,
 * turns the inherited custodian, naming, prefix, time zone, encoding and locale options into a
 * parameter map, and passes it to newEvidenceRepository. Failures are stored in the shared
 * exception and executionState fields rather than thrown to the caller, and success is signalled
 * through trackFinished. Progress always reads zero, and pause, resume, stop and updateState do
 * nothing.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.ralravia.automate.workflow.core.execution.options.addevidencerepository.EvidenceNameMode;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.HashMap;
import java.util.Map;

import nuix.Processor;
import nuix.SimpleCase;

import org.joda.time.DateTimeZone;

/**
 * Adds an evidence repository to the working Nuix case. See {@link Operation operation} for details.
 * 
 */
public class AddEvidenceRepositoryOperationImplementation extends AddEvidenceRepositoryOperation {
	
	/**
	 * Keyed on the options class, so this class logs under the same logger name as its parent.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceRepositoryOperation.class);
	
	// Progress is not tracked for this operation.
	@Override
	protected double getPercentageComplete() {
		return 0.0;
	}
	
	@Override
	public String getPrintablePercentageComplete(){
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			// A normalized value of 0.5 gives "50.00%"; a NaN value leaves the result as the empty
			// string.
			result = String.format("%.2f%%", new Object[] { percentageComplete * 100.0d });
		}
		return result;
	}
	
	@Override
	protected void startTriggered() throws Exception {
		// The work runs on its own thread, so startTriggered returns at once and callers learn the
		// outcome only from executionState and exception.
		startTriggerThread = new Thread(() -> {
			try {
				
				// Some operations need to have all tabs closed prior to running the operation.
				executionContext.closeAllTabs();
				
				// Replace any parameter placeholders with their values
				source            =      executionContext.evalParameters(source, this);
				// The fields are overwritten with their evaluated values, so after a run they no
				// longer hold the original placeholder text.
				evidenceNamePrefix = executionContext.evalParameters(evidenceNamePrefix, this);
		
				// Obtain Nuix Processor
				Processor processor = null;
				try {
					SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
					processor = simpleCase.createProcessor();
				}
				catch (Exception e) {
					LOGGER.error("Cannot create processor", e);
					// Returns without calling trackFinished, so the operation ends in ERROR
					// instead of finished.
					exception      = new Exception(iu.getString("AddEvidenceRepositoryOperation.Exception.CannotAccessNuixProcessor"), e);
					executionState = ExecutionState.ERROR;
					return;
				}
				
				//Build parameters map to pass to Nuix API
				Map<String,Object> parameters = new HashMap<String,Object>();
				
				if (custodianMode == CustodianMode.NO_CUSTODIANS) {
					// Custodian modes map to custodianLevel as follows: NO_CUSTODIANS gives -1,
					// CUSTODIAN_PER_FILE gives 1, and CUSTODIAN_AT_LEVEL passes the configured
					// level. A null mode reaches the else branch, and the outer catch records the
					// thrown exception.
					parameters.put("custodianLevel", -1);
				} else if (custodianMode == CustodianMode.CUSTODIAN_PER_FILE) {
					parameters.put("custodianLevel", 1);
					this.addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.CustodianLevelOne"));
				} else if (custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL) {
					parameters.put("custodianLevel", custodianLevel);
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.CustodianLevel", custodianLevel));
				} else {
					throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedCustodianMode", custodianMode));
				}
				
				if (evidenceNameMode == EvidenceNameMode.FROM_CONTENT) {
					// The naming modes map to the Nuix strings "content" and "numbered". A null
					// mode throws, just as an unknown custodian mode does.
					parameters.put("evidenceContainerNaming", "content");
					this.addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeFromContent"));
				} else if (evidenceNameMode == EvidenceNameMode.NUMBERED) {
					parameters.put("evidenceContainerNaming", "numbered");
					this.addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeNumbered"));
				} else {
					throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedEvidenceNameMode", evidenceNameMode));
				}
				
				if(evidenceNameUsePrefix) {
					parameters.put("evidenceContainerNamingPrefix", evidenceNamePrefix);
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.NamingPrefix", evidenceNamePrefix));
				} else {
					// The key is set to null when the prefix is off, so a stored prefix value is
					// not sent.
					parameters.put("evidenceContainerNamingPrefix", null);
				}
				
				//Deal with loading from index timezone from parameter or from specified time zone
				String timezoneIdParameter = "{data_timezone_id}";
				
				// Parse timezone ID to attempt to create timezone information to set on imported data
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
				// An unchanged result means the placeholder had no value. In that case, or when
				// the value is empty, the configured timeZoneId is kept. Otherwise the parameter
				// replaces it.
				if(!timezoneIdParameter.equals(evaluatedTimezoneIdParameter) && evaluatedTimezoneIdParameter.length() > 0){
					try{
						DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
						timeZoneId = dateTimeZone.getID();
						LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
						this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SettingDataTimezoneFromParameter", timezoneIdParameter, FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
					} catch(Exception ex){
						// An ID that DateTimeZone cannot parse only adds a warning, and timeZoneId
						// keeps its earlier value.
						LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, ex);
						this.addWarning(iu.getFormattedString("AddEvidenceRepositoryOperation.Warning.ParameterValue", timezoneIdParameter, evaluatedTimezoneIdParameter));
					}
				}
				
				//Handle Timezone/Character encoding/Locale differently depending on Nuix version
				if(executionContext.nuixVersion.compareTo(new Version("7.6.0")) < 0) {
					// Below 7.6.0, none of the time zone, charset, language or country settings
					// reach the parameter map.
					this.addWarning(iu.getString("AddEvidenceRepositoryOperation.Warning.EvidenceRepositoryTimeZone"));
				} else {
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceTimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
					parameters.put("timeZone", timeZoneId);
					
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceEncoding", sourceEncoding));
					parameters.put("charset", sourceEncoding);
					
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleLanguage", sourceLanguageLocale));
					parameters.put("language", sourceLanguageLocale);
					
					this.addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleCountry", sourceLocalCountry));
					parameters.put("countryCode", sourceLocalCountry);
				}
				
				try {
					processor.newEvidenceRepository(source, parameters);
				}
				catch (IllegalStateException e) {
					// Only IllegalStateException is handled here. Any other failure reaches the
					// outer catch and ends in the same ERROR state.
					LOGGER.error("Cannot add evidence repository", e);
					exception      = e;
					executionState = ExecutionState.ERROR;
					return;
				}
				
				// Reached only if every earlier step succeeded.
				trackFinished();
			}
			catch (Throwable e) {
				// Catching Throwable means even errors are recorded, so the thread never ends
				// without setting a state.
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}
	
	// Pausing, resuming and stopping are not supported by this operation.
	@Override
	protected void resumeTriggered() {
	}
	
	@Override
	protected void pauseTriggered(){
	}
	
	@Override
	protected void stopTriggered() {
	}
	
	@Override
	public void updateState() {
	}




}
