/*
 * Runs the step's script code in a javax.script engine for python, ECMAScript or ruby, and turns
 * its result into the step output. Before evaluation it fills a fresh engine-scope context with
 * version values, each workflow parameter that resolves to something other than its own
 * placeholder text, a ScriptParameters object, and the chain's previous outputs and LLM messages.
 * Standard and error output from the script are gathered line by line into one buffer, which
 * becomes the trace log. A ScriptException is stored as the trace's stack trace instead of
 * propagating.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptParameters;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.ScriptStep;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.LineOutputStream;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import nuix.Item;

public class ScriptStepImplementation extends ScriptStep {
    /**
     * The logger is keyed on ScriptStep.class, so its messages appear under the base step's name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptStep.class);

    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        // A new ScriptEngineManager is created per call, so engine lookup is repeated on each
        // execution.
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

        StepOutput stepOutput = new StepOutput();

        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        ScriptEngine scriptEngine;
        // Both a script type not listed here and an engine that getEngineByName cannot find (it
        // returns null) end the step with an error log and no output, not an exception.
        switch (scriptType) {
            case PYTHON:
                scriptEngine = scriptEngineManager.getEngineByName("python");
                break;
            case ECMA_SCRIPT:
                scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
                break;
            case RUBY:
                scriptEngine = scriptEngineManager.getEngineByName("ruby");
                break;
            default:
                trace.setLog("ERROR: Unsupported script type: " + scriptType);
                return stepOutput;
        }
        if (scriptEngine == null) {
            trace.setLog("ERROR: Unsupported script type: " + scriptType);
            return stepOutput;
        }

        SimpleScriptContext simpleScriptContext = new SimpleScriptContext();
        
        // Expose the workflow parameters to the script
        StringBuffer scriptOutput = new StringBuffer();
        ExecutionContext executionContext = genAiChainOperation.getExecutionContext();
        simpleScriptContext.setAttribute("AUTOMATE_VERSION", executionContext.getVersion(), ScriptContext.ENGINE_SCOPE);
        if (executionContext.nuixVersion != null) {
            // nuixVersion may be null
            simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(), ScriptContext.ENGINE_SCOPE);
        }
        Set<String> executionStateDynamicParameterNames = executionContext.getExecutionStateDynamicParameterNames();
        for (String placeholder : executionContext.getParameterNames()) {
            if (executionStateDynamicParameterNames.contains(placeholder)) {
                // Skip execution state dynamic parameters
                continue;
            }
            try {
                // If evaluation returns the placeholder text unchanged, the parameter did not
                // resolve and no variable is set for it.
                String unpackedPlaceholder = executionContext.evalParameters(placeholder, genAiChainOperation, true);
                if (!placeholder.equals(unpackedPlaceholder)) {
                    // The name drops the placeholder's first and last characters: an n-character
                    // placeholder gives its middle n-2 characters. A two-character placeholder
                    // therefore yields an empty name and is skipped.
                    String variableName = placeholder.substring(1, placeholder.length() - 1);
                    if (!variableName.isEmpty()) {
                        // Each resolved value is exposed under two names, the plain name and the
                        // same name prefixed with "$".
                        simpleScriptContext.setAttribute(variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                        simpleScriptContext.setAttribute("$" + variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                        try {
                            // Two _userprintable variables are added only when a printable value
                            // is available; a ParameterException here leaves only the raw value.
                            String displayValue = executionContext.evalParameterUserPrintableValue(placeholder);
                            simpleScriptContext.setAttribute(variableName + "_userprintable", displayValue, ScriptContext.ENGINE_SCOPE);
                            simpleScriptContext.setAttribute("$" + variableName + "_userprintable", displayValue, ScriptContext.ENGINE_SCOPE);
                        } catch (ParameterException ignored) {
                            // No user printable value available for this parameter
                        }

                    }
                }
            } catch (ParameterNotDefinedException e) {
                // Undefined parameters are only logged at debug level
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
                }
            } catch (ParameterException e) {
                // The cause is matched by its exact class name, so only a nuix.LicenceException
                // cause, not a subclass, is demoted to debug level.
                if (e.getCause() != null && e.getCause().getClass().getName().equals("nuix.LicenceException")) {
                    // Licence errors are only logged at debug level
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
                    }
                } else {
                    LOGGER.warn("Cannot evaluate parameter " + placeholder, e);
                }
            } catch (Exception e) {
                // Any other failure for one parameter is logged and the loop continues, so a
                // single bad parameter does not stop the script from running.
                LOGGER.warn("Cannot set parameter " + placeholder, e);
            }
        }

        ScriptParameters scriptParameters = new ScriptParameters(executionContext, genAiChainOperation);
        simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);

        String lastOutput = null;
        if (input.getPreviousOutputs() != null && !input.getPreviousOutputs().isEmpty()) {
            // last_output is the final element of the list, which is the most recent one. It stays
            // null when the list is null or empty.
            lastOutput = input.getPreviousOutputs().get(input.getPreviousOutputs().size() - 1);
        }

        List<String> previousOutputs;
        if (input.getPreviousOutputs() != null) {
            previousOutputs = new ArrayList<>(input.getPreviousOutputs());
            Collections.reverse(previousOutputs); // Reverse order to have first index to be most recent
        } else {
            previousOutputs = new ArrayList<>();
        }

        simpleScriptContext.setAttribute("last_output", lastOutput, ScriptContext.ENGINE_SCOPE);
        // Only the nine most recent outputs get numbered names, previous_output_0 to
        // previous_output_8. For outputs [a,b,c], previous_output_0 is c and previous_output_2 is
        // a. The full reversed list is passed as previous_outputs.
        for (int i = 0; i < Math.min(9, previousOutputs.size()); i++) {
            simpleScriptContext.setAttribute("previous_output_" + i, previousOutputs.get(i), ScriptContext.ENGINE_SCOPE);
        }
        simpleScriptContext.setAttribute("previous_outputs", previousOutputs, ScriptContext.ENGINE_SCOPE);
        // The input's own list is passed here, not a copy, and it may be null.
        simpleScriptContext.setAttribute("previous_llm_messages", input.getPreviousLlmMessages(), ScriptContext.ENGINE_SCOPE);


        // Initialise outputs
        LineOutputStream lineOutputStream = new LineOutputStream();
        // Each standard output line is appended with a newline. Error lines below go into the same
        // buffer with an "ERROR: " prefix, so the two streams interleave in the order they arrive.
        lineOutputStream.addListener(line -> scriptOutput.append(line).append("\n"));
        simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));

        LineOutputStream lineErrorOutputStream = new LineOutputStream();
        lineErrorOutputStream.addListener(line -> scriptOutput.append("ERROR: ").append(line).append("\n"));
        simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

        try {
            // When eval returns null, the engine-scope variable result is used instead. A script
            // that only assigns result = "done" then outputs done. Non-null values are converted
            // with String.valueOf; if both are null, the output stays unset.
            Object scriptResult = scriptEngine.eval(scriptCode, simpleScriptContext);
            if (scriptResult == null) {
                scriptResult = simpleScriptContext.getAttribute("result", ScriptContext.ENGINE_SCOPE);
            }
            if (scriptResult != null) {
                stepOutput.setOutput(String.valueOf(scriptResult));
            }
        } catch(ScriptException e) {
            trace.setExceptionStackTrace(ExceptionUtils.getStackTrace(e));
        }
        // The trace log is set only when the script printed something.
        if (scriptOutput.length() > 0) {
            trace.setLog(scriptOutput.toString());
        }

        return stepOutput;
    }
}
