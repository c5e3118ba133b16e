/*
 * Sets up the semantic service used by later steps in a workflow run and publishes its settings as
 * built-in execution parameters. The work runs on a background thread. That thread checks the
 * third-party service settings and then picks either a configured remote service or the embedded
 * one. It clears each model or feature that the licence does not cover, logs what stays enabled,
 * and then records URL, name, text model, image model, face detection and transcription model
 * under the {wfn_semantic_*} parameters. Any failure is stored in exception and moves the
 * operation to ERROR instead of propagating.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GraphService;
import com.ralravia.automate.utils.models.api.thirdparty.SemanticService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.semantic.SemanticClient;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.util.Map;
import java.util.Set;

public class SemanticConfigureOperationImplementation extends SemanticConfigureOperation implements ThirdPartyServiceOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SemanticConfigureOperation.class);

    /**
     * Services keyed by id, injected through setThirdPartyServices before startTriggered runs. The
     * run tolerates a null map when it looks up the service.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    /**
     * Cleared to empty at the start of each run. It is only appended to the printable progress
     * when it is non-empty.
     */
    private transient String stageName;
    private transient double percentageComplete;

    @Override
    public void startTriggered() throws Exception {
        // The work runs on its own thread so startTriggered returns at once. Callers learn the
        // outcome through executionState and exception, not through a thrown exception.
        startTriggerThread = new Thread(() -> {
            try {
                ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this, thirdPartyServices.values(), GraphService.class.getSimpleName(), ParameterType.SEMANTIC_SERVICE);
                stageName = "";

                if (useSemanticService == true) {
                    // Parameter expressions are evaluated only on this remote-service branch. In
                    // the embedded branch the model fields keep the values they already hold.
                    semanticServiceId = executionContext.evalParameters(semanticServiceId, this);
                    textEmbeddingsModel = executionContext.evalParameters(textEmbeddingsModel, this);
                    imageEmbeddingsModel = executionContext.evalParameters(imageEmbeddingsModel, this);
                    transcriptionModel = executionContext.evalParameters(transcriptionModel, this);

                    // The lookup uses the evaluated id, so an id built from parameters must
                    // resolve to a key in the map. A null map or an unknown id throws here, and
                    // the catch below turns that into ERROR.
                    if (thirdPartyServices == null || thirdPartyServices.get(semanticServiceId) == null) {
                        throw new IllegalStateException(iu.getFormattedString("SemanticSearchConfigureOperation.Exception.MissingService", semanticServiceId));
                    }
                    // The cast assumes the entry under this id is a SemanticService. Any other
                    // type raises ClassCastException, which is also handled by the catch.
                    SemanticService semanticService = (SemanticService) thirdPartyServices.get(semanticServiceId);

                    executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_service_url}", semanticService.getUrl())));
                    executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_service_name}", semanticService.getName())));

                    SemanticClient semanticClient = new SemanticClient(semanticService.getUrl());
                    addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.SemanticService", semanticService.getName()));

                    // The connection is tested after the URL and name parameters are published. If
                    // the test fails, the model and face parameters are never written.
                    semanticClient.test();
                } else {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.EmbeddedService"));

                    // The embedded case publishes an empty URL and the name "Embedded", so later
                    // steps still find both parameters.
                    executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_service_url}", "")));
                    executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_service_name}", "Embedded")));
                }

                // Licence gating runs after either branch and overrides the configured values. For
                // example, without SEMANTIC_IMAGE_SEARCH a configured image model becomes "" and
                // is then logged and published as disabled.
                Set<ModuleType> modules = executionContext.licenceInfo.getAllModules();

                if (!modules.contains(ModuleType.SEMANTIC_TEXT_SEARCH)) textEmbeddingsModel = "";
                if (!modules.contains(ModuleType.SEMANTIC_IMAGE_SEARCH)) imageEmbeddingsModel = "";
                if (!modules.contains(ModuleType.SEMANTIC_FACE_VECTORIZATION)) detectFaces = false;
                if (!modules.contains(ModuleType.SEMANTIC_TRANSCRIPTION)) transcriptionModel = "";

                // A model counts as enabled only if it has non-whitespace text. A value of "  " is
                // treated as disabled.
                if (!textEmbeddingsModel.trim().isEmpty()) {
                    addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.TextEmbeddingsModel", textEmbeddingsModel));
                } else {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.TextEmbeddingsDisabled"));
                }

                if (!imageEmbeddingsModel.trim().isEmpty()) {
                    addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.ImageEmbeddingsModel", imageEmbeddingsModel));
                } else {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.ImageEmbeddingsDisabled"));
                }

                if (detectFaces == true) {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.DetectFacesEnabled"));
                } else {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.DetectFacesDisabled"));
                }

                if (!transcriptionModel.trim().isEmpty()) {
                    addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.TranscriptionModel", transcriptionModel));
                } else {
                    addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.TranscriptionDisabled"));
                }

                // Models are published trimmed. detectFaces is published as the text "true" or
                // "false".
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_text_model}", textEmbeddingsModel.trim())));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_image_model}", imageEmbeddingsModel.trim())));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_detect_faces}", Boolean.toString(detectFaces))));
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_semantic_transcription_model}", transcriptionModel.trim())));

                // Reached only when no step above threw.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        // A NaN progress leaves the percentage text empty. For example, 0.5 becomes "50.00%".
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%",percentageComplete * 100);
        }

        // The separator is added even when the percentage text is empty, which gives " / name" in
        // that case.
        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }

    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}
