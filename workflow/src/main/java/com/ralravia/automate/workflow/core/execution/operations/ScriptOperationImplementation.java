/*
 * Runs a user script in a javax.script engine on a background thread, after binding into the
 * engine scope the workflow parameters, datasets metadata, schedule event, REST clients, an OS
 * execution helper and call-tracking proxies of the case and utilities objects. The script's
 * standard and error output are captured line by line into buffers, the execution log and
 * warnings. Its output, error text and return value are stored as built-in parameters for later
 * operations. Calls made through the proxied objects are counted by a tracking processor, and its
 * consumer turns the counts into the consumption events reported by getOperationConsumption. The
 * setters for datasets metadata, schedule event, third-party services and library files feed
 * fields that are read only while the context is built, and stopping interrupts the worker thread,
 * waits, and forces it down if it keeps running.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.exceptions.UserTriggeredScriptErrorException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.thirdparty.GenAiService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ScheduleEvent;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.script.GenericRestClient;
import com.ralravia.automate.workflow.core.execution.script.ScriptWorkflowExecution;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionAutomateRestClient;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionDiscoverRestClient;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionGenAiClient;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionGenericRestClient;
import com.ralravia.automate.workflow.core.execution.script.WorkflowExecutionRelativityRestClient;
import com.ralravia.automate.workflow.core.nuix.ApiMethodTrackingProcessor;
import com.ralravia.automate.workflow.core.nuix.DynamicApiTrackingProxyBuilder;
import com.ralravia.automate.workflow.core.utils.general.LineOutputStream;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

/**
 * Operation implementation providing the necessary behavior to handle script
 * execution.
 */
