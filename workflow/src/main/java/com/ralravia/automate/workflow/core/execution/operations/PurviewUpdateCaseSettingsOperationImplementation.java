/*
 * Runs the case-settings update on the thread started by runStartTriggeredThread. It wraps the
 * three configured settings objects into one EDiscoveryCaseSettings and sends it to the REST
 * client for purviewCaseId. It then logs the update and publishes the returned settings as JSON in
 * the {purview_case_settings} parameter.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryCaseSettings;
import com.ralravia.automate.utils.workflow.StaticParameter;

public class PurviewUpdateCaseSettingsOperationImplementation extends PurviewUpdateCaseSettingsOperation {

    @Override
    public void startTriggered() {
        runStartTriggeredThread(()->{
            initialize();

            stageName = iu.getString("PurviewUpdateCaseSettingsOperation.Stage.UpdatingCaseSettings");
            percentageComplete = 0.2;

            EDiscoveryCaseSettings caseSettings = new EDiscoveryCaseSettings();

            caseSettings.setRedundancyDetection(redundancyDetection);
            caseSettings.setTopicModeling(topicModeling);
            caseSettings.setOcr(ocr);

            // The request object is replaced by the client's response, so the published parameter
            // reflects what the service returned rather than what was sent.
            caseSettings = purviewRestClient.updateCaseSettings(purviewCaseId, caseSettings);

            addExecutionLog(iu.getString("PurviewUpdateCaseSettingsOperation.Log.UpdatedCaseSettings"));

            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_case_settings}", SerializationUtils.toJson(caseSettings))));
        });
    }
}
