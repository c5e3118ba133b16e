/*
 * Defines the form-driven settings for adding computer sources to an ECC collection and checks
 * them before the workflow runs. Sources come either from a typed list or from a file path, chosen
 * by a radio group bound to useCollectionSourcesFile, and every source shares one collection
 * strategy with optional custom paths. getPrerequisites returns readable problems: no earlier
 * connection or case-selection operation, a blank file path in file mode, or no listed sources in
 * list mode. The execution subclass reads these same public fields at run time.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccCollectionStrategy;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "true" value shows the file-location field and "false" shows the typed source list, matching
 * the two getters below.
 */
@FormFieldRadioButtonGroup(
    name = "useCollectionSourcesFileRadioButtonGroup",
    radioButton = "useCollectionSourcesFile",
    values = {
      @RadioButtonValue(value = "true", component = "collectionSourcesFileLocation"),
      @RadioButtonValue(value = "false", component = "collectionComputerSources")
    })
@OperationMetadata(
    alias = OperationAlias.ADD_COLLECTION_SOURCES_TO_ECC_COLLECTION,
    mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
  @OperationTag(name = "Platform", value = "ECC"),
  @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
  // These names match the parameters the execution subclass publishes after resolving computers.
  @OperationParameter(label = "computerIds", parameter = "{ecc_computer_ids}"),
  @OperationParameter(label = "computerNames", parameter = "{ecc_computer_names}")
})
public class AddCollectionSourcesToEccCollectionOperation extends EccOperation {

  @FormField public EccCollectionStrategy collectionStrategy;

  // Custom paths can be edited only when the strategy is CUSTOM_PATH.
  @FormField(
      enableOn =
          @OnField(name = "collectionStrategy", value = "CUSTOM_PATH"))
  public List<String> collectionCustomPaths;

  @FormField public boolean useCollectionSourcesFile;

  @FormField(
      enableOn = {@OnField(name = "useCollectionSourcesFile", value = "false")})
  @ExcludeFromPrintableOptions
  public List<String> collectionComputerSources;

  @FormField(enableOn = {@OnField(name = "useCollectionSourcesFile")})
  public String collectionSourcesFileLocation;

  public boolean getDisplayCollectionSources() {
    return !useCollectionSourcesFile;
  }

  public boolean getDisplayCollectionSourcesFileLocation() {
    return useCollectionSourcesFile;
  }

  // collectionComputerSources is left null here; the prerequisite check and execution both treat
  // null as an empty list.
  public AddCollectionSourcesToEccCollectionOperation() {
    super();
    requiresCase = false;
    useCollectionSourcesFile = false;
    collectionStrategy = EccCollectionStrategy.PREDEFINED;
    collectionCustomPaths = new ArrayList<>();
  }

  @Override
  public String getOperationName() {
    return iu.getString("AddCollectionSourcesToEccCollectionOperation.Property.Name");
  }

  // Only operations up to and including this one are scanned, so a connection or case operation
  // placed after it still counts as missing; if this instance is not in the list, all operations
  // are scanned.
  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    List<String> prerequisites = super.getPrerequisites(activity);

    boolean detectedConfigureEccConnectionOperation = false;
    boolean detectedSetEccCaseOperation = false;

    for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size();
        i++) {
      Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

      if (o instanceof ConfigureEccConnectionOperation) {
        detectedConfigureEccConnectionOperation = true;
      }

      if (o instanceof SetEccCaseOperation) {
        detectedSetEccCaseOperation = true;
      }

      if (o == this) {
        break;
      }
    }

    if (!detectedConfigureEccConnectionOperation)
      prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccConnection"));

    if (!detectedSetEccCaseOperation)
      prerequisites.add(iu.getString("EccOperation.Prerequisites.MissingEccCase"));

    // A path made only of whitespace counts as blank, for example "   " trims to "" and adds the
    // message.
    if (useCollectionSourcesFile
        && (collectionSourcesFileLocation == null
            || collectionSourcesFileLocation.trim().equals("")))
      prerequisites.add(
          iu.getString(
              "AddCollectionSourcesToEccCollectionOperation.Prerequisites.CollectionSourceFile"));

    // In list mode a null or empty list both produce the "at least one source" message.
    if (!useCollectionSourcesFile
        && (collectionComputerSources == null || collectionComputerSources.size() == 0))
      prerequisites.add(
          iu.getString(
              "AddCollectionSourcesToEccCollectionOperation.Prerequisites.AtleastOneSource"));

    return prerequisites;
  }

  @Override
  public Set<Feature> getRequiredFeatures() {
    Set<Feature> features = new HashSet<>();
    return features;
  }
}
