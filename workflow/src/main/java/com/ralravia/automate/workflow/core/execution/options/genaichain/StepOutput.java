/*
 * Result of one step: a null output makes ChainExecutor stop the chain, and a null trace is
 * replaced with a new one.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

public class StepOutput {

    private String output;

    private StepTrace trace;

    public  void setOutput(String output) {
        this.output = output;
    }

    public void setTrace(StepTrace trace) {
        this.trace = trace;
    }

    public String getOutput() {
        return output;
    }

    public StepTrace getTrace() {
        return trace;
    }
}
