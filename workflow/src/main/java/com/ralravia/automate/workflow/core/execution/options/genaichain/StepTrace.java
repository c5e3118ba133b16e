/*
 * Records one step run, filled partly by the step implementation and partly by ChainExecutor,
 * which sets output, outputLength, description, timings, stepType and settings. Traces nest:
 * subStepsTraces holds groups of child traces and assemblyStepTrace one further trace. The copy
 * constructor and trim both recurse through the groups. Copying lets ChainOutput shorten text for
 * display without touching the trace it keeps.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

import java.util.ArrayList;
import java.util.List;

public class StepTrace {

    /**
     * Simple class name of the declared step, as ChainExecutor sets it, not of the implementation
     * that ran.
     */
    private String stepType;
    private String description;

    private String input;
    /**
     * JSON of a simplified copy of the step, made by ChainExecutor.
     */
    private String settings;

    private String prompt;
    private String service;
    private String model;

    /**
     * Wall-clock start in epoch milliseconds; durationMs is elapsed wall time and cpuTimeMs the
     * running thread's CPU time, both whole milliseconds. Boxed, so unset values stay null.
     */
    private Long startEpoch;
    private Long durationMs;
    private Long cpuTimeMs;

    /**
     * Boxed so an unset count stays null instead of reading as zero.
     */
    private Integer promptTokens;
    private Integer responseTokens;

    private String log;
    private String exceptionStackTrace;

    /**
     * Outer list holds groups; each inner list holds one group's child traces in order.
     */
    private List<List<StepTrace>> subStepsTraces;
    private StepTrace assemblyStepTrace;

    /**
     * Length of the full output, set only when output is non-null; trim does not touch it, so
     * after trimming a 250-character output it still reads 250.
     */
    private Integer outputLength;
    private String output;

    public StepTrace(){}

    /**
     * Strings and boxed numbers are shared because they are immutable, while nested traces are
     * rebuilt at every depth, so a copy can be trimmed without changing the source.
     */
    public StepTrace(StepTrace stepTrace){
        description = stepTrace.getDescription();
        startEpoch = stepTrace.getStartEpoch();
        durationMs = stepTrace.getDurationMs();
        cpuTimeMs = stepTrace.getCpuTimeMs();
        promptTokens = stepTrace.getPromptTokens();
        responseTokens = stepTrace.getResponseTokens();

        input = stepTrace.getInput();
        outputLength = stepTrace.getOutputLength();
        output = stepTrace.getOutput();
        this.stepType = stepTrace.getStepType();
        this.settings = stepTrace.getSettings();
        this.log = stepTrace.getLog();
        this.exceptionStackTrace = stepTrace.getExceptionStackTrace();
        // A null source keeps subStepsTraces null rather than making an empty list.
        if(stepTrace.subStepsTraces != null){
            subStepsTraces = new ArrayList<>();
            for(List<StepTrace> subStepsTrace: stepTrace.getSubStepsTraces()){
                List<StepTrace> subStepsTraceCopy = new ArrayList<>();
                for (StepTrace subStepTrace: subStepsTrace){
                    subStepsTraceCopy.add(new StepTrace(subStepTrace));
                }
                subStepsTraces.add(subStepsTraceCopy);
            }
        }
        if(stepTrace.getAssemblyStepTrace() != null){
            assemblyStepTrace = new StepTrace(stepTrace.getAssemblyStepTrace());
        }
    }

    /**
     * Cuts input, output and log to maxLength characters and appends " ... (more)". With maxLength
     * 100, a 250-character output becomes 111 characters: 100 kept plus the 11-character marker.
     * Strings at or under the limit are unchanged. Works in place, so call it on a copy to keep
     * the original.
     */
    public void trim(int maxLength){


        if(input != null && input.length() > maxLength){
            input = input.substring(0,maxLength) + " ... (more)";
        }
        if(output != null && output.length() > maxLength){
            output = output.substring(0,maxLength) + " ... (more)";
        }
        if(log != null && log.length() > maxLength){
            log = log.substring(0,maxLength) + " ... (more)";
        }

        // Applies the same limit to every child trace in every group, recursing to any depth.
        if(subStepsTraces != null) {
            for (List<StepTrace> subStepsTrace : subStepsTraces) {
                for (StepTrace subStepTrace : subStepsTrace){
                    subStepTrace.trim(maxLength);
                }
            }
        }
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setStartEpoch(Long startEpoch) {
        this.startEpoch = startEpoch;
    }

    public void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    public void setCpuTimeMs(Long cpuTimeMs) {
        this.cpuTimeMs = cpuTimeMs;
    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public void setResponseTokens(Integer responseTokens) {
        this.responseTokens = responseTokens;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setExceptionStackTrace(String exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    public void setSubStepsTraces(List<List<StepTrace>> subStepsTraces) {
        this.subStepsTraces = subStepsTraces;
    }

    public void setAssemblyStepTrace(StepTrace assemblyStepTrace) {
        this.assemblyStepTrace = assemblyStepTrace;
    }

    public void setOutputLength(Integer outputLength) {
        this.outputLength = outputLength;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getStepType() {
        return stepType;
    }

    public String getDescription() {
        return description;
    }

    public String getInput() {
        return input;
    }

    public String getSettings() {
        return settings;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getService() {
        return service;
    }

    public String getModel() {
        return model;
    }

    public Long getStartEpoch() {
        return startEpoch;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public Long getCpuTimeMs() {
        return cpuTimeMs;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public Integer getResponseTokens() {
        return responseTokens;
    }

    public String getLog() {
        return log;
    }

    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }

    public List<List<StepTrace>> getSubStepsTraces() {
        return subStepsTraces;
    }

    public StepTrace getAssemblyStepTrace() {
        return assemblyStepTrace;
    }

    public Integer getOutputLength() {
        return outputLength;
    }

    public String getOutput() {
        return output;
    }
}
