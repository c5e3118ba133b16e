/*
 * Holds the user-facing settings of a folder-based OCR step: the form fields, their defaults, and
 * the checks that must pass before it runs. Annotations tie the class to the native execution
 * mode, an OCR licence module and the form layout. The implementation class reads these fields to
 * do the actual work. getPrerequisites adds blank-folder messages to the parent's checks. The
 * display getters let the form show a dependent field only while its toggle is on.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the page-assembly toggle and its pattern side by side on one form row; the children are
 * given by field name, so renaming either field also means changing this list.
 */
@FormFieldRow(
    name="assemblePagesRow",
    children = { "assemblePagesEnabled", "assemblePagesRegex" }
    )
@OperationMetadata(alias=OperationAlias.NATIVE_OCR_IMAGES, mode=ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name="Platform", value="NUIX_AUTOMATE"),
	@OperationTag(name="Category", value="OCR")
})
@OperationLicenseModule(
		module = ModuleType.NATIVE_OCR
		)
public class NativeOcrImagesOperation extends NativeMimeTypeVolumesUtilizationOperation{
	@FormField public String sourceImagesFolder;
	@FormField public boolean scanFolderRecursively;
	
	@FormField public boolean skipImagesWithExistingText;

	@FormField public boolean assemblePagesEnabled;
	// Editable only while assemblePagesEnabled is set, and left out of the printable option list.
	@FormField(enableOn = @OnField(name="assemblePagesEnabled")) 
	@ExcludeFromPrintableOptions public String assemblePagesRegex;
	// Mirrors assemblePagesEnabled, so the pattern is reported as displayable exactly when
	// assembly is switched on.
	public boolean getDisplayAssemblePagesRegex() {
		return assemblePagesEnabled;
	}

	@FormField public String destinationTextFolder;
	@FormField public boolean keepIncompleteFiles;

	@FormField public boolean createSearchablePdf;
	@FormField(enableOn = @OnField(name="createSearchablePdf")) 
	@ExcludeFromPrintableOptions public String destinationPdfFolder;
	// Same rule as above: the PDF folder is displayable only while createSearchablePdf is true.
	public boolean getDisplayDestinationPdfFolder() {
		return createSearchablePdf;
	}
	
	// Sets the defaults. The folders start empty, so getPrerequisites flags them until they are
	// filled in, and requiresCase is cleared. The default pattern has two groups: for doc_001_002
	// the greedy first group takes doc_001 and the second takes _002.
	public NativeOcrImagesOperation() {
		requiresCase = false;
		sourceImagesFolder = "";
		scanFolderRecursively = false;
		destinationTextFolder = "";
		destinationPdfFolder = "";
		skipImagesWithExistingText = true;
		assemblePagesEnabled = false;
		assemblePagesRegex = "(.*\\d+)(_\\d+)";
		createSearchablePdf = true;
		keepIncompleteFiles = false;
	}

	@Override
	public String getOperationName() {
		return iu.getString("NativeOcrImagesOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.NATIVE_OCR_IMAGES;
	}
	
	// Adds one message per blank required folder to the parent's list. Because of trim, a value of
	// only spaces still counts as blank. An empty result means both folders are set and the
	// parent's own checks passed.
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		if(sourceImagesFolder.trim().length() == 0){
			prerequisites.add(iu.getString("NativeOcrImagesOperation.Prerequisites.SourceImagesFolderMustBeSpecified"));	
		}
		if(destinationTextFolder.trim().length() == 0){
			prerequisites.add(iu.getString("NativeOcrImagesOperation.Prerequisites.DestinationTextFolderMustBeSpecified"));
		}			
		return prerequisites;
	}

	// Builds a new empty set on each call, so a caller can add to it without changing what later
	// calls return.
	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();
		return features;
	}
	
	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return null;
	}
	
	@Override
	public Activity getActivity() {
		return Activity.OCR;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.OCR;
	}

	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		return 0;
	}
}
