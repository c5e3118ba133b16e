/*
 * Declares the form settings for connecting to an Elasticsearch cluster: host, port, credentials,
 * an optional certificate fingerprint and a bulk operation count, with defaults set in the
 * constructor. ElasticSearchConfigureOperationImplementation extends it, reads these fields at run
 * time and publishes {es_version}, the parameter named in the class annotation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

@FormFieldGroup(
        name = "esConfigurationGroup",
        styled = false,
        children = {
                "host",
                "port",
                "username",
                "password",
                "certificateFingerprint",
                "bulkOperationsCount"
        }
)
@OperationMetadata(alias = OperationAlias.ES_CONFIGURE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "ELASTIC_SEARCH"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameter(
        label = "queryRetrieveElasticsearchVersion",
        parameter = "{es_version}"
)
@OperationLicenseModule(module = ModuleType.ELASTICSEARCH)
public class  ElasticSearchConfigureOperation extends Operation {

    @FormField
    public String host;

    @FormField
    public int port;

    @FormField
    public String username;

    // Kept out of printable options and marked sensitive; the default {es_password} is a parameter
    // reference that the subclass resolves through evalProtectedParameter.
    @FormField
    @ExcludeFromPrintableOptions
    @SensitiveField
    public String password;

    // Optional and not printed; it is empty by default, and the subclass logs it only when it is
    // non-blank.
    @FormField(
            required = false
    )
    @ExcludeFromPrintableOptions
    public String certificateFingerprint;

    // A value of zero or less is replaced at run time with the number of available processors.
    @FormField
    public int bulkOperationsCount;

    public ElasticSearchConfigureOperation() {
        super();

        // Runs without an open case.
        requiresCase = false;

        // Defaults
        this.host = "127.0.0.1";
        this.port = 9200;
        this.username = "elastic";
        this.password = "{es_password}";
        this.certificateFingerprint = "";
        this.bulkOperationsCount = 128;
    }

    @Override
    public String getOperationName() {
        return iu.getString("ElasticSearchConfigureOperation.Property.Name");
    }

    // Returns the same alias given in @OperationMetadata.
    @Override
    public OperationAlias getOperationAlias(){
        return OperationAlias.ES_CONFIGURE;
    }
}
