package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Info messages with the job they concern. Lombok generates the accessors.
 */
@Getter
@Setter
public class JobInfos {
    @Schema(description = "Info Messages")
    private List<String> infos;

    @Schema(description = "Job")
    private Job job;
}
