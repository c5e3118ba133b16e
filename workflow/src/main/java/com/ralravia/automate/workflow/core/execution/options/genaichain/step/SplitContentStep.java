/*
 * Step settings with a maximum size, a separator, an assembly step and a nested list of child
 * steps, plus a copy constructor and trace simplification.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

import java.util.List;

public class SplitContentStep extends ChainStep {
    /**
     * Boxed Integer, so it is null when never set.
     */
    protected Integer maxSize;
    protected String separator;
    protected AssemblyStep assembly;
    protected List<ChainStep> steps;

    public SplitContentStep() {}

    /**
     * The copy shares the assembly object and the step list by reference, so changes made through
     * either object's list show in both.
     */
    public SplitContentStep(SplitContentStep splitContentStep) {
        this.maxSize = splitContentStep.getMaxSize();
        this.separator = splitContentStep.getSeparator();
        this.assembly = splitContentStep.getAssembly();
        if (splitContentStep.getSteps() != null) {
            this.steps = splitContentStep.getSteps();
        }
    }

    /**
     * Clears only this object's steps field; on a copy made with the copy constructor, the source
     * keeps its list.
     */
    @Override
    public void simplifyForTrace() {
        setSteps(null);
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setAssembly(AssemblyStep assembly) {
        this.assembly = assembly;
    }

    public void setSteps(List<ChainStep> steps) {
        this.steps = steps;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public String getSeparator() {
        return separator;
    }

    public AssemblyStep getAssembly() {
        return assembly;
    }

    public List<ChainStep> getSteps() {
        return steps;
    }
}
