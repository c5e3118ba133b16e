/*
 * Declares what an engine offers: switching its licence from a chosen source with worker and cloud
 * settings, pausing, and reporting its message, maximum worker count and job ID.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.workflow.core.execution.options.switchlicence.LicenceSourceType;

import nuix.Licence;

public interface Engine {
    Licence switchLicence(String engineName, LicenceSourceType licenceSourceType, int workers, String cloudServerUrl,
                          int percentageCloudwWorkers, String cloudUsername, String cloudPassword,
                          int cloudBillingTimeoutHours);
    String getMessage();
    void pause();
    int getMaxWorkerCount();
    String getJobId();
}
