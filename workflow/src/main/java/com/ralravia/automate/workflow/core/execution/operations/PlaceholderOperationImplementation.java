/*
 * Gives the placeholder its run-time behaviour: the start call marks it finished straight away,
 * and progress is shown as a percentage string.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

public class PlaceholderOperationImplementation extends PlaceholderOperation
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PlaceholderOperation.class);

    @Override
    public void startTriggered() throws Exception
    {
        // The operation finishes inside the start call, so no thread or job is created here for
        // pause, resume or stop to act on.
        trackFinished();
    }

    @Override
    protected double getPercentageComplete()
    {
        double percentageComplete = 0;
        if (executionState != ExecutionState.FINISHED)
            percentageComplete = Math.min(percentageComplete, 0.9999d);

        if (executionState != ExecutionState.NOT_STARTED)
            percentageComplete = Math.max(percentageComplete, 0.0001d);

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete()
    {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN normalized value gives an empty string instead of "NaN%"; any other value prints
        // to two decimals, so 0.5 shows as 50.00%.
        if (!Double.isNaN(percentageComplete))
            result = String.format("%.2f%%", percentageComplete * 100);

        return result;
    }
}
