/*
 * Declares the configuration for the Purview operation that finds or creates an eDiscovery search
 * and sets its data source scopes and custodial and non-custodial data sources. The field and
 * class annotations describe the form: rows and groups of fields, and fields that are enabled only
 * when other fields hold given values. getPrerequisites checks that an identifier is present, that
 * at least one data source choice is made, and that any chosen id list is non-blank. It also
 * requires a PurviewUseCaseOperation in the workflow. The run logic lives in the implementation
 * subclass, which reads these fields.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;

import java.util.List;

/**
 * Each row puts a "use" toggle next to its id text. A row is enabled only while the matching
 * all-case flag is "false", so explicit ids cannot be combined with the all-case option of the
 * same kind.
 */
@FormFieldRows({
        @FormFieldRow(name = "searchIdentifierRow", children = {"searchIdentifierType", "searchIdentifier"}),
        @FormFieldRow(name = "custodialDataSourceIdsRow", children = {"useCustodialDataSourceIds", "custodialDataSourceIds"}, enableOn = @OnField(name = "allCaseCustodians", value = "false")),
        @FormFieldRow(name = "nonCustodialDataSourceIdsRow", children = {"useNonCustodialDataSourceIds", "nonCustodialDataSourceIds"}, enableOn = @OnField(name = "allCaseNoncustodialDataSources", value = "false"))
})
@FormFieldGroups({
        // The description and KQL query are only enabled when createSearchIfNotExists is on,
        // because the implementation reads them only when it creates a new search.
        @FormFieldGroup(name = "searchSettingsGroup", children = {"searchDescription", "kqlContentQuery"}, enableOn = @OnField(name = "createSearchIfNotExists")),
        @FormFieldGroup(name = "dataSourcesScopesGroup", children = {"allTenantMailboxes", "allTenantSites", "allCaseCustodians", "allCaseNoncustodialDataSources", "custodialDataSourceIdsRow", "nonCustodialDataSourceIdsRow"})
})
@OperationMetadata(
        alias = OperationAlias.PURVIEW_ADD_TO_SEARCH,
        mode  = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        // The tags label the operation by platform and by category.
        @OperationTag(name = "Platform", value = "MICROSOFT_PURVIEW"),
        @OperationTag(name = "Category", value = "SEARCH")
})
@OperationLicenseModule(module = ModuleType.PURVIEW_COLLECTIONS)
public class PurviewAddToSearchOperation extends PurviewOperation{
    // Defaults to NAME, which is the only identifier type that permits creating a missing search.
    @FormField
    @ExcludeFromPrintableOptions
    public PurviewIdentifierType searchIdentifierType = PurviewIdentifierType.NAME;
    @FormField
    public String searchIdentifier;
    // This flag is only enabled while the identifier type is NAME, matching the run-time rule that
    // creation happens only for name lookups.
    @FormField(enableOn = @OnField(name = "searchIdentifierType", value = "NAME"))
    public boolean createSearchIfNotExists = true;
    @FormField(required = false, componentType = FieldComponentType.TEXTAREA)
    @ExcludeFromPrintableOptions
    public String searchDescription;
    // Optional. A blank query is passed to the service as is when a search is created.
    @FormField(componentType = FieldComponentType.TEXTAREA, rowSize = 2, required = false)
    public String kqlContentQuery;
    //#region DataSourceScopes
    @FormField
    public boolean allTenantMailboxes;
    @FormField
    public boolean allTenantSites;
    // The enableOn conditions disable the case-wide scopes in the form while a tenant-wide scope
    // is set. At run time the tenant-wide flags also take precedence over these.
    @FormField(enableOn = {
            @OnField(name = "allTenantMailboxes", value = "false"),
            @OnField(name = "allTenantSites", value = "false")
    })
    public boolean allCaseCustodians = true;
    @FormField(enableOn = {
            @OnField(name = "allTenantMailboxes", value = "false"),
            @OnField(name = "allTenantSites", value = "false")
    })
    public boolean allCaseNoncustodialDataSources = true;
    @FormField
    public boolean useCustodialDataSourceIds;
    // The default is a parameter reference rather than literal ids. At run time it must evaluate
    // to a JSON list of OData ids.
    @FormField(enableOn = @OnField(name = "useCustodialDataSourceIds"))
    public String custodialDataSourceIds = "{purview_custodial_data_source_odata_ids}";
    @FormField
    public boolean useNonCustodialDataSourceIds;
    // This follows the same convention as custodialDataSourceIds, but for non-custodial sources.
    @FormField(enableOn = @OnField(name = "useNonCustodialDataSourceIds"))
    public String nonCustodialDataSourceIds = "{purview_non_custodial_data_source_odata_ids}";
    //#endregion

    @Override
    public String getOperationName() {
        return iu.getString("PurviewAddToSearchOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        // The checks of the parent class run first, and this method only appends messages to its
        // list.
        List<String> prerequisites = super.getPrerequisites(activity);

        // When field overwrite is enabled the field values may be supplied later, so the field
        // checks are skipped. The required-operation check below still runs.
        if(!enableFieldOverwrite){
            //#region Search Identifier Type and Identifier
            if(searchIdentifierType == null || searchIdentifier == null || searchIdentifier.trim().isEmpty()){
                // A blank or whitespace-only identifier counts as missing, as does a null type.
                prerequisites.add(iu.getString("PurviewAddToSearchOperation.Prerequisites.SearchIdentifierRequired"));
            }
            //#endregion
            //#region Data Sources Scope
            if(!allTenantMailboxes && !allTenantSites && !allCaseCustodians && !allCaseNoncustodialDataSources && !useCustodialDataSourceIds && !useNonCustodialDataSourceIds){
                // This message is added only when all six data source choices are off, so any
                // single flag is enough to pass.
                prerequisites.add(iu.getString("PurviewAddToSearchOperation.Prerequisites.MissingDataSourcesScope"));
            }
            // A chosen id list that is null or only whitespace is reported, even when the default
            // parameter reference has been removed.
            if(useCustodialDataSourceIds && (custodialDataSourceIds == null || custodialDataSourceIds.trim().isEmpty())){
                prerequisites.add(iu.getString("PurviewAddToSearchOperation.Prerequisites.CustodialDataSourcesEmpty"));
            }
            if(useNonCustodialDataSourceIds && (nonCustodialDataSourceIds == null || nonCustodialDataSourceIds.trim().isEmpty())){
                prerequisites.add(iu.getString("PurviewAddToSearchOperation.Prerequisites.NonCustodialDataSourcesEmpty"));
            }
            //#endregion
        }

        //#region Required Operations
        prerequisites.addAll(getMissingRequiredOperations(PurviewUseCaseOperation.class));
        //#endregion

        return prerequisites;
    }
}
