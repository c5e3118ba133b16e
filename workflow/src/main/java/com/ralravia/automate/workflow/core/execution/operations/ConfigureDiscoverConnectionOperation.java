/*
 * Defines the form for a step that sets up a connection to a Nuix Discover instance. The
 * connection comes either from a stored service chosen by id, or from a hostname and API token
 * entered directly. The useDiscoverService flag picks the branch: it decides which fields the form
 * shows, and normalize resets the fields of the unused branch to their placeholder defaults.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
        alias = OperationAlias.CONFIGURE_DISCOVER_CONNECTION,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_DISCOVER"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(
        module = ModuleType.DISCOVER_REVIEW
)
public class ConfigureDiscoverConnectionOperation extends DiscoverOperation {

    @FormField
    public boolean useDiscoverService;

    @FormField(visibleOn=@OnField(name="useDiscoverService"))
    public String discoverServiceId;

    @FormField(visibleOn=@OnField(name="useDiscoverService",value="false"))
    public String hostname;

    public String connectApiUrl;

    @FormField(visibleOn=@OnField(name="useDiscoverService",value="false"))
    @ExcludeFromPrintableOptions
    @SensitiveField
    public String apiToken;

    // Matches the visibleOn condition on hostname: the hostname is shown only when no stored
    // service is used.
    public boolean getDisplayHostname() {
        return !useDiscoverService;
    }

    // These defaults select the direct branch, with {...} parameter strings as placeholders for
    // the service id and the token.
    public ConfigureDiscoverConnectionOperation() {
        requiresCase = false;
        useDiscoverService = false;
        discoverServiceId = "{discover_service_id}";
        hostname="discover.example";
        connectApiUrl=null;
        apiToken="{discover_api_token_protected}";
    }

    @Override
    public String getOperationName() {
        return iu.getString("ConfigureDiscoverConnectionOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.CONFIGURE_DISCOVER_CONNECTION;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        return prerequisites;
    }

    // Returns an empty set, so this step asks for no extra features.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

    @Override
    public void normalize() {
        super.normalize();

        // Example: with useDiscoverService true, hostname and apiToken go back to their defaults
        // and discoverServiceId is kept; with false, only discoverServiceId is reset. Only the
        // branch in use keeps entered values.
        if (useDiscoverService) {
            this.hostname="discover.example";
            this.apiToken="{discover_api_token_protected}";
        } else {
            this.discoverServiceId="{discover_service_id}";
        }
    }
}
