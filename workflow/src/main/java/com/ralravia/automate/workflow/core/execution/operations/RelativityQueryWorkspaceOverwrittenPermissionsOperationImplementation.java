/*
 * Runs a background thread that finds the items in a Relativity workspace whose security overrides
 * inherited permissions, collects per-group permissions for them, and writes the result as JSON to
 * a file. Scope rows (an object type identifier plus an optional item name) decide which object
 * types are queried and, when a name is given, which items of that type are kept. The worker
 * thread writes the progress fields, and getPercentageComplete and getPrintablePercentageComplete
 * read them. Stage 1 queries object types, each matched type adds one stage, and a final stage
 * exports.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GroupPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionTypeResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionsResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RelativityQueryWorkspaceOverwrittenPermissionsOperation
 * 
 * This class serves as the backbone for the behavior of
 * {@link RelativityQueryWorkspaceOverwrittenPermissionsOperation}.
 */
public class RelativityQueryWorkspaceOverwrittenPermissionsOperationImplementation
		extends RelativityQueryWorkspaceOverwrittenPermissionsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityQueryWorkspaceOverwrittenPermissionsOperation.class);

	private transient double percentageComplete;
	private transient String stageName;
	/**
	 * Progress counters shared between the worker thread and the progress getters.
	 * stageProcessedItems is an AtomicLong, so increments on the worker are visible to readers on
	 * other threads.
	 */
	private long stageItems; 
	private AtomicLong stageProcessedItems;
	private String stageItemName;
	private int stageId;
	private int totalStages;
	/**
	 * objectTypesNames maps an object type name to the item names to keep, objectTypesAnyName
	 * holds types scoped with a blank name (all items kept), and effectiveObjectTypes holds every
	 * scoped type.
	 */
	private Map<String, Set<String>> objectTypesNames = new HashMap<String, Set<String>>();
	private Set<String> objectTypesAnyName = new HashSet<String>();
	private Set<String> effectiveObjectTypes = new HashSet<String>();
	
	@Override
	protected void startTriggered() throws Exception {
		// The work runs on its own thread, so startTriggered returns at once; failures are
		// recorded by the catch block rather than thrown to the caller.
		startTriggerThread = new Thread(() -> {
			try {

				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();
				stageItems = 0;
				stageProcessedItems = new AtomicLong(0);
				stageItemName = null;
				stageId = 0;
				totalStages = 2;
			
			// init
				// resolve workspace artifact id variable
				Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}",this));
				permissionsOutputFile = executionContext.evalParameters(permissionsOutputFile, this);
				
				stageName = iu.getString("RelativityQueryWorkspaceOverwrittenPermissionsOperation.Stage.QueryingObjectTypes"); 
				stageId ++;
				// With a scope file, a null path is replaced by an empty string before evaluation,
				// and the loaded TSV replaces objectsScope entirely.
				if(useObjectsScopeFile) {
					if(objectsScopeFile == null) {
						objectsScopeFile = "";
					}
					objectsScopeFile = executionContext.evalParameters(objectsScopeFile, this);
					objectsScope = FileUtils.loadVariableColumnTsv(new File(objectsScopeFile));
					addExecutionLog(iu.getFormattedString(
							"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Info.ObjectTypesFile",
							objectsScopeFile));
				}
				List<WorkspaceObjectType> eligibleObjectTypesList = relativityRestClient.queryObjectTypes(workspaceArtifactId);
				List<WorkspaceObjectType> objectTypeList = new ArrayList<WorkspaceObjectType>();
				
				objectTypesNames = new HashMap<String, Set<String>>();
				
				for(Object[] oType : objectsScope) {
					String identifier = (String)oType[0];
					identifier = executionContext.evalParameters(identifier, this);
					String name = "";
					if(oType[1] != null) {
						name = ((String)oType[1]).trim();
						name = executionContext.evalParameters(name, this);
					}
					if(name.length() > 0) {
						Set<String> objectTypeNames = objectTypesNames.get(identifier);
						if(objectTypeNames == null) {
							objectTypeNames = new HashSet<String>();
							objectTypesNames.put(identifier, objectTypeNames);
						}
						objectTypeNames.add(name);
					} else {
						objectTypesAnyName.add(identifier);
					}
					effectiveObjectTypes.add(identifier);
				}

				// Matching is by exact, case-sensitive name against the workspace's object types;
				// an unmatched identifier produces a warning and no stage.
				for(String identifier : effectiveObjectTypes) {
					if (stopRequested) {
						trackStopped();
						return;
					}
					// search for the object type on the list of available object types.
					WorkspaceObjectType foundType = null;
					for (WorkspaceObjectType workspaceObjectType : eligibleObjectTypesList) {
						if (workspaceObjectType.getName().equals(identifier)) {
							foundType = workspaceObjectType;
							break;
						}
					}
					// if we can't find it, ignore it, warning user
					if (foundType == null) {
						addWarning(iu.getFormattedString(
								"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Warning.UnknownObjectType",
								String.valueOf(identifier), String.valueOf(workspaceArtifactId)));
					} else { // otherwise add to list to query for items level permissions.
						totalStages ++;
						objectTypeList.add(foundType);
					}
				}
				// Group artifact id to workspace group, used below to fill in each permission's
				// group name and id.
				Map<Long, WorkspaceGroup> groupIdToArtifactId = relativityRestClient
						.getWorkspaceGroupsWithArtifactIds(workspaceArtifactId);

				OverwrittenPermissionsResult result = new OverwrittenPermissionsResult();
				
				for (WorkspaceObjectType objectType : objectTypeList) {
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					// Per-type progress is reset so that stageProcessedItems/stageItems reflects
					// only the current type.
					stageItemName = objectType.getName();
					stageProcessedItems.set(0);
					stageItems = 0;
					stageId ++;
					// We create an entry for the results of every type we examine, to keep the
					// output reasonably well organized.
					OverwrittenPermissionTypeResult typeResult = new OverwrittenPermissionTypeResult();
					result.getResults().add(typeResult);
					typeResult.setTypeId(objectType.getArtifactTypeId());
					typeResult.setTypeName(objectType.getName());

					Map<Long, ItemLevelPermissionObject> permissionsMap = relativityRestClient
							.getItemLevelObjectsForObjectType(objectType.getArtifactTypeId(), workspaceArtifactId);

					// Filtering is applied only to types without a blank-name scope row. Such a
					// type reached effectiveObjectTypes only through a named row, so its name set
					// exists here.
					if (!objectTypesAnyName.contains(objectType.getName())) {
						Set<String> objectTypeNames = objectTypesNames.get(objectType.getName());
						Map<Long, ItemLevelPermissionObject> filteredPermissionsMap = new HashMap<Long, ItemLevelPermissionObject>();
						for (Long objectArtifactId : permissionsMap.keySet()) {
							ItemLevelPermissionObject itemLevelPermissionObject = permissionsMap.get(objectArtifactId);
							if (objectTypeNames.contains(itemLevelPermissionObject.getName())) {
								filteredPermissionsMap.put(objectArtifactId, itemLevelPermissionObject);
							}
						}
						permissionsMap = filteredPermissionsMap;
					}
						
					addExecutionLog(iu.getNumeralFormattedString(
							"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Info.ChildrenObjectResult",
							permissionsMap.size(), objectType.getName()));
					stageItems = (long)permissionsMap.size();

					// Items absent from this map are counted as processed but are left out of the
					// result.
					Map<Long, Boolean> itemLevelSecurity = relativityRestClient
							.getItemLevelSecurity(workspaceArtifactId, permissionsMap.keySet());

					for (Map.Entry<Long, ItemLevelPermissionObject> entry : permissionsMap.entrySet()) {

						if (!itemLevelSecurity.containsKey(entry.getKey()))
						{
							stageProcessedItems.addAndGet(1);
							continue;
						}
						
						boolean overwritesSecurity = itemLevelSecurity.get(entry.getKey());
						// For an item that overrides security, one GroupPermission is added per
						// group. If the group is not in the workspace map, its name and id stay
						// unset. If getItemPermissions throws IOException, the overwritten
						// permissions stay null and a warning is added.
						if (overwritesSecurity) {

							WorkspaceGroups itemGroups = relativityRestClient
									.getItemGroups(entry.getValue().getArtifactId(), workspaceArtifactId, true);

							// Iterating over every group of the item
							for (WorkspaceGroup group : itemGroups.getWorkspaceGroups()) {
								GroupPermission groupPermission = new GroupPermission();
								entry.getValue().getGroupPermissions().add(groupPermission);

								WorkspaceGroup baseGroup = groupIdToArtifactId.get(group.getArtifactId());
								if (baseGroup != null) {
									groupPermission.setGroupName(baseGroup.getName());
									groupPermission.setGroupId(baseGroup.getArtifactId());
								}
								groupPermission.setOverwrittenPermissions(null);

								try {
									WorkspaceGroupPermissions groupPermissions = relativityRestClient
											.getItemPermissions(entry.getValue().getArtifactId(), group.getArtifactId(),
													workspaceArtifactId);
									groupPermission.setOverwrittenPermissions(groupPermissions);
								} catch (IOException e) {
									// This exception will be thrown when there are overwritten permissions but we cannot determine  them directly on this item
									addWarning(iu.getFormattedString(
											"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Warning.ItemOverwritesInheritSecurityButNotOnGroup",
											objectType.getName(), "'" + entry.getValue().getName() + "'",
											String.valueOf(group.getArtifactId())));
								}
							}
						} else {
							// Items that inherit security are still written to the output, with
							// null group permissions.
							entry.getValue().setGroupPermissions(null);
						}
						stageProcessedItems.addAndGet(1);
						typeResult.getObjects().add(entry.getValue());
					}
				}

				// Clearing stageItemName switches the printable status from the per-type label
				// back to stageName.
				stageItemName = null;
				stageItems = 0;
				stageProcessedItems.set(0);
				stageName = iu.getString("RelativityQueryWorkspaceOverwrittenPermissionsOperation.Stage.Exporting");
				stageId ++;
				// serialize output and write it to the permissionsOutputFile location
				String permissionsJsonString = SerializationUtils.toJson(result, true);
	
				// Create a file at the output with the results
				addExecutionLog(
						iu.getFormattedString(
								"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Info.PermissionsOutputFile",
								permissionsOutputFile));

				File file = new File(permissionsOutputFile);
				// Parent directories are created before writing. A bare file name with no parent
				// directory resolves against the working directory.
				if (!file.getAbsoluteFile().getParentFile().exists()) {
					file.getAbsoluteFile().getParentFile().mkdirs();
				}
				// Writes the JSON in UTF-8, replacing any existing file at that path.
				org.apache.commons.io.FileUtils.writeStringToFile(file, permissionsJsonString, StandardCharsets.UTF_8);
	
	
				// Publishes the output path and its absolute parent folder as built-in parameters
				// for later operations.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_overwritten_permissions_file}",
						permissionsOutputFile)));
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}",
						new File(permissionsOutputFile).getAbsoluteFile().getParentFile().getAbsolutePath())));
				
				// mark operation as complete
				trackFinished();
			}
			// catch any throwable
			catch (Throwable e) {
				// Any throwable is logged and stored, and the state is set to ERROR; trackFinished
				// is not reached on this path.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// start operation thread
		startTriggerThread.setName("Automate - Operation " + getOperationName()); //$NON-NLS-1$
		startTriggerThread.start();
	}

	/**
	 * Stage 1 reports a fixed 0.05. Otherwise the result is (stageId + fraction of current
	 * type)/totalStages. With 3 matched types totalStages is 5, and halfway through the second
	 * type (stageId 3, 40 of 80 items) it gives (3+0.5)/5 = 0.7. The export stage gives 5/5 = 1.0,
	 * and 0 is returned before the run starts.
	 */
	@Override
	protected double getPercentageComplete() {
		if(stageId == 1) {
			return 0.05;
		}
		double stagePercentageComplete = 0.0;
		if(stageItemName != null && stageItems > 0) {
			stagePercentageComplete = stageProcessedItems.doubleValue() / stageItems;
		}
		double percentageComplete = 0.0;
		if(stageId > 0) {
			percentageComplete = (stageId + stagePercentageComplete) / totalStages;
		}
		return  percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0d;
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0d);
		}
		if (stageItemName != null && stageItemName.length() > 0) {
			result += " / " + iu.getFormattedString(
					"RelativityQueryWorkspaceOverwrittenPermissionsOperation.Stage.GeneratingItemPermissions",
					stageItemName);
		} else if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}
		return result;
	}
}
