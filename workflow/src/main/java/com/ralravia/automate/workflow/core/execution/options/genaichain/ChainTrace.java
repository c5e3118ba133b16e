/*
 * Collects one item's step traces in run order; the list given to the constructor is kept by
 * reference, and ChainExecutor appends to it.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

import java.util.ArrayList;
import java.util.List;

public class ChainTrace {

    private String itemGuid;

    private List<StepTrace> stepsTraces;

    public ChainTrace(String itemGuid, List<StepTrace> stepsTraces) {

        this.itemGuid = itemGuid;
        this.stepsTraces = stepsTraces;
    }

    /**
     * Deep copy: each StepTrace is rebuilt, so trimming the copy leaves the source untouched; a
     * null source list stays null.
     */
    public ChainTrace(ChainTrace chainTrace) {
        itemGuid = chainTrace.getItemGuid();
        if(chainTrace.getStepsTraces() != null) {
            stepsTraces = new ArrayList<>();
            for (StepTrace stepTrace : chainTrace.getStepsTraces()) {
                stepsTraces.add(new StepTrace(stepTrace));
            }
        }
    }
    /**
     * Forwards the limit to each step trace and does nothing when the list is null.
     */
    public void trim(int maxLength){
        if(stepsTraces != null) {
            for (StepTrace stepTrace : stepsTraces){
                stepTrace.trim(maxLength);
            }
        }
    }

    public void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }

    public void setStepsTraces(List<StepTrace> stepsTraces) {
        this.stepsTraces = stepsTraces;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public List<StepTrace> getStepsTraces() {
        return stepsTraces;
    }
}
