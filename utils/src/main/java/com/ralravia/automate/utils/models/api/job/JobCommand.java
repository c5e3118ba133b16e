/*
 * Serializable API model holding a command for a job, optionally tied to one operation by ID and
 * an auto-archive flag.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobCommand implements Serializable {
    @Schema(description = "Command")
    private Command command;

    @Schema(description = "Operation ID", example="5")
    private Integer operationId;

    @Schema(description = "Auto Archive", example = "true")
    private Boolean autoArchive;

    public JobCommand(){}

    /**
     * Leaves operationId and autoArchive null, so only the command is set.
     */
    public JobCommand(Command command) {
        this.command = command;
    }
}
