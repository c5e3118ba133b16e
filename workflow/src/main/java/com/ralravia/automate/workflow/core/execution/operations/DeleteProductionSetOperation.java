/*
 * Declares the options for deleting production sets: either all of them or a list of names,
 * further filtered by frozen state. The constructor seeds one blank name row and defaults to
 * specific sets in frozen state, and getPrerequisites rejects a specific selection whose rows are
 * all blank.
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
import com.ralravia.automate.workflow.core.execution.options.productionset.ProductionSetState;

import java.util.ArrayList;
import java.util.List;

@OperationMetadata(alias = OperationAlias.DELETE_PRODUCTION_SET, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({ @OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "PRODUCTION") })
@OperationLicenseModule(module = ModuleType.WORKFLOW_LEGAL)
public class DeleteProductionSetOperation extends Operation {
	@FormField
	public ToInclude productionSetsToDelete;

	@FormField
	public ProductionSetState productionSetState;

	// Each row is an array whose first element is the set name; the table is shown only when
	// productionSetsToDelete is SPECIFIC.
	@FormField(visibleOn = @OnField(name = "productionSetsToDelete", value = "SPECIFIC"), columnFields = { @FormFieldColumn(label = "name") })
	public List<Object[]> productionSetNames = new ArrayList<Object[]>();

	public DeleteProductionSetOperation() {
		// Starts with one blank row so the table has an entry to edit; that row alone fails the
		// prerequisite check below.
		productionSetNames.add(new String[] { "", "" });
		productionSetsToDelete = ToInclude.SPECIFIC;
		productionSetState = ProductionSetState.FROZEN;
	}

	@Override
	public String getOperationName() {
		return iu.getString("DeleteProductionSetOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.DELETE_PRODUCTION_SET;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		// Only the first element of each row is read, and one non-blank name is enough; rows ""
		// and "  " leave allEmpty true and add the message, while a row "Prod 1" passes. Selecting
		// all sets needs no names.
		if (productionSetsToDelete == ToInclude.SPECIFIC) {
			boolean allEmpty = true;

			for (Object[] productionSetName : productionSetNames) {
				String name = (String) productionSetName[0];
				if (name.trim().length() != 0) {
					allEmpty = false;
					break;
				}
			}

			if (allEmpty) {
				prerequisites.add(iu.getString("DeleteProductionSetOperation.Prerequisites.NameMustBeSpecified"));
			}
			return prerequisites;
		}
		return prerequisites;
	}
}
