/*
 * Assembly step that carries a separator string; the no-argument constructor leaves it null until
 * setSeparator is called.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

public class ConcatenateStep extends AssemblyStep {

    protected String separator;

    public ConcatenateStep(String separator) {
        this.separator = separator;
    }

    public ConcatenateStep() {
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getSeparator() {
        return separator;
    }
}
