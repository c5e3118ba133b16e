/*
 * Defines the settings for an operation that re-includes excluded items in a Nuix case. The
 * settings are a search scope, a choice between every exclusion or only named ones, and a
 * one-column table of exclusion names that is shown only when SPECIFIC is chosen. The constructor
 * fills these with defaults, which the implementation subclass reads when it runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;

@OperationMetadata(alias = OperationAlias.INCLUDE_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "CULLING")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class IncludeItemsOperation extends Operation {
	// Optional search query that limits which items are considered; the constructor defaults it to
	// "flag:audited".
	@FormField(required = false)
	public String scope;

	@FormField
	public ToInclude exclusionsToInclude;

	// Each row is an Object[] whose element 0 holds one exclusion name, matching the single "name"
	// column; the table is only shown while exclusionsToInclude is SPECIFIC.
	@FormField(visibleOn = {
			@OnField(name = "exclusionsToInclude", value = "SPECIFIC") },
			columnFields = @FormFieldColumn(label = "name"))
	public List<Object[]> inclusions;

	public IncludeItemsOperation() {
		scope = "flag:audited";
		exclusionsToInclude = ToInclude.SPECIFIC;

		// The three default rows are single-element String arrays built from iu.getString keys, so
		// their text comes from those keys rather than being fixed here.
		inclusions = new ArrayList<Object[]>();
		inclusions.add(
				new String[]{ iu.getString("IncludeItemsOperation.Property.LogoImagesInclusion") });
		inclusions.add(
				new String[]{ iu.getString("IncludeItemsOperation.Property.InaccessibleInclusion") });
		inclusions.add(
				new String[]{ iu.getString("IncludeItemsOperation.Property.UnrecognisedInclusion") });
	}

	@Override
	public String getOperationName() {
		return iu.getString("IncludeItemsOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.INCLUDE_ITEMS;
	}
}
