/*
 * Describes the NLP analysis step: its public fields hold the thresholds and the language and
 * graph options, and the constructor sets their defaults. getPrerequisites walks the workflow's
 * operations up to and including this instance to check that an NLP connection is configured
 * beforehand. It also requires a graph connection when enrichment is sent to the graph, and for
 * run activities it requires an engine version of at least 9.11.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationMetadata(
        alias = OperationAlias.ANALYZE_WITH_NLP,
        mode  = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({@OperationTag(name = "Platform", value = {"NUIX_ENGINE", "NUIX_NLP"}), @OperationTag(name = "Category", value = "METADATA")})
@FormFieldRow(name = "useLanguageCodeRow", children = {"useLanguageCode", "languageCode"})
@OperationLicenseModule(module = ModuleType.NLP)
public class AnalyzeWithNlpOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

    @FormField(required = false)
    public String scope = "content:* AND has-exclusion:0";

    // Defaults to 0.2 in the constructor; the skillset threshold below defaults to 0.4.
    @FormField()
    public double dictionaryProximityThreshold;

    @FormField()
    public double skillsetProximityThreshold;

    @FormField()
    public boolean updateDuplicates = false;

    @FormField()
    public boolean includeNamedEntities;

    @FormField()
    public boolean useLanguageCode;

    // Enabled only while useLanguageCode is on; the constructor sets that flag to true and this
    // code to "en".
    @FormField(enableOn = @OnField(name = "useLanguageCode"))
    public String languageCode;

    // When this is on, getPrerequisites also demands a graph configure operation at or before this
    // step.
    @FormField()
    public boolean sendEnrichmentToGraph;

    @FormField()
    public boolean sendAdditionalMetadata;

    /**
     * Instantiates a new AnalyzeWithNlpOperation object.
     */
    public AnalyzeWithNlpOperation(){
        dictionaryProximityThreshold = 0.2;
        skillsetProximityThreshold = 0.4;
        sendAdditionalMetadata = true;
        useLanguageCode = true;
        languageCode = "en";
        sendEnrichmentToGraph = false;
        includeNamedEntities = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("AnalyseWithNlpOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.ANALYZE_WITH_NLP;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity){
        List<String> prerequisites = super.getPrerequisites(activity);
        // Set during the scan below if a matching configure operation is found at or before this
        // step.
        boolean detectedConfigureNlpOperation = false;
        boolean detectedConfigureGraphOperation = false;

        // Only operations up to and including this one are considered
        for (int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if (o instanceof ConfigureNlpConnectionOperation) {
                detectedConfigureNlpOperation = true;
            }

            if (o instanceof GraphConfigureConnectionOperation) {
                detectedConfigureGraphOperation = true;
            }

            // The identity check stops the scan at this step, so configure operations placed later
            // do not count. If this instance is not in the list, the whole list is scanned.
            if (o == this) break;
        }

        // A missing NLP connection is reported no matter what the activity is.
        if (!detectedConfigureNlpOperation) prerequisites.add(iu.getString("AnalyseWithNlpOperation.Prerequisites.MissingConfigureNlpOperation"));

        if (sendEnrichmentToGraph && !detectedConfigureGraphOperation){
            prerequisites.add(iu.getString("GraphPromoteOperation.Prerequisites.MissingConfigureOperation"));
        }

        // Only the two run activities check the version, so submit activities skip it. The message
        // is added when the engine version compares below 9.11.
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && executionContext.nuixVersion.compareTo(new Version("9.11")) < 0){
            prerequisites.add(iu.getString("AnalyseWithNlpOperation.Prerequisites.UpdateNuixVersion"));
        }

        return prerequisites;
    }
}
