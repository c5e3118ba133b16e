/*
 * Abstract ChainStep subtype with no members of its own; SplitContentStep keeps one as its
 * assembly step.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

public abstract class AssemblyStep extends ChainStep {
}
