/*
 * Declares the form settings for an operation that connects the workflow to an ECC service. Its
 * single user field is the service id, which defaults to the "{ecc_service_id}" placeholder so it
 * can be resolved from parameters at run time. The operation needs no open case, keeps the base
 * prerequisites and requires no features. ConfigureEccConnectionOperationImplementation extends
 * this class and performs the actual connection.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.CONFIGURE_ECC_CONNECTION,
        mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "ECC"),
                 @OperationTag(name = "Category", value = "CONFIGURATION") })
public class ConfigureEccConnectionOperation extends EccOperation {

    @FormField
    public String eccServiceId;

    public ConfigureEccConnectionOperation(){
        requiresCase = false;
        // The placeholder is evaluated later by executionContext.evalParameters, so by default the
        // id comes from whatever value the "{ecc_service_id}" parameter holds.
        eccServiceId = "{ecc_service_id}";
    }

    @Override
    public String getOperationName() {
        return iu.getString("ConfigureEccConnectionOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity){
        // Adds nothing of its own and returns the base class list as is.
        List<String> prerequisites = super.getPrerequisites(activity);
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // An empty set, so no features are required to run this operation.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
