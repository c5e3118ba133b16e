/*
 * Declares a Purview management operation whose three boolean form fields choose whether
 * custodians, custodial data sources and non-custodial data sources are included. Its annotations
 * list the matching parameters, the PURVIEW_COLLECTIONS licence module and its alias. Its
 * prerequisites add a check that an enabled PurviewUseCaseOperation comes at or before it in the
 * workflow.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@OperationParameters( {
        @OperationParameter(parameter = PurviewQueryObjectsOperation.CUSTODIANS_PARAMETER),
        @OperationParameter(parameter = PurviewQueryObjectsOperation.CUSTODIAL_DATA_SOURCES_PARAMETER),
        @OperationParameter(parameter = PurviewQueryObjectsOperation.NON_CUSTODIAL_DATA_SOURCES_PARAMETER),
} )
@OperationTags( {
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
} )
@OperationLicenseModule( module = ModuleType.PURVIEW_COLLECTIONS )
@OperationMetadata( alias = OperationAlias.PURVIEW_QUERY_OBJECTS, mode = ExecutionMode.AUTOMATE_NATIVE )
public class PurviewQueryObjectsOperation extends PurviewOperation {
    // These constants are the parameter names the class annotation lists, so the annotation and
    // the code share one spelling.
    public static final String CUSTODIANS_PARAMETER = "{purview_custodians}";
    public static final String CUSTODIAL_DATA_SOURCES_PARAMETER = "{purview_custodial_data_sources}";
    public static final String NON_CUSTODIAL_DATA_SOURCES_PARAMETER = "{purview_non_custodial_data_sources}";

    //region form fields
    @FormField
    public boolean custodians = true;
    @FormField
    public boolean custodialDataSources = true;
    @FormField
    public boolean nonCustodialDataSources = true;
    //endregion

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // The inherited prerequisites are extended with a message when no enabled
        // PurviewUseCaseOperation, or subclass, appears at or before this operation.
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));
        return prerequisites;
    }
}
