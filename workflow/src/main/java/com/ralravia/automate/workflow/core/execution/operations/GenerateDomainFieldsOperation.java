/*
 * Declares the settings, form layout, tags, exposed parameters and licence module of the operation
 * registered under the GENERATE_DOMAIN_FIELDS alias, and checks those settings before a run. The
 * constructor and field initializers supply the defaults, and getPrerequisites turns invalid
 * combinations into messages added to the superclass's list. The class itself holds configuration
 * only: search scope, separator, length limit, which original and domain fields to produce, and
 * where to write results.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@FormFieldGroups(
        {
                // The child "saveToCsvRow" in outputResultsGroup refers to the row declared below,
                // which puts the CSV toggle and its path side by side.
                @FormFieldGroup(name = "originalFieldsGroup",
                        children = {"originalFieldGuid","originalFieldDocIds"}),
                @FormFieldGroup(name = "domainFieldsGroup",
                        children = {"fieldDomainsAll","fieldDomainsFrom","fieldDomainsTo","fieldDomainsCc","fieldDomainsBcc","fieldRecipientsCount"}),
                @FormFieldGroup(name = "outputResultsGroup",
                        children = {"saveToCsvRow","resultsOutputCustomMetadata"})
        }
)
@FormFieldRow(name = "saveToCsvRow", children = {"resultsOutputCsv", "resultsCsvPath"})
@OperationMetadata(
        alias = OperationAlias.GENERATE_DOMAIN_FIELDS,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "METADATA")
})
@OperationParameters({
        @OperationParameter(label = "queryRetrieveCsvFile", parameter = "{last_metadata_export_file}"),
        @OperationParameter(label = "lastExportFolder", parameter = "{last_export_folder}")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class GenerateDomainFieldsOperation extends Operation{

    @FormField
    public String searchScope = "has-communication:1";

    @FormField
    public String separator;

    // The form bound of 1 is repeated in getPrerequisites, so a value of zero or below that
    // reaches the operation another way is still reported.
    @FormField(min = 1)
    public int maxFieldsLength;

    @FormField
    public boolean originalFieldGuid;
    @FormField
    public boolean originalFieldDocIds;

    @FormField
    public boolean fieldDomainsAll = true;
    @FormField
    public boolean fieldDomainsFrom = true;
    @FormField
    public boolean fieldDomainsTo = true;
    @FormField
    public boolean fieldDomainsCc = true;
    @FormField
    public boolean fieldDomainsBcc = true;
    // Unlike the domain options, the recipient count starts switched off.
    @FormField
    public boolean fieldRecipientsCount = false;

    @FormField
    public boolean resultsOutputCsv;
    // The path field is enabled on the form only while resultsOutputCsv is ticked.
    @FormField(enableOn = {@OnField(name = "resultsOutputCsv")})
    public String resultsCsvPath;

    @FormField
    public boolean resultsOutputCustomMetadata;

    // Has no @FormField annotation, unlike the other settings, and the constructor sets it to
    // false.
    public boolean appendToPreviousMetadata;

    // Defaults: CSV output on and metadata output off, both original field options on, "; " as
    // separator and a limit of 10,000. The CSV path keeps its {case_folder} and {date_time}
    // placeholders as written.
    public GenerateDomainFieldsOperation(){
        originalFieldGuid = true;
        originalFieldDocIds = true;
        separator = "; ";
        maxFieldsLength = 10_000;
        resultsOutputCustomMetadata = false;
        resultsOutputCsv = true;
        resultsCsvPath = "{case_folder}/Export/Domain Fields {date_time}.csv";
        appendToPreviousMetadata = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("GenerateDomainFieldsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.GENERATE_DOMAIN_FIELDS;
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        // Messages are appended to the superclass's list, so its own prerequisites are kept.
        List<String> prerequisites = super.getPrerequisites(activity);
        // At least one of the two outputs has to be chosen, otherwise the results would go
        // nowhere.
        if(!resultsOutputCsv && !resultsOutputCustomMetadata){
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.NoOutputMethodSelected"));
        }
        // The path is trimmed first, so a path of only spaces counts as empty.
        if (resultsOutputCsv && resultsCsvPath.trim().length() == 0) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.OutputCSVFileMustBeSpecified"));
        }
        // Document IDs need engine version 7.4.0 or later; for example 7.2.0 compares below it and
        // adds the update message.
        if (originalFieldDocIds && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.PleaseUpdateNuixVersion"));
        }
        if(maxFieldsLength <= 0){
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.MaxFieldsLengthMustBeGreaterThanZero"));
        }
        return prerequisites;
    }
}
