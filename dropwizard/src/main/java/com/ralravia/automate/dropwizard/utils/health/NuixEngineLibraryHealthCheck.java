/*
 * Health check whose check() returns a healthy result on every call without examining any
 * condition, so this entry never fails in the metrics health registry.
 */
package com.ralravia.automate.dropwizard.utils.health;

import com.codahale.metrics.health.HealthCheck;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

public class NuixEngineLibraryHealthCheck extends HealthCheck {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixEngineLibraryHealthCheck.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	@Override
	protected Result check() {
		return Result.healthy();
	}
}
