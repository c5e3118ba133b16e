/*
 * Settings for an item content step: a size limit defaulting to 1073741824 and a trim suffix text,
 * both plain fields with setters and getters and no logic here.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

public class GetItemContentStep extends ChainStep {

    protected long maxSize = 1073741824; // 1GiB
    protected String trimSuffix = "... [CONTENT TRIMMED]";

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public void setTrimSuffix(String trimSuffix) {
        this.trimSuffix = trimSuffix;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public String getTrimSuffix() {
        return trimSuffix;
    }
}
