/*
 * Configuration values an application exposes: its scheduler role, engine and job IDs, centralized
 * logging switch and limits, and API client timeouts; the constant gives a default resource pool
 * ID reachable from every implementation.
 */
package com.ralravia.automate.utils.models.internal.template;

import com.ralravia.automate.utils.general.SchedulerComponent;

/**
 * Application configuration details.
 */
public interface AutomateConfiguration {
  public static final String DEFAULT_RESOURCE_POOL_ID = "1000b196-09b3-4c2a-8b85-38863cf04aec";

  SchedulerComponent getRole();

  String getEngineId();

  String getJobId();

  boolean getEnableCentralizedLogging();

  int getCentralizedLoggingRetention();

  long getCentralizedLoggingMaxSize();

  int getCentralizedLoggingMaxActiveLines();

  void setEnableCentralizedLogging(boolean enableCentralizedLogging);

  long getApiClientConnectionTimeout();

  long getApiClientReadTimeout();
}
