/*
 * Defines the user-facing settings of an operation that puts the items matched by a scope query
 * into a named cluster run, and optionally creates the run if none by that name exists. The
 * constructor sets the defaults, the form annotations control how the fields are shown, and
 * getPrerequisites checks the values before a run. The implementation subclass reads these public
 * fields once its worker thread starts.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * ---
 * summary: Adds items to a cluster run.
 * addenda:  <p><i>Note:</i> If the cluster run doesn&#39;t exist and &quot;Create cluster run if it doesn&#39;t exist&quot; is selected, a new cluster run will be generated.</p> 
 * tags: ["Platform: NUIX_ENGINE", "Category: CULLING"]
 * modules: WORKFLOW_ENGINE
 * ...
 */
@FormFieldGroups(
		{
			// The new-run group nests the grouping checkboxes and the threshold. It is shown only
			// while createIfNotExists is ticked, because these values are used only when a new
			// cluster run is built.
			@FormFieldGroup(name = "newClusterRunOptions", children = { "groupSimilarItemsByGroup", "resemblanceThreshold" }, 
					visibleOn = @OnField(name="createIfNotExists")),
			@FormFieldGroup(name = "groupSimilarItemsByGroup", children = { "useChainedNearDuplicates", "useEmailThreads" }, 
					styled = false, positionLabel = @PositionLabel(left = "groupSimilarItemsBy"))
		}
	 )
@OperationMetadata(alias = OperationAlias.ADD_ITEMS_TO_CLUSTER_RUN, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(value = {@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "CULLING")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class AddItemsToClusterRunOperation extends Operation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToClusterRunOperation.class);

	/**
	 * Scope of Items to cull
	 */
	@FormField(required = false)
	public String scope;
	
	
	// The name is matched exactly, case included, against existing cluster run names when the
	// operation runs; it may contain parameters that are evaluated at start.
	@FormField
	public String clusterRunName;
	
	// Chooses between failing and creating a new run when the name is not found; it is kept out of
	// the printable options list.
	@FormField(componentType = FieldComponentType.RADIO_BUTTON)
	@ExcludeFromPrintableOptions
	public boolean createIfNotExists;
	
	// Passed to a new run under the settings key useNearDuplicates, not under this field's own
	// name.
	@FormField
	public boolean useChainedNearDuplicates;
	
	@FormField
	public boolean useEmailThreads;
	
	// Applies only when a new run is generated. The form limits it to 0.01 to 1, while
	// getPrerequisites itself rejects only values outside 0 to 1.
	@FormField(min = 0.01, max = 1)
	public double resemblanceThreshold = 0.85;
		
	public AddItemsToClusterRunOperation() {
		// The braces are parameters that are replaced when the operation starts, so by default the
		// operation acts on audited items of the most recent evidence.
		scope = "path-guid:{last_evidence_guid} AND flag:audited";
		clusterRunName = "Cluster run";
		createIfNotExists = true;
		useChainedNearDuplicates = true;
		useEmailThreads = false;
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("AddItemsToClusterRunOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.ADD_ITEMS_TO_CLUSTER_RUN;
	}
	
	// Appends this operation's checks to the list from the parent class; each failed check adds
	// one localized message, and none stop later checks.
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites =  super.getPrerequisites(activity);
		// A name of only spaces such as "   " trims to length 0 and fails the same way as an empty
		// name.
		if (clusterRunName.trim().length() == 0) {
			prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ClusterRunNameMustBeSpecified"));
		}
		
		// At least one grouping mode must be on: both false adds the message, and either one true
		// passes.
		if (!useEmailThreads && !useChainedNearDuplicates) {
			prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.AtLeastOneOptionMustBeSelected"));
		}
		
		// For example, 1.2 or -0.1 adds the message, while 0 and 1 both pass this check.
		if (resemblanceThreshold > 1 || resemblanceThreshold < 0) {
			prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ThresholdMustBeBetween"));
		}		
		return prerequisites;
	}
	
	
}
