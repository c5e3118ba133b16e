/*
 * Runs the add-sources step on a background thread and publishes the result as workflow
 * parameters. It gathers source names from the form list or from the first column of a file,
 * expands each through parameter evaluation, and builds one collection source per name. It then
 * fetches every computer from the ECC client, matches each source name to computers, warns on
 * names with no match, and logs names that match several. The resolved ids, names and full source
 * list are stored as tracked parameters for later operations. Progress and stage text are kept in
 * fields that the progress getters read while the thread runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.ecc.internal.EccCollectableSource;
import com.ralravia.automate.utils.ecc.internal.EccCollectableSources;
import com.ralravia.automate.utils.ecc.internal.EccCollectionSource;
import com.ralravia.automate.utils.ecc.internal.EccIdentifierType;
import com.ralravia.automate.utils.ecc.internal.EccUtils;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddCollectionSourcesToEccCollectionOperationImplementation
    extends AddCollectionSourcesToEccCollectionOperation {
  /**
   * Logs under the base operation class, so entries appear under that name.
   */
  private static final LoggerWrapper LOGGER =
      LogManagerUtils.getLogger(AddCollectionSourcesToEccCollectionOperation.class);

  /**
   * Written by the worker thread and read by the progress getters called from elsewhere while it
   * runs.
   */
  private transient double percentageComplete;
  private transient String stageName;
  private transient EccUtils utils;

  @Override
  protected void startTriggered() throws Exception {

    // The work runs on its own thread so startTriggered returns at once; failures are reported
    // through the exception and executionState fields, not thrown to the caller.
    startTriggerThread =
        new Thread(
            () -> {
              try {
                // Update the stage name for the percentage complete function to use
                stageName =
                    iu.getString(
                        "AddCollectionSourcesToEccCollectionOperation.Stage.InitializingCollectionSource");

                // Preliminary estimate of the percentage complete
                percentageComplete = 0.15;

                // Get instance of ECC Utils
                utils = EccUtils.getInstance();

                // Ensure that the ECC Rest Client is initialized
                initializeEccClient();

                List<EccCollectionSource> eccCollectionSources = new ArrayList<>();

                // Copying keeps the form's list unchanged during evaluation, and a null list is
                // treated as empty.
                List<String> computerSources =
                    collectionComputerSources == null
                        ? new ArrayList<>()
                        : new ArrayList<>(collectionComputerSources);

                // File mode discards the typed list completely and uses only the file's rows.
                if (useCollectionSourcesFile) {
                  // The field is overwritten with its evaluated value, so it holds the resolved
                  // path after this point.
                  collectionSourcesFileLocation =
                      executionContext.evalParameters(collectionSourcesFileLocation, this);

                  addExecutionLog(
                      iu.getFormattedString(
                          "AddCollectionSourcesToEccCollectionOperation.Log.CollectionSourcesFile",
                          collectionSourcesFileLocation));

                  Path path = Paths.get(collectionSourcesFileLocation);

                  computerSources = new ArrayList<>();

                  List<Object[]> names = FileUtils.loadVariableColumnDetectFormatFile(path.toFile());

                  // Only the first column of each row is used as a computer name; other columns
                  // are ignored.
                  for (Object[] name : names) computerSources.add(name[0].toString());
                }

                List<String> evaluatedCollectionComputerSources = new ArrayList<>();
                // One entry can expand to several names, for example a parameter that evaluates to
                // three names yields three sources.
                for (String computerName : computerSources) {
                  List<String> evaluatedComputerName =
                      executionContext.evalOneOrManyStringParameter(computerName, this);
                  evaluatedCollectionComputerSources.addAll(evaluatedComputerName);
                }

                // Every source gets the same strategy and the same custom-path list, identified by
                // name rather than id.
                for (String computerName : evaluatedCollectionComputerSources) {
                  EccCollectionSource source = new EccCollectionSource();

                  source.setSourceIdentifier(computerName);
                  source.setSourceIdentifierType(EccIdentifierType.NAME);
                  source.setSourceCollectionStrategy(collectionStrategy);
                  source.setSourceCollectionCustomPaths(collectionCustomPaths);
                  eccCollectionSources.add(source);
                }

                stageName =
                    iu.getString(
                        "AddCollectionSourcesToEccCollectionOperation.Stage.InitializingCollectionSource");
                percentageComplete = 0.30;

                Map<Integer, Computer> computerMap = new HashMap<>();

                List<Computer> computers = eccRestClient.getComputers();

                // An empty or missing computer list becomes an exception, which the catch below
                // turns into the ERROR state.
                if (computers == null || computers.size() == 0)
                  throw new Exception(
                      iu.getString(
                          "AddCollectionSourcesToEccCollectionOperation.Error.NoComputers"));

                // Keying by id means a computer repeated in the response is kept once, with the
                // later entry winning.
                for (Computer computer : computers) {
                  computerMap.put(computer.getId(), computer);
                }

                List<EccCollectableSource> eccCollectableSources = new ArrayList<>();
                for (EccCollectionSource source : eccCollectionSources) {
                  List<Computer> filteredComputers =
                      utils.filterAllComputers(
                          computerMap.values(),
                          source.getSourceIdentifierType(),
                          source.getSourceIdentifier());

                  // A null result only adds a warning, so unknown names do not stop the operation.
                  if (filteredComputers != null) {
                    List<String> computerIds = new ArrayList<>();
                    for (Computer computer : filteredComputers) {
                      eccCollectableSources.add(new EccCollectableSource(source, computer));
                      computerIds.add(String.valueOf(computer.getId()));
                    }

                    // Each matching computer becomes its own collectable source; for example, a
                    // name matching ids 4 and 9 yields two sources and a log listing "4, 9".
                    if (filteredComputers.size() > 1) {
                      addExecutionLog(
                          iu.getFormattedString(
                              "AddCollectionSourcesToEccCollectionOperation.Log.MultipleComputerSameName",
                              filteredComputers.get(0).getName(), String.join(", ", computerIds)));
                    }
                  } else
                    addWarning(
                        iu.getFormattedString(
                            "AddCollectionSourcesToEccCollectionOperation.Warning.ComputerDoesNotExist",
                            source.getSourceIdentifierType().toString(),
                            source.getSourceIdentifier()));
                }

                // Keyed by id, so a computer matched by two listed names appears once here but
                // twice in the source list, making the logged computer count lower than the source
                // total.
                Map<String, String> computerIdNameMap = new HashMap<>();

                for (EccCollectableSource eccCollectableSource : eccCollectableSources)
                  computerIdNameMap.put(
                      String.valueOf(eccCollectableSource.getId()), eccCollectableSource.getName());

                if (computerIdNameMap.size() > 0)
                  addExecutionLog(
                      iu.getFormattedString(
                          "AddCollectionSourcesToEccCollectionOperation.Log.Computers",
                          computerIdNameMap.size()));

                if (eccCollectableSources.size() > 0)
                  addExecutionLog(
                      iu.getFormattedString(
                          "AddCollectionSourcesToEccCollectionOperation.Log.TotalSources",
                          eccCollectableSources.size()));

                // Add some parameters for this operation
                executionContext
                    .getExecutionCustomParameters()
                    .put(
                        trackParameter(
                            new StaticParameter(
                                "{ecc_computer_ids}",
                                SerializationUtils.toJson(computerIdNameMap.keySet()))));
                executionContext
                    .getExecutionCustomParameters()
                    .put(
                        trackParameter(
                            new StaticParameter(
                                "{ecc_computer_names}",
                                SerializationUtils.toJson(computerIdNameMap.values()))));

                // The full source list, including strategy and custom paths, is published under a
                // separate parameter for later operations.
                EccCollectableSources sources = new EccCollectableSources();
                sources.setSources(eccCollectableSources);

                executionContext
                    .getExecutionCustomParameters()
                    .put(
                        trackParameter(
                            new StaticParameter(
                                "{wfn_ecc_collection_sources}",
                                SerializationUtils.toJson(sources))));

                // Held just below complete until trackFinished marks the operation done.
                percentageComplete = 0.99;

                trackFinished();
              } catch (Throwable e) {
                // Record the encountered exception
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
              }
            });

    // Named after the operation so the thread can be identified in thread dumps and logs.
    startTriggerThread.setName("Automate - Operation " + getOperationName());
    startTriggerThread.start();
  }

  @Override
  protected double getPercentageComplete() {
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    double percentageComplete = -1;

    // The result is formatted as a percentage with two decimals, for example 0.3 becomes "30.00%",
    // then " / " and the stage name are appended when one is set.
    percentageComplete = getNormalizedPercentageComplete();

    // When the value is NaN the percent part is skipped, so the result may start with " / "
    // followed by the stage name.
    if (!Double.isNaN(percentageComplete))
      result = String.format("%.2f%%", (percentageComplete * 100));
    if (stageName != null && stageName.length() > 0) result += " / " + stageName;

    return result;
  }
}
