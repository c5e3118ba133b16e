/*
 * Base for parameters whose value comes from the most recently created item set batch in the open
 * case. getLastItemSetBatch checks that the shared execution context holds a case, scans every
 * batch of every item set, and returns the one with the latest creation time. Subclasses turn that
 * batch into text in getProtectedValue. Both failure cases raise ParameterNotDefinedException with
 * a localized message naming the parameter.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.workflow.core.execution.workflow.DynamicParameter;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import nuix.ItemSet;
import nuix.ItemSetBatch;

public abstract class LastItemSetParameter extends DynamicParameter {

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    protected ExecutionContext executionContext;

    public LastItemSetParameter(String name, String description, ExecutionContext executionContext){
        super(name, description);
        this.executionContext = executionContext;
    }

    protected ItemSetBatch getLastItemSetBatch() throws ParameterNotDefinedException {
        if(executionContext.nuixCase == null){
            throw new ParameterNotDefinedException(
                    iu.getFormattedString("Parameters.Log.NoCase", this.getName())
            );
        }

        ItemSetBatch lastItemSetBatch = null;

        for(ItemSet itemsSet : executionContext.nuixCase.getAllItemSets()) {
            for(ItemSetBatch itemSetBatch : itemsSet.getBatches()) {
                // Strict isAfter keeps the first batch seen on a tie: when two batches have the
                // same creation time, the one reached first in item set order wins, and a later
                // equal one never replaces it.
                if(lastItemSetBatch == null || itemSetBatch.getCreated().isAfter(lastItemSetBatch.getCreated())) {
                    lastItemSetBatch = itemSetBatch;
                }
            }
        }
        // Reached when the case has no item sets, or only item sets without batches.
        if(lastItemSetBatch == null) {
            throw new ParameterNotDefinedException(
                    iu.getFormattedString("Parameters.Log.NoItemSetBatches", this.getName())
            );
        }
        return lastItemSetBatch;
    }
}