public class ScriptOperationImplementation extends ScriptOperation implements DatasetOperation,
														ScheduleEventOperation,
														ThirdPartyServiceOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( ScriptOperationImplementation.class );

	/**
	 * Script engine (python, ECMAScript, ruby)
	 */
	private transient ScriptEngine scriptEngine;

	/**
	 * Collects every line the script writes to standard output, each followed by the platform line
	 * separator; recreated at each start and copied into {last_script_output} once the script
	 * finishes.
	 */
	private transient StringBuffer scriptOutput;

	/**
	 * Collects every line the script writes to its error writer; on success it is copied into
	 * {last_script_error}, while on failure that parameter gets the exception message instead.
	 */
	private transient StringBuffer scriptError;

	/**
	 * Set while the script runs and shown in the printable progress only when non-empty.
	 */
	private transient String taskName;

	/**
	 * Raw progress value; the printable form reads the normalized value and multiplies it by 100.
	 */
	private transient double percentageComplete;

	/**
	 * Bound into the script context under four names; it stays null if setDatasetsMetadata was
	 * never called.
	 */
	private transient Map<String, DatasetMetadata> dataSetsMetadata;

	private transient ScheduleEvent scheduleEvent;

	/**
	 * Replaced as a whole by the tracking processor's persistence consumer; until that consumer
	 * runs it holds the field default of null.
	 */
	private transient List<ConsumptionEvent> consumptionEvents;

	/**
	 * A value of zero or less keeps the item count out of the printable progress.
	 */
	private transient long itemsProcessed = 0;

	/**
	 * Looked up by the id held in {wfn_gen_ai_service_id} when the gen AI client is built.
	 */
	private transient Map<String, ThirdPartyService> thirdPartyServices;

	/**
	 * Passed unchanged to the ScriptWorkflowExecution exposed to the script.
	 */
	private transient Map<String, FileLibraryFile> libraryFiles;

	/**
	 * Keyed by file id, so a second update carrying the same id replaces the first.
	 */
	private transient Map<String, FileLibraryFile> updatedLibraryFiles = new HashMap<>();

	/**
	 * Kept in call order, and repeated parameters are all kept.
	 */
	private transient List<Parameter> updatedParameters = new ArrayList<>();

	@Override
	public Consumption getOperationConsumption() {
		// Wraps whatever list consumptionEvents holds at call time, which may be null before the
		// tracking consumer has run.
		Consumption consumption = new Consumption();
		consumption.setConsumptionEvents( consumptionEvents );
		return consumption;
	}

	@Override
	public void startTriggered() throws Exception {
		LOGGER.info("Starting execution");

		// The whole run happens on this thread, so startTriggered returns at once; stopTriggered
		// later interrupts or force-stops the same thread through startTriggerThread.
		startTriggerThread = new Thread(() -> {

			// Previous values of the JRuby embed properties, restored at the end of the operation
			String previousLocalVariableBehavior = null;
			// System.setProperty returns null when the property was not set before, in which case
			// the finally block skips restoring it and the new value stays set.
			String previousLocalContextScope = null;

			// Handle gathering and tracking/recording API usage for engine
			ApiMethodTrackingProcessor apiMethodTrackingProcessor = buildApiMethodTrackingProcessor();

			// Any Throwable escaping setup ends in the outer catch with state ERROR, and the
			// finally block runs on every path, including the early returns.
			try {
				// Add script output parameters
				executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_output}", "") ) );
				// The three last_script parameters are reset to empty before anything else, so a
				// failure during setup leaves empty values rather than the results of an earlier
				// script.
				executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_error}", "") ) );
				executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_return_value}", "") ) );

				executionContext.closeAllTabs();

				// Provide for running with transient local variable behavior known as "clear slate"
				previousLocalVariableBehavior = System.setProperty( "org.jruby.embed.localvariable.behavior", "transient");
				// Both JRuby properties are set before the engine is created below, so that a ruby
				// engine created afterwards can pick them up.
				previousLocalContextScope = System.setProperty( "org.jruby.embed.localcontext.scope", "singlethread");

				// Instantiate the script engine
				ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
				// getEngineByName returns null when no engine is registered under the name; eval
				// below then throws inside the inner try and the run ends as ERROR.
				switch( scriptType ) {
				case PYTHON:
					scriptEngine = scriptEngineManager.getEngineByName("python");
					break;
				case ECMA_SCRIPT:
					scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
					break;
				case RUBY:
					scriptEngine = scriptEngineManager.getEngineByName("ruby");
					break;
				}

				// Correctly instantiate the script context, some parts may be used as readonly
				SimpleScriptContext simpleScriptContext = new SimpleScriptContext();

				// Add Automate version to script context
				simpleScriptContext.setAttribute("AUTOMATE_VERSION", executionContext.getVersion(), SimpleScriptContext.ENGINE_SCOPE);
				if(executionContext.nuixVersion != null) {
					simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(), SimpleScriptContext.ENGINE_SCOPE);
				}

				// Add parameters to script context
				ScriptParameters scriptParameters = new ScriptParameters(executionContext,this);
				simpleScriptContext.setAttribute("parameters", scriptParameters, SimpleScriptContext.ENGINE_SCOPE);
				// Each object is bound under several spellings, such as plain, $-prefixed and
				// snake_case, so scripts can use the naming their language expects; the $ forms
				// match Ruby global variable syntax.
				simpleScriptContext.setAttribute("$parameters", scriptParameters, SimpleScriptContext.ENGINE_SCOPE);

				// Add datasets metadata to script context
				simpleScriptContext.setAttribute("dataSetsMetadata", dataSetsMetadata, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$dataSetsMetadata", dataSetsMetadata, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("data_sets_metadata", dataSetsMetadata, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$data_sets_metadata", dataSetsMetadata, SimpleScriptContext.ENGINE_SCOPE);

				// Add schedule event to script context
				simpleScriptContext.setAttribute("scheduleEvent", scheduleEvent, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$scheduleEvent", scheduleEvent, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("schedule_event", scheduleEvent, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$schedule_event", scheduleEvent, SimpleScriptContext.ENGINE_SCOPE);
				// The schedule event gets a fifth name, schedule_trigger_info, on top of the four
				// spellings used for other objects.
				simpleScriptContext.setAttribute("schedule_trigger_info", scheduleEvent, SimpleScriptContext.ENGINE_SCOPE);

				// Add rest automate to script context
				WorkflowExecutionAutomateRestClient restAutomate = new WorkflowExecutionAutomateRestClient(executionContext.workflowExecution,this);
				// The same client instance is bound under eight names, so every one of them refers
				// to one shared object.
				simpleScriptContext.setAttribute("restRampiva", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$restRampiva", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("rest_rampiva", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$rest_rampiva", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("restAutomate", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$restAutomate", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("rest_automate", restAutomate, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$rest_automate", restAutomate, SimpleScriptContext.ENGINE_SCOPE);

				// Add workflow execution to script context
				ScriptWorkflowExecution scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution,restAutomate,this,libraryFiles);
				// The workflow execution wrapper shares the REST client created just above and
				// receives the library files set earlier.
				simpleScriptContext.setAttribute("workflowExecution", scriptWorkflowExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$workflowExecution", scriptWorkflowExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("workflow_execution", scriptWorkflowExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$workflow_execution", scriptWorkflowExecution, SimpleScriptContext.ENGINE_SCOPE);

				// Add OS execution to script context
				ScriptOsExecution scriptOsExecution = new ScriptOsExecution();
				simpleScriptContext.setAttribute("osExecution", scriptOsExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$osExecution", scriptOsExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("os_execution", scriptOsExecution, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$os_execution", scriptOsExecution, SimpleScriptContext.ENGINE_SCOPE);

				// Add rest Discover to script context
				WorkflowExecutionDiscoverRestClient restDiscover = new WorkflowExecutionDiscoverRestClient(executionContext.workflowExecution,this);
				simpleScriptContext.setAttribute("restDiscover", restDiscover, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$restDiscover", restDiscover, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("rest_discover", restDiscover, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$rest_discover", restDiscover, SimpleScriptContext.ENGINE_SCOPE);

				try {
					// Add gen AI
					String genAiServiceId = executionContext.evalParametersIfSet("{wfn_gen_ai_service_id}",this);
					// An entry under that id that is not a GenAiService raises ClassCastException,
					// which the catch below does not cover, so the outer catch ends the run as
					// ERROR.
					GenAiService genAiService = (GenAiService) thirdPartyServices.get(genAiServiceId);
					WorkflowExecutionGenAiClient restGenAi = new WorkflowExecutionGenAiClient(genAiService);
					simpleScriptContext.setAttribute("genAi", restGenAi, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$genAi", restGenAi, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("gen_ai", restGenAi, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$gen_ai", restGenAi, SimpleScriptContext.ENGINE_SCOPE);
				} catch (ParameterException e1) {
					// Gen AI client is left out of the script context
				}

				// Add rest Relativity to script context
				WorkflowExecutionRelativityRestClient restRelativity = new WorkflowExecutionRelativityRestClient(executionContext.workflowExecution,this);
				// This evaluation sits outside the following try, so a failure here reaches the
				// outer catch and stops the run.
				String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}",this);
				try {
					// valueOf needs the exact enum constant name; any other text, for example a
					// lowercase spelling, throws IllegalArgumentException, is caught below, and
					// the client keeps its own default method.
					restRelativity.setAuthenticationMethod(ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString));
				}
				catch(Exception e) {
					// Fail silently and leave it to default value
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot set authentication method from parameter", e);
					}
				}
				simpleScriptContext.setAttribute("restRelativity", restRelativity, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$restRelativity", restRelativity, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("rest_relativity", restRelativity, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$rest_relativity", restRelativity, SimpleScriptContext.ENGINE_SCOPE);

				// Add rest generic to script context
				GenericRestClient rest = new WorkflowExecutionGenericRestClient(executionContext.workflowExecution,this);
				simpleScriptContext.setAttribute("rest", rest, SimpleScriptContext.ENGINE_SCOPE);
				simpleScriptContext.setAttribute("$rest", rest, SimpleScriptContext.ENGINE_SCOPE);

				// Add utilities to script context
				if( executionContext.nuixUtilities != null ) {
					// Wrapping in a tracking proxy makes every method call the script makes on
					// utilities get counted by apiMethodTrackingProcessor; those counts later
					// become consumption events.
					Object utilitiesProxy = DynamicApiTrackingProxyBuilder.createProxy(executionContext.nuixUtilities, "nuix.Utilities", apiMethodTrackingProcessor);
					simpleScriptContext.setAttribute("utilities", utilitiesProxy, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$utilities", utilitiesProxy, SimpleScriptContext.ENGINE_SCOPE);
				}

				// Add current case to script context
				if( executionContext.nuixCase != null ) {
					// The case is proxied the same way, so calls on it are counted as well; the
					// script sees no case variable when no case is open.
					Object caseProxy = DynamicApiTrackingProxyBuilder.createProxy(executionContext.nuixCase, "nuix.Case", apiMethodTrackingProcessor);
					simpleScriptContext.setAttribute("currentCase", caseProxy, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("current_case", caseProxy, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$currentCase", caseProxy, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$current_case", caseProxy, SimpleScriptContext.ENGINE_SCOPE);
				}

				// Add UI to script context
				if( executionContext.nuixWindow != null ) {
					// The window is bound directly rather than through a proxy, so calls on it are
					// not counted.
					simpleScriptContext.setAttribute("window", executionContext.nuixWindow, SimpleScriptContext.ENGINE_SCOPE);
					simpleScriptContext.setAttribute("$window", executionContext.nuixWindow, SimpleScriptContext.ENGINE_SCOPE);
				}

				// Set up output variable and redirect standard and error output
				scriptOutput = new StringBuffer();
				scriptError = new StringBuffer();

				LineOutputStream lineOutputStream = new LineOutputStream();
				// Called once for each complete line, which goes both to the output buffer and to
				// the execution log.
				lineOutputStream.addListener((line) -> {
					scriptOutput.append(line).append(System.lineSeparator());
					addExecutionLog(iu.getFormattedString("ScriptOperation.Log.LineListener", line));
				});
				// Autoflush makes the writer flush on println, so lines reach the listener while
				// the script is still running.
				simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));

				LineOutputStream lineErrorOutputStream = new LineOutputStream();
				// Each error line is buffered, logged at warn level and raised as an operation
				// warning.
				lineErrorOutputStream.addListener((line)->{
					scriptError.append(line).append(System.lineSeparator());
					LOGGER.warn(line);
					addWarning(line);
				});
				simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

				// Try to set up parameters defined as global variables
				Set<String> executionStateDynamicParameterNames = executionContext.getExecutionStateDynamicParameterNames();
				for (String placeholder : executionContext.getParameterNames()) {
					// Skip changing execution context position dependent parameters
					if (executionStateDynamicParameterNames.contains(placeholder)) {
						continue;
					}

					try {
						String unpackedPlaceholder = executionContext.evalParameters(placeholder,this,true);
						// A result equal to the placeholder itself, such as {x} evaluating to {x},
						// means it did not resolve, and no variable is set.
						if (!(placeholder.equals(unpackedPlaceholder))) {
							// Expects one brace at each end, so {abc} gives abc while {} gives an
							// empty name, which the next check skips.
							String variableName = placeholder.substring(1, placeholder.length()-1);	// Strip off {}'s
							if (!variableName.isEmpty()) {
								// These bindings come after the built-in objects, so a parameter
								// whose stripped name matches one of their names, for example
								// {rest}, replaces that binding.
								simpleScriptContext.setAttribute(variableName, unpackedPlaceholder, SimpleScriptContext.ENGINE_SCOPE);
								simpleScriptContext.setAttribute("$" + variableName, unpackedPlaceholder , SimpleScriptContext.ENGINE_SCOPE);
								try {
									// When the printable value cannot be evaluated, only the plain
									// variable and its $ form are set.
									String displayValue = executionContext.evalParameterUserPrintableValue(placeholder);
									simpleScriptContext.setAttribute(variableName + "_userprintable", displayValue, SimpleScriptContext.ENGINE_SCOPE);
									simpleScriptContext.setAttribute("$" + variableName + "_userprintable", displayValue, SimpleScriptContext.ENGINE_SCOPE);
								}
								catch(ParameterException e) {
									// Just skip this, unpackable value will be good enough
								}
							}
						}
					} catch (ParameterNotDefinedException e) {
						// An undefined parameter is only logged at debug level and is otherwise
						// skipped.
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
						}
					}
					catch(ParameterException e) {
						// Failures caused by a Nuix licence exception are only logged at debug level
						if (e.getCause() != null &&
								e.getCause().getClass().getName().equals("nuix.LicenceException")) {
							// The licence failure is recognised by comparing the cause's class
							// name as text, and it is logged at debug level instead of warn.
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
							}
						} else {
							LOGGER.warn("Cannot evaluate parameter " + placeholder, e);
						}
					}
					catch (Exception e) {
						// Any other failure becomes a user-visible warning as well as a log entry,
						// and the loop moves on to the next parameter.
						addWarning(iu.getFormattedString("ScriptOperation.Warning.CannotSetParameter",placeholder,ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.warn("Cannot set parameter " + placeholder, e);
					}
				}

				// Execute the script and retrieve the results
				Object scriptResult = null;
				// Failures from the licence check, file reading or the script itself are handled
				// by this inner catch rather than the outer one.
				try {
					if( useScriptFile ) {
						// Retrieve script code from file
						scriptFileName = executionContext.evalParameters(scriptFileName,this);
						File file = new File(scriptFileName);
						String scriptFileCode = FileUtils.readFileWithAutodetectEncoding(new File(scriptFileName));
						// The licence check runs before eval, so content that fails it is never
						// executed.
						assertScriptLicensed(scriptFileCode);

						// Set script name and execute it
						simpleScriptContext.setAttribute(ScriptEngine.FILENAME, file.getAbsolutePath(), SimpleScriptContext.ENGINE_SCOPE);
						scriptResult = scriptEngine.eval(scriptFileCode, simpleScriptContext);
					} else {
						// Execute script code
						assertScriptLicensed(scriptCode);
						scriptResult = scriptEngine.eval(scriptCode, simpleScriptContext);
					}

					// Null is not supported as a string value for parameters, so assign it
					// a non null value
					if (scriptResult == null) {
						// A null eval result is stored as the text "null", so
						// {last_script_return_value} never holds null.
						scriptResult = "null";
					}
					// Flush out and log the script output
					simpleScriptContext.getWriter().flush();
					// Flushing both writers before reading the buffers pushes any text still held
					// in the PrintWriters through to the line listeners.
					simpleScriptContext.getErrorWriter().flush();

					// Log any captured output and error text
					if (scriptOutput.length() > 0) addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptOutput", scriptOutput));
					if (scriptError.length() > 0) addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptError", scriptError));

					// On success the three parameters are overwritten with the captured output,
					// the captured error text and the return value as text.
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_output}", scriptOutput.toString() ) ) );
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_error}" , scriptError.toString() ) ) );
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_return_value}", scriptResult.toString() ) ) );

					// Log the script's return value
					addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue",scriptResult));
					LOGGER.info("Script completed successfully with return value: " + scriptResult);

				} catch (Exception ex) {
					addExecutionLog(iu.getString("ScriptOperation.Log.ScriptInterrupted"));

					// Find an exception of our special type in the chain of causes that tells us the user
					// triggered this error on purpose
					Throwable lastThrowable = ex;
					// Walks the cause chain and keeps the first UserTriggeredScriptErrorException
					// found; for a script exception wrapping a runtime exception that wraps one,
					// the innermost user-triggered one becomes the operation's exception.
					while(lastThrowable != null) {
						if(lastThrowable instanceof UserTriggeredScriptErrorException) {
							this.exception = lastThrowable;
							LOGGER.warn("Detected user triggered error", this.exception);
							break;
						}
						lastThrowable = lastThrowable.getCause();
					}

					// If we did not find such an exception, the thrown exception was an actual error, so hang
					// on to that
					if(this.exception == null) {
						// Only when no user-triggered exception was found does the exception
						// actually thrown become the operation's error.
						this.exception = ex;
					}
					executionState = ExecutionState.ERROR;

					// Capture what output we can to parameters and return.
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_output}" , scriptOutput.toString() ) ) );
					// On failure the output keeps whatever was captured, the error text becomes
					// "Script failed due to " followed by the exception message, and the return
					// value is emptied.
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_error}" , "Script failed due to " + exception.getLocalizedMessage() ) ) );
					executionContext.getExecutionBuiltInParameters().put( trackParameter( new StaticParameter("{last_script_return_value}" , "" ) ) );

					// Returning here skips trackFinished, although the finally block still runs.
					return;
				}
			} catch (Throwable e) {
				// Catches any Throwable raised while the context was being built, including errors
				// thrown outside the inner try.
				LOGGER.error( "Operation unchecked exception", e );

				exception = e;
				executionState = ExecutionState.ERROR;

				return;
			}
			finally {
				// Runs on every exit path, so call counts gathered through the proxies are flushed
				// whether or not the script succeeded.
				apiMethodTrackingProcessor.flush();

				// Restore the previous JRuby embed properties
				if( previousLocalVariableBehavior != null ) {
					// Each property is restored only when it held a value before this run.
					System.setProperty( "org.jruby.embed.localvariable.behavior", previousLocalVariableBehavior);
				}
				if( previousLocalContextScope != null ) {
					System.setProperty( "org.jruby.embed.localcontext.scope", previousLocalContextScope);
				}
			}

			// Reached only after a successful run, because both catch blocks return first.
			trackFinished();
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Called inside the inner try, so a failure raised by assertModuleLicensed is handled like a
	 * script error; the check is a plain substring test, so matches inside comments or string
	 * literals count as well.
	 */
	private void assertScriptLicensed( String scriptContent ) {
		// If we detect that user is doing specific legal workflow status operations, make sure they actually have right to do that
		if(scriptContent.contains(".newProductionSet") || scriptContent.contains(".addLoadFile")) {
			assertModuleLicensed( ModuleType.WORKFLOW_LEGAL);
		}
	}

	/**
	 * Values of zero or less leave the item count out of the printable progress.
	 */
	public void setItemsProcessed(long itemsProcessed) {
		this.itemsProcessed = itemsProcessed;
	}

	@Override
	public long getItemsProcessed() {
		return itemsProcessed;
	}

	@Override
	public void resumeTriggered() {
		// Only the state changes here; this class does nothing else to resume the worker thread.
		executionState = ExecutionState.RUNNING;
	}

	@Override
	public void pauseTriggered() {
		// Only the state changes here; this class does nothing to pause the worker thread.
		executionState = ExecutionState.PAUSING;
	}

	@Override
	public void stopTriggered()
	{
		// The state is set at once, while the actual shutdown happens on a separate thread so this
		// call does not block.
		executionState = ExecutionState.STOPPING;

		// We will use thread to signal stop, then wait for  a bit for it to stop on its own before forcing it
		Thread thread = new Thread(() -> {
			// Each round interrupts the thread, waits up to 1000 ms, reports it stopped if it has
			// ended, and otherwise forces it and tries again. A worker thread that has already
			// ended never enters the loop, so trackStopped is not called in that case.
			while( startTriggerThread != null && startTriggerThread.isAlive() ) {
				// Interrupt
				try {
					LOGGER.info("Interrupting thread");
					startTriggerThread.interrupt();
				} catch(Throwable e) {
					LOGGER.warn("Cannot interrupt script execution thread", e);
				}

				// Wait some time for it to clean up and stop on its own
				try {
					LOGGER.info("Waiting for 1s for execution to complete");
					// If this stop thread is itself interrupted while waiting, the exception is
					// logged and the check below still runs.
					startTriggerThread.join(1000);
				} catch(Throwable e) {
					LOGGER.warn("Cannot wait for execution to complete", e);
				}

				// If it stopped on its own, we're done
				if( !startTriggerThread.isAlive() ) {
					// trackStopped is called only when the worker ended after one of these waits.
					trackStopped();
					return;
				}

				// It did not stop in time, stop it by force
				try {
					LOGGER.info("Stopping thread");
					// Any Throwable from stop is logged, and the loop then repeats the
					// interrupt-and-wait round.
					startTriggerThread.stop();
				}
				catch(Throwable e) {
					LOGGER.warn("Cannot stop thread", e);
				}
			}
		});
		thread.setName("Automate - Operation " + getOperationName() + " - Stop");
		thread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		// Joins the available parts with " / "; for a normalized value of 0.5, the task name
		// Indexing and 1200 items it gives "50.00% / Indexing / " followed by the localized item
		// count.
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		// A percentage of zero or less is left out rather than shown as 0.00%.
		if(percentageComplete > 0) {
			result = String.format("%.2f%%",percentageComplete*100);
		}

		if (taskName != null && !taskName.isEmpty()) {
			if (!result.isEmpty()) {
				result += " / ";
			}
			result += taskName;
		}

		if (itemsProcessed > 0) {
			if (!result.isEmpty()) {
				result += " / ";
			}
			result += iu.getNumeralString("ScriptOperation.Progress.ItemsProcessed",itemsProcessed);
		}

		return result;
	}

	/**
	 * @return List of {@link String}s which must be resolved before operation can proceed further.
	 */
	@Override
	public List<String> getPrerequisites( Operation.PrerequisitesActivity activity ) {

		// Retrieve base operation prerequisites
		List<String> prerequisites = super.getPrerequisites(activity);

		// Check for unspecified script
		if( useScriptFile && scriptFileName.trim().length() == 0 ) {
			// Only script-file mode is checked, and only for a blank name; inline script code is
			// not checked here.
			prerequisites.add(iu.getString("ScriptOperation.Prerequisites.ScriptMustBeSpecified"));
		}

		return prerequisites;
	}

	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public void setPercentageComplete(double percentageComplete)
	{
		this.percentageComplete = percentageComplete;
	}

	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata)
	{
		this.dataSetsMetadata = datasetsMetadata;

	}

	@Override
	public void setScheduleEvent(ScheduleEvent scheduleEvent) {
		this.scheduleEvent = scheduleEvent;
	}

	private ApiMethodTrackingProcessor buildApiMethodTrackingProcessor() {
		// Turns the map of call counts into one consumption event per entry, keyed by method
		// reference, and replaces consumptionEvents instead of appending to it.
		Consumer<Map<String, AtomicInteger>> persistenceConsumer = (mapToPersist) -> {
			try {
				LOGGER.info("Consuming events: " + mapToPersist.size());
				consumptionEvents = mapToPersist.entrySet().stream().map(entry -> {
					try {
					    ConsumptionEvent consumptionEvent = new ConsumptionEvent();
						// Each event gets a new random id, so flushing twice produces different
						// ids for the same counts.
						consumptionEvent.setConsumptionEventId(UUID.randomUUID().toString());
						if (executionContext.licenceSession != null) {
							consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
						}
						consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
						// When finishedDateTime is still null, the end time equals the start time,
						// giving a zero-length span.
						consumptionEvent.setConsumptionEndEpoch(finishedDateTime != null ? finishedDateTime.getMillis() : startDateTime.getMillis());
						consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_ENGINE);
						consumptionEvent.setConsumptionType(ConsumptionType.SCRIPTING_API);
						consumptionEvent.setUnitType(UnitType.CALLS);
						// The units are the call count, so an entry whose counter holds 3 becomes
						// 3 calls.
						consumptionEvent.setUnits(entry.getValue().get());
						if (executionContext.getEngine() != null) {
							consumptionEvent.setJobId(executionContext.getEngine().getJobId());
						}
						if (executionContext.nuixCase != null) {
							// The resource type and id are set only when a case is open; without
							// one, only the method sub-type and sub-id are filled in.
							consumptionEvent.setResourceType(ResourceType.NUIX_ENGINE_CASE_ID);
							consumptionEvent.setResourceId(executionContext.nuixCase.getGuid());
						}
						consumptionEvent.setResourceSubType(ResourceSubType.METHOD_REFERENCE);
						consumptionEvent.setResourceSubId(entry.getKey());
						return consumptionEvent;
					} catch (Exception e) {
						LOGGER.error("Error consuming event", e);
						// An entry that fails is logged and adds a null element to the resulting
						// list.
						return null;
					}
				}).collect(Collectors.toList());
			} catch (Exception e) {
				// A failure here leaves consumptionEvents at its previous value.
				LOGGER.error("Error consuming events", e);
			}
		};
		return new ApiMethodTrackingProcessor(persistenceConsumer);
	}

	@Override
	public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
		this.thirdPartyServices = thirdPartyServices;
	}

	@Override
	public void setLibraryFiles(Map<String,FileLibraryFile> libraryFiles) {
		this.libraryFiles = libraryFiles;
	}

	@Override
	public void updateFileLibraryFile(FileLibraryFile fileLibraryFile) {
		// The file's id is the key, so later updates of the same file replace earlier ones.
		updatedLibraryFiles.put(fileLibraryFile.getId(),fileLibraryFile);
	}

	@Override
	public Map<String,FileLibraryFile> getUpdatedLibraryFiles() {
		return updatedLibraryFiles;
	}

	@Override
	public void addUpdatedParameter(Parameter parameter) {
		// Appended without any check, so the same parameter added twice appears twice.
		updatedParameters.add(parameter);
	}

	@Override
	public List<Parameter> getUpdatedParameters() {
		return updatedParameters;
	}
}
