/*
 * Contract a running application exposes: run ID, Java version, Dropwizard environment, health
 * info, and starting and stopping centralized logging.
 */
package com.ralravia.automate.utils.models.internal.template;

import com.ralravia.automate.utils.api.health.HealthInfo;

import io.dropwizard.setup.Environment;

public interface AutomateApplication {

  String getRunId();

  String getJavaVersion();

  Environment getEnvironment();

  void startCentralizedLoggingAdapter();

  void stopCentralizedLoggingAdapter();

  HealthInfo getHealthInfo();
}
