package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Plain holder of an engine as v1 utilization recorded it.
 */
public class EngineUtilizationModel implements Serializable {

    /**
     * Matched against job engine ids to find the engine's server. An engine that no job used gets
     * no server id.
     */
    private String engineId;
    private String engineName;

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }
}
