package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A command to send to each of several jobs.
 */
@Getter
@Setter
public class JobsCommand implements Serializable {
    /**
     * The same command is sent for each ID. A list allows an ID to appear twice.
     */
    @Schema(description = "Job IDs")
    private List<String> jobIds;

    @Schema(description = "Command")
    private Command command;
}
