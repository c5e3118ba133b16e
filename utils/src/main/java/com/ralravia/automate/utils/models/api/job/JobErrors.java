/*
 * Plain API model pairing a job with the error messages reported for it, with Lombok accessors.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobErrors {
    @Schema(description = "Error Messages")
    private List<String> errors;

    @Schema(description = "Job")
    private Job job;
}
