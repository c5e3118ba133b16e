package com.ralravia.automate.utils.models.api.engine;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Command sent to an engine, for the job (and operation) it concerns.
 */
public class EngineCommand implements Serializable {
    @Schema(description = "Command")
    private Command command;
    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String jobId;
    /**
     * An Integer, so it may be null. toString then prints operationId=null.
     */
    @Schema(description = "Operation ID", example = "5")
    private Integer operationId;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    @Override
    public String toString() {
        // jobId is printed in single quotes. For example: EngineCommand{command=X, jobId='abc',
        // operationId=5}.
        return "EngineCommand{" +
                "command=" + command +
                ", jobId='" + jobId + '\'' +
                ", operationId=" + operationId +
                '}';
    }
}
