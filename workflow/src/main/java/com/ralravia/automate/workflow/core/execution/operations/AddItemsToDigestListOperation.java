/*
 * Defines the settings of an operation that adds the MD5 digests of the items matched by a scope
 * query to a named digest list, and can create the list in a chosen location if none exists.
 * getPrerequisites checks the list name, and checks that the location is supported on the current
 * operating system. The implementation subclass uses digestLocation only when it has to create the
 * list.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.utils.digestlist.DigestLocation;

import java.util.List;

/**
 * ---
 * summary: Adds items' md5 digests to a digest list.
 * tags: ["Platform: NUIX_ENGINE", "Category: CULLING"]
 * modules: WORKFLOW_ENGINE
 * ...
 */

@OperationMetadata(alias = OperationAlias.ADD_ITEMS_TO_DIGEST_LIST, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(value = {@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "CULLING")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class AddItemsToDigestListOperation
        extends Operation {

    // An empty default; the implementation sends the evaluated scope to the case search without
    // changing it.
    @FormField(required = false)
    public String scope = "";

    @FormField
    public String digestListName = "";

    // When the list is not found, true creates it in digestLocation and false lets the
    // missing-file error fail the operation.
    @FormField
    @ExcludeFromPrintableOptions
    public boolean createIfDoesntExist = false;

	// Shown only while createIfDoesntExist is ticked, since the implementation reads it only when
	// it creates a list.
	@FormField(visibleOn=@OnField(name = "createIfDoesntExist"))
    public DigestLocation digestLocation = DigestLocation.CASE;

    @Override
    public String getOperationName() {
        return iu.getString("AddItemsToDigestListOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.ADD_ITEMS_TO_DIGEST_LIST;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites =  super.getPrerequisites(activity);

        // The location is checked whether or not creation is enabled. For example, LOCAL_COMPUTER
        // on an os.name such as "Linux" adds the message, while any name containing "Windows"
        // passes.
        if(digestLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) {
            prerequisites.add(iu.getFormattedString("AddItemsToDigestListOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
        }

        // Blank names such as "  " trim to empty and fail like an empty name.
        if(digestListName.trim().length() == 0) {
            prerequisites.add(iu.getString("AddItemsToDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
        }
        return prerequisites;
    }
}
