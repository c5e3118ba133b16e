/*
 * Pairs a chain's final output with its full trace; getTrimedTrace returns a deep copy with text
 * fields cut to 100 characters, leaving the stored trace whole.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

public class ChainOutput {

    private ChainTrace chainTrace;

    private String output;

    public ChainTrace getTrimedTrace(){
        ChainTrace trimedTrace = new ChainTrace(chainTrace);
        trimedTrace.trim(100);
        return trimedTrace;
    }

    public void setChainTrace(ChainTrace chainTrace) {
        this.chainTrace = chainTrace;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public ChainTrace getChainTrace() {
        return chainTrace;
    }

    public String getOutput() {
        return output;
    }
}
