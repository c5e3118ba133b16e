/*
 * Plain API model pairing a job with its soft-error messages, with Lombok accessors.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobSoftErrors {

    @Schema(description = "Warning Messages")
    private List<String> softErrors;

    @Schema(description = "Job")
    private Job job;

}
