/*
 * Defines the settings of an item-matching operation: which item identifiers are compared (MD5,
 * GUID, document number), the text file that holds the values to look for, the search scope, and
 * which tag goes on which related items. Its validation step, getPrerequisites, does not throw; it
 * collects user-facing messages so that several problems can be reported together.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.matchitems.MatchScope;

import java.util.List;

/**
 * The form group lays out the three boolean match fields named in children under one shared
 * left-hand label.
 */
@FormFieldGroup(
    name="matchItemsByGroup",
    children = {"matchItemsByMD5", "matchItemsByGUID", "matchItemsByDocID"},
    styled = false,
    positionLabel= @PositionLabel(left = "matchItemsBy")
)
@OperationMetadata(alias = OperationAlias.MATCH, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "TAG")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class MatchItemsOperation extends Operation {

	// Search query that selects the items to compare; the implementation evaluates its parameters
	// and passes the result to the case search as it stands, including the empty default.
	@FormField(required = false)
    public String scope = "";

    @FormField
    public boolean matchItemsByMD5 = true;

    @FormField
    public boolean matchItemsByGUID = true;

    @FormField
    public boolean matchItemsByDocID = true;

    @FormField
    public String sourceTextFile = "";

    // When true, the first non-blank line of the source file is treated as a header and kept out
    // of the set of values to look up.
    @FormField
    public boolean fileHasHeader = false;

    @FormField
    public MatchScope tagScope;

    @FormField
    public String tag;

    // By default only the matched items themselves are tagged, with the tag name shown.
    public MatchItemsOperation(){
        tag = "Items of Interest";
        tagScope = MatchScope.MATCHES;
    }

    @Override
    public String getOperationName() {
        return iu.getString("MatchItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.MATCH;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Starts from the base class list and appends one message per failed rule. For example,
        // all three toggles off and a blank file path add two messages.
        List<String> prerequisites = super.getPrerequisites(activity);
        if(!matchItemsByMD5 && !matchItemsByGUID && !matchItemsByDocID){
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }
        // Document-number matching needs Nuix 7.4.0 or later; a negative compareTo means the
        // running version is older.
        if(matchItemsByDocID && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0){
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.UpdateToNuixVersion"));
        }
        if ( sourceTextFile.trim().length() == 0 ){
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.SourceFileMustBeSpecified"));
        }
        if ( tag.trim().length() == 0 ){
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.TagCannotBeBlank"));
        }

        return prerequisites;
    }
}
