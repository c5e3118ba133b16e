/*
 * Holds the settings for choosing the ECC case that later ECC operations work on. The case is
 * identified by an identifier of a chosen type, and an optional name is used when the case has to
 * be created. The class declares the {ecc_case_name}, {ecc_case_id} and {ecc_case_created}
 * parameters for the workflow. Its prerequisites require an earlier connection-configuring
 * operation, a non-blank identifier and, in one case, a case name.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccIdentifierType;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.SET_ECC_CASE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "ECC"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@FormFieldRow(name = "caseIdentifierRow", children = { "caseIdentifierType", "caseIdentifier" })
@OperationParameters({
        @OperationParameter(label = "caseName", parameter = "{ecc_case_name}"),
        @OperationParameter(label = "caseId", parameter = "{ecc_case_id}"),
        @OperationParameter(label = "caseCreated", parameter = "{ecc_case_created}")
})
public class SetEccCaseOperation extends EccOperation {
    @FormField public EccIdentifierType caseIdentifierType = EccIdentifierType.NAME;
    @FormField public String caseIdentifier = "";
    @FormField public boolean createCaseIfNotExists = true;
    // Shown only when case creation is enabled and the identifier type is not NAME. This mirrors
    // the prerequisite check on caseName.
    @FormField(visibleOn = {
            @OnField(name = "createCaseIfNotExists"),
            @OnField(name = "caseIdentifierType", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "NAME")
    }) public String caseName = "";

    public SetEccCaseOperation() {
        // Set to false so the operation can run without an open case.
        requiresCase = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("SetEccCaseOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Check if required 'Configure ECC Connection' operation is defined
        boolean detectedConfigureEccConnectionOperation = false;
        // The scan walks the workflow in order and stops at this operation, because of the
        // identity check below. A ConfigureEccConnectionOperation placed after this one is
        // therefore not counted.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if (o instanceof ConfigureEccConnectionOperation) {
                detectedConfigureEccConnectionOperation = true;
            }

            // The comparison is by identity, so it stops at this exact instance even if another
            // operation is equal to it.
            if (o == this) {
                break;
            }
        }

        if (!detectedConfigureEccConnectionOperation) {
            prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));
        }

        // Check if case information is properly initialized
        if (caseIdentifier == null || caseIdentifier.trim().length() == 0) {
            prerequisites.add(iu.getString("SetEccCaseOperation.Prerequisites.CaseIdentifierMissing"));
        }

        // Check if case name is properly initialized for non-name identifier types
        if (createCaseIfNotExists && caseIdentifierType != EccIdentifierType.NAME && (caseName == null || caseName.trim().length() == 0)) {
            prerequisites.add(iu.getString("SetEccCaseOperation.Prerequisites.CaseNameMissing"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Returns a new empty set on each call, so this operation declares no required features.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
