package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Warning messages with the job they concern. Lombok generates the accessors.
 */
@Getter
@Setter
public class JobWarnings {
    @Schema(description = "Warning Messages")
    private List<String> warnings;

    @Schema(description = "Job")
    private Job job;
}
