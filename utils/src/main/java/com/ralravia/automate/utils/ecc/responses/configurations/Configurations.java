package com.ralravia.automate.utils.ecc.responses.configurations;

import java.util.List;

/**
 * Response wrapper holding a configuration list; the list stays null when the field is absent.
 */
public class Configurations {
    private List<Configuration> configurations;

    /**
     * Returns null, not an empty list, when the field was never set.
     */
    public List<Configuration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<Configuration> configurations) {
        this.configurations = configurations;
    }
}
