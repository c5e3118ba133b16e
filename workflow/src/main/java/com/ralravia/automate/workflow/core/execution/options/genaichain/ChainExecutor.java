/*
 * Runs a chain's steps against one item and records a trace for each step. Classes in the step
 * package only carry settings. At construction the executor scans the implementation package and
 * maps each declared step class to the concrete class that runs it. For each step,
 * getImplementation copies the step into that class through an XStream XML round trip and runs it.
 * The executor then stamps the step's trace with timings and a simplified settings snapshot.
 * Outputs flow forward through one shared StepInput until a step returns none.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

import com.ralravia.automate.utils.general.ReflectionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.operations.ScriptOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.ChainStep;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuix.Item;

import org.apache.commons.lang3.NotImplementedException;

public class ChainExecutor {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptOperationImplementation.class);
    /**
     * Keys are fully qualified class names: each concrete implementation is stored under its
     * superclass's name and under its own; filled once in the constructor, only read afterwards.
     */
    private Map<String, Class<?>> stepsImplementations;



    private static ChainExecutor instance;

    /**
     * Synchronized so concurrent first calls cannot both run the package scan and create separate
     * instances.
     */
    public static synchronized ChainExecutor getInstance() {
        if(instance == null){
            instance = new ChainExecutor();
        }
        return instance;
    }


    private ChainExecutor(){
        findImplementations();
    }


    /**
     * Appends each non-null output to stepInput's previousOutputs in place, so that list must be
     * non-null and modifiable and the caller's StepInput is changed. Example: with three steps
     * where the second returns null, the third never runs, the trace holds two entries and the
     * chain output is null. With no steps the trace is empty and the output null.
     */
    public ChainOutput execute(StepInput stepInput,Chain chain,Item item,GenAiChainOperationImplementation genAiChainOperation){
        ChainTrace chainTrace = new ChainTrace(item.getGuid(),new ArrayList<>());
        StepOutput lastStepOutput = null;
        for (ChainStep step: chain.getSteps()) {
            lastStepOutput = executeStep(step, stepInput, item,genAiChainOperation);
            chainTrace.getStepsTraces().add(lastStepOutput.getTrace());
            // The stopping step's trace was already added, so it still appears in the chain trace.
            if(lastStepOutput.getOutput() == null){
                break;
            }
            stepInput.getPreviousOutputs().add(lastStepOutput.getOutput());
        }
        ChainOutput chainOutput = new ChainOutput();
        if(lastStepOutput != null && lastStepOutput.getOutput() != null){
            chainOutput.setOutput(lastStepOutput.getOutput());
        }
        chainOutput.setChainTrace(chainTrace);
        return chainOutput;
    }

    public StepOutput executeStep(ChainStep step,StepInput stepInput,Item item,GenAiChainOperationImplementation genAiChainOperation){
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // CPU time arrives in nanoseconds; integer division truncates to milliseconds, so
        // 2,500,000 ns gives 2 ms. Only the current thread's CPU time is counted.
        long startCpuTimeMs = threadMXBean.getCurrentThreadCpuTime()/1000000;
        long startMs = System.currentTimeMillis();
        ChainStep implementationStep = getImplementation(step);
        StepOutput stepOutput = implementationStep.execute(stepInput,item,genAiChainOperation);
        String output = stepOutput.getOutput();
        StepTrace stepTrace = stepOutput.getTrace();
        // Implementations may leave the trace unset; a new one is attached so the stamping below
        // and the caller's getTrace() never see null.
        if(stepTrace == null){
            stepTrace = new StepTrace();
            stepOutput.setTrace(stepTrace);
        }
        stepTrace.setOutput(output);
        if(output != null){
            stepTrace.setOutputLength(output.length());
        }
        List<String> previousOutputs = stepInput.getPreviousOutputs();
        if(previousOutputs != null && previousOutputs.size() > 0){
        }
        stepTrace.setDescription(step.getDescription());
        // End times are taken before the settings snapshot, so the durations cover conversion,
        // execution and trace filling, but not the copy and JSON below.
        long endMs = System.currentTimeMillis();
        long endCpuTimeMs = threadMXBean.getCurrentThreadCpuTime()/1000000;

        stepTrace.setStartEpoch(startMs);
        stepTrace.setDurationMs(endMs - startMs);
        stepTrace.setCpuTimeMs(endCpuTimeMs - startCpuTimeMs);
        stepTrace.setStepType(step.getClass().getSimpleName());

        // The snapshot comes from a copy, so simplifyForTrace never alters the step that belongs
        // to the chain.
        ChainStep traceStep = getTraceStep(step);
        stepTrace.setSettings(SerializationUtils.gsonWithoutNulls.toJson(traceStep));
        return stepOutput;
    }

    public ChainOutput execute(Chain chain,Item item,GenAiChainOperationImplementation genAiChainOperation){
        LOGGER.info("Executing chain for item "+item.getGuid());
        StepInput stepInput = new StepInput();
        stepInput.setPreviousOutputs(new ArrayList<>());
        return this.execute(stepInput,chain,item,genAiChainOperation);
    }

    private void findImplementations() {
        stepsImplementations = new HashMap<>();
        String implementationPackage = "com.ralravia.automate.workflow.core.execution.options.genaichain.implementation";
        List<Class<?>> classes = null;
        try {
            classes = ReflectionUtils.getClassesForPackage(implementationPackage, ChainStep.class);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }


        for (Class<?> clazz: classes) {
            if(!Modifier.isAbstract(clazz.getModifiers())) {

                // Keyed on the direct superclass, so an implementation must extend the step class
                // itself to be found for it.
                String name = clazz.getSuperclass().getName();

                // When two classes share a superclass, the warning is logged and the one put later
                // replaces the earlier entry.
                if(stepsImplementations.containsKey(name)){
                    // Possibility to have multiple implementations for a single step
                    LOGGER.warn("Multiple implementations for step " + name);
                }

                stepsImplementations.put(name, clazz);
                // Lets an already-converted implementation resolve to itself; the name swap then
                // changes nothing and the result is a plain copy.
                stepsImplementations.put(clazz.getName(), clazz);
            }
        }

    }

    public ChainStep getImplementation(ChainStep step){
        Class<?> implementationClass = stepsImplementations.get(step.getClass().getName());
        if(implementationClass == null){
            throw new NotImplementedException("No implementation found for step " + step.getClass().getName());
        }
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[]{"com.ralravia.automate.workflow.core.execution.options.genaichain.**"});

        String xmlText = xstream.toXML(step);
        xmlText = xmlText.replace(step.getClass().getName(),implementationClass.getName());
        Object operationImplementation = xstream.fromXML(xmlText);
        return (ChainStep) operationImplementation;
    }

    /**
     * Copies through the same XML round trip, so the copy can be simplified without touching the
     * original.
     */
    public ChainStep getTraceStep(ChainStep step){
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[]{"com.ralravia.automate.workflow.core.execution.options.genaichain.**"});

        String xmlText = xstream.toXML(step);
        ChainStep traceStep = (ChainStep) xstream.fromXML(xmlText);
        traceStep.simplifyForTrace();
        return traceStep;
    }
}
