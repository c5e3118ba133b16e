/*
 * Holds parallel processing settings in a plain map without any engine behind it.
 */
package com.ralravia.automate.workflow.core.nuix;

import java.util.HashMap;
import java.util.Map;

import nuix.ParallelProcessingConfigurable;

public class DummyParallelProcessingConfigurable implements ParallelProcessingConfigurable {
    private Map<String, Object> parallelProcessingSettings;

    public DummyParallelProcessingConfigurable() {
        this.parallelProcessingSettings = new HashMap<String, Object>();
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        // Returns the stored map itself, so changes by the caller show up in later reads.
        return this.parallelProcessingSettings;
    }

    @Override
    public void setParallelProcessingSettings(Map<?, ?> map) {
        // Stores the caller's map without copying; the unchecked cast assumes String keys.
        this.parallelProcessingSettings = (Map<String, Object>) map;
    }
}
