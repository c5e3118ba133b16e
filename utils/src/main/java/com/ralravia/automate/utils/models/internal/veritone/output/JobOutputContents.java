package com.ralravia.automate.utils.models.internal.veritone.output;

/**
 * Base class contains the common response output fields seen from tasks processed
 * through the Veritone API and contain output requiring the information.
 */
public abstract class JobOutputContents {

    /**
     * Fields shared by every output contents subtype; each subclass adds only its own
     * engine-specific fields.
     */
    private String sourceEngineId;
    private String internalTaskId;
    /**
     * Kept as a String, so no date parsing or time zone conversion happens here; consumers must
     * parse it themselves.
     */
    private String generatedDateUTC;

    public String getSourceEngineId() {
        return sourceEngineId;
    }

    public String getInternalTaskId() {
        return internalTaskId;
    }

    public String getGeneratedDateUTC() {
        return generatedDateUTC;
    }

    public void setSourceEngineId(String sourceEngineId) {
        this.sourceEngineId = sourceEngineId;
    }

    public void setInternalTaskId(String internalTaskId) {
        this.internalTaskId = internalTaskId;
    }

    public void setGeneratedDateUTC(String generatedDateUTC) {
        this.generatedDateUTC = generatedDateUTC;
    }
}
