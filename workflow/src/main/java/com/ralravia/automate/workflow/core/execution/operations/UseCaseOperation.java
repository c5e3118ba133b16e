/*
 * Holds the settings for an operation that opens a case, creates one, or opens it and creates it
 * if needed, and registers the operation under the use-case alias for the Nuix execution mode. The
 * settings cover the case location, the time zone, metadata for a new case, and the backend. For
 * the Elastic backend, the connection comes either from a service id or from name/value
 * properties. They also cover migration and retrying a locked case. Visibility rules in the form
 * annotations show each field only for the methods or backend it applies to. The predefined flag,
 * which is not in the form, controls both the unattended-run prerequisite and the single required
 * feature.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.BooleanOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.usecase.CaseBackend;
import com.ralravia.automate.workflow.core.execution.options.usecase.CaseType;
import com.ralravia.automate.workflow.core.execution.options.usecase.Method;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@OperationMetadata(
        alias = OperationAlias.USE_CASE,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
        value = {
                @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
                @OperationTag(name = "Category", value = "MANAGEMENT")
        }
)
@OperationParameters(
        value = {
                @OperationParameter(label = "keywordRetrieveCurrentCaseFolder", parameter = "{case_folder}"),
                @OperationParameter(label = "keywordRetrievePreviousCaseFolder", parameter = "{previous_case_folder}"),
                @OperationParameter(label = "keywordRetrieveFirstUsedCase", parameter = "{first_case_folder}")
        }
)
@OperationLicenseModule(
        module = ModuleType.WORKFLOW_ENGINE
)
public class UseCaseOperation extends Operation {
    @FormField
    public String caseLocation;
    @FormField(
            componentType = FieldComponentType.DROPDOWN,
            allowedValuesDynamicType = DynamicValuesType.TIMEZONE_IDS
    )
    public String timeZoneId;
    @FormField
    public Method method;
    // Shown only for the CREATE and OPEN_CREATE methods, since only these can create a case. The
    // same holds for the investigator, the case type and the backend.
    @FormField(
            componentType = FieldComponentType.TEXTAREA,
            visibleOn = @OnField(
                    name = "method",
                    value = {"CREATE", "OPEN_CREATE"}
            )
    )
    public String caseDescription;
    @FormField(
            visibleOn = @OnField(
                    name = "method",
                    value = {"CREATE", "OPEN_CREATE"}
            )
    )
    public String caseInvestigator;
    @FormField(
            visibleOn = @OnField(
                    name = "method",
                    value = {"CREATE", "OPEN_CREATE"}
            )
    )
    @ExcludeFromPrintableOptions
    public CaseType caseType;
    @FormField(
            visibleOn = @OnField(
                    name = "method",
                    value = {"CREATE", "OPEN_CREATE"}
            )
    )
    @ExcludeFromPrintableOptions
    public CaseBackend caseBackend;
    // Shown only for the ELASTIC backend. When it is set, the service id field becomes visible.
    @FormField(
            visibleOn = @OnField(
                    name = "caseBackend",
                    value = "ELASTIC"
            )
    )
    public boolean useElasticsearchService;
    @FormField(
            visibleOn = @OnField(
                    name = "useElasticsearchService"
            )
    )
    public String elasticsearchServiceId;
    // Both conditions must hold: the ELASTIC backend, and no Elasticsearch service. Each row is a
    // name/value pair for the two columns. The field is marked sensitive and is kept out of the
    // printable options.
    @FormField(
            visibleOnOperator = BooleanOperator.AND,
            visibleOn = {
                    @OnField(
                            name = "caseBackend",
                            value = "ELASTIC"
                    ),
                    @OnField(
                            name = "useElasticsearchService",
                            value = "false"
                    )
            },
            columnFields = { @FormFieldColumn(label = "name"), @FormFieldColumn(label = "value") }
    )
    @ExcludeFromPrintableOptions
    @SensitiveField
    public List<Object[]> elasticProperties;
    // Shown only for methods that open an existing case, OPEN and OPEN_CREATE. The same holds for
    // the retry-if-locked flag.
    @FormField(
            visibleOn = @OnField(
                    name = "method",
                    value = {"OPEN", "OPEN_CREATE"}
            )
    )
    public boolean migrateCaseIfRequired;
    @FormField(
            visibleOn = @OnField(
                    name = "method",
                    value = {"OPEN", "OPEN_CREATE"}
            )
    )
    public boolean attemptReopenIfLocked;
    // Retry window in minutes, with a minimum of 1. It is editable only while
    // attemptReopenIfLocked is on.
    @FormField(
            min = 1.0D,
            enableOn = @OnField(
                    name = "attemptReopenIfLocked"
            ),
            positionLabel = @PositionLabel(
                    right = "minutes"
            )
    )
    @ExcludeFromPrintableOptions
    public int attemptTimeout;
    // It carries no form field, so the editor never shows it. It keeps its default of true unless
    // it is set elsewhere.
    @ExcludeFromPrintableOptions
    public boolean predefined;

    // True only when the backend is ELASTIC. The call is made on caseBackend, so that field must
    // be set.
    public boolean getDisplayElasticProperties() {
        return this.caseBackend.equals(CaseBackend.ELASTIC);
    }

    public UseCaseOperation() {
        // A case is not required beforehand, because this operation is what supplies one.
        this.requiresCase = false;
        this.predefined = true;
        this.caseLocation = "";
        // The description and investigator defaults are placeholder templates that are filled in
        // from job details.
        this.caseDescription = "{client_name}/{matter_name}";
        this.caseInvestigator = "{job_submitted_by}";
        this.method = Method.OPEN_CREATE;
        this.migrateCaseIfRequired = false;
        this.caseType = CaseType.SIMPLE;
        this.caseBackend = CaseBackend.CLASSIC;
        this.attemptReopenIfLocked = false;
        this.attemptTimeout = 1;
        // Taken from the JVM's default zone at the moment of construction, so it depends on the
        // machine that creates the operation.
        this.timeZoneId = TimeZone.getDefault().getID();
        this.elasticProperties = new ArrayList<>();
        // Each row is a two-element String array in name, value order. The shard and replica
        // values start out blank.
        this.elasticProperties.add(new String[]{"cluster.name", "localhost"});
        this.elasticProperties.add(new String[]{"nuix.transport.hosts", "127.0.0.1"});
        this.elasticProperties.add(new String[]{"index.number_of_shards", ""});
        this.elasticProperties.add(new String[]{"index.number_of_replicas", ""});
        this.useElasticsearchService = false;
        this.elasticsearchServiceId = "{elasticsearch_service_id}";
    }

    @Override
    public String getOperationName() {
        return iu.getString("UseCaseOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Unattended runs and submissions require the predefined setting
        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED)
                && !this.predefined) {
            prerequisites.add(iu.getString("UseCaseOperation.Prerequisites.SettingRequiredUnattended"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // A new set is built on each call and always holds exactly one feature: NUIX when
        // predefined is set, and NUIX_WORKSTATION otherwise.
        Set<Feature> features = new HashSet<>();
        if (this.predefined) {
            features.add(Feature.NUIX);
        } else {
            features.add(Feature.NUIX_WORKSTATION);
        }

        return features;
    }
}
