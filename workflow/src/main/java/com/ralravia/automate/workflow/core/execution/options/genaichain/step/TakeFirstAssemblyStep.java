/*
 * Assembly step with no fields or behavior beyond what AssemblyStep and ChainStep provide.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

public class TakeFirstAssemblyStep extends AssemblyStep {
}
