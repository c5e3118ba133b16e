/*
 * Enumerates thirteen job commands as serializable, Jackson-annotated constants. None carries data
 * or behaviour, so each command is identified by its constant name alone.
 */
package com.ralravia.automate.utils.models.api.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Command implements Serializable
{
	@JsonProperty CANCEL,

	@JsonProperty STOP,

	@JsonProperty RESUME,

	@JsonProperty PAUSE,

	@JsonProperty HARD_PAUSE,

	@JsonProperty ABORT,

	@JsonProperty SKIP,

	@JsonProperty ARCHIVE,

	@JsonProperty METRICS_EXCLUDE,

	@JsonProperty METRICS_INCLUDE,

	@JsonProperty RESUBMIT_JOB,

	@JsonProperty MOVE_TO_BACKLOG,

	@JsonProperty MOVE_TO_STAGING
}
