/*
 * Applies item-level permission overrides, read from JSON into an OverwrittenPermissionsResult, to
 * the objects of a Relativity workspace, then optionally writes a spreadsheet or PDF report of
 * what happened to each object. startTriggered does all of this on a background thread. It loads
 * the JSON from a setting or a file, walks each object type, matches template objects to target
 * objects, and switches item-level security and group permissions through the REST client. It
 * appends one OverwrittenPermissionRow per object to the shared rows list, which writeReportFile
 * reads afterwards. The stage fields that the worker thread writes are what the two progress
 * methods read.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.GroupPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionInfo;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ItemLevelPermissionObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionRow;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionRowAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionTypeResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.OverwrittenPermissionsResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityOverwrittenPermissionsNewObjectBehavior;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityPermissionsMatchBy;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceObjectType;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs as a workflow operation; settings such as matchBy, excludedObjects, newObjectsBehavior,
 * writeReport, customReportTemplatePath and reportLocation are inherited fields that this code
 * only reads, apart from the JSON, file path and report location, which it overwrites with their
 * evaluated values.
 */
public class RelativityApplyWorkspaceOverwrittenPermissionsOperationImplementation extends RelativityApplyWorkspaceOverwrittenPermissionsOperation {
    //Logger that sends logs to the log file
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityApplyWorkspaceOverwrittenPermissionsOperation.class);

    private transient double percentageComplete;
    /**
     * Localized label of the stage under way; getPrintablePercentageComplete shows it only when no
     * stageItemName is set.
     */
    private transient String stageName;
    /**
     * Number of stages progress is divided into: one for preparing, one per object type in the
     * JSON, and one more when writeReport is on, so 3 types with a report give 5.
     */
    private transient int totalStages;
    /**
     * One-based index of the stage under way; 1 means preparing, for which getPercentageComplete
     * answers a fixed 5%, and 0 means not started.
     */
    private transient int stageId;
    /**
     * Type name of the object type being processed; while it is non-null, progress includes
     * per-item completion, and it is set back to null before the report stage.
     */
    private transient String stageItemName;
    /**
     * Items expected in the current stage. It starts at the template object count and grows by one
     * for each leftover target object, so stageItemsProcessed never exceeds it.
     */
    private transient long stageItems;
    /**
     * Atomic so that increments made on the worker thread are visible to progress reads made on
     * other threads.
     */
    private transient AtomicLong stageItemsProcessed;
    /**
     * Report rows in processing order; recreated at each start and read by writeReportFile once
     * all types are done.
     */
    private transient List<OverwrittenPermissionRow> rows;

    /**
     * Returns as soon as the worker thread starts. The outcome is reported through trackFinished,
     * trackStopped, or the exception and executionState fields, never to the caller.
     */
    @Override
    protected void startTriggered() throws Exception {
        //Run the operation in a background thread
        startTriggerThread = new Thread(() -> {
            // Anything thrown below, including the IOException wrapped around the main pass and
            // errors from the report, ends in the final catch. That catch stores the throwable and
            // sets the ERROR state.
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();
                rows = new ArrayList<>();
                stageId = 0;
                totalStages = 1; // Preparing workspace and finishing
                // The target workspace comes from the {relativity_workspace_id} parameter. If it
                // does not evaluate to a number, parseLong throws and the run ends in the ERROR
                // state.
                Long workspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
                overwrittenPermissionsJson = executionContext.evalParameters(overwrittenPermissionsJson, this);
                // With the file option on, the file's content replaces the JSON setting entirely;
                // a null path is turned into an empty string before parameter evaluation.
                if (useOverwrittenPermissionFile){
                    if (overwrittenPermissionsFile == null) overwrittenPermissionsFile = "";
                    overwrittenPermissionsFile = executionContext.evalParameters(overwrittenPermissionsFile, this);
                    overwrittenPermissionsJson = FileUtils.readFileWithAutodetectEncoding(
                            new File(overwrittenPermissionsFile)
                    );
                    addExecutionLog(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Info.PermissionsFile", overwrittenPermissionsFile));
                }
                stageName = iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Stage.PreparingWorkspace");
                // stageId becomes 1 here, which getPercentageComplete maps to a fixed 5% until the
                // first object type starts.
                stageId++;
                // Shared by all object types. It holds every target artifact id that a template
                // object matched, skipped ones included, so the leftover pass of each type leaves
                // those objects alone.
                Set<Long> seenArtifactIds = new HashSet<>();
                stageItemsProcessed = new AtomicLong();
                stageItems = 0;
                // Stays null until the first object type that exists in the target. That null is
                // the signal to build group warnings and fetch the target's groups only once for
                // the whole run.
                Set<WorkspaceGroup> groupsToIgnore = null;
                // Type name to the set of object names to skip; duplicate rows collapse into one
                // set entry.
                Map<String, Set<String>> excludedItems = new HashMap<>();

                // Target workspace groups, looked up by an item group's artifact id. The map is
                // filled on the first type present in the target and reused for every later type.
                Map<Long, WorkspaceGroup> groupIdToArtifactId = new HashMap<>();

                if (excludedObjects.size() > 0){
                    // ensure excluded paths are in the correct format for the below code
                    // (replacing parameters if needed)
                    for (Object[] row : excludedObjects) {
                        // Each excluded row holds the type name in its first cell and the object
                        // name in its second; both may contain parameters that are evaluated
                        // before use.
                        String typeName = row[0].toString();
                        String objectName = row[1].toString();

                        // apply parameters if needed
                        typeName = executionContext.evalParameters(typeName, this);
                        objectName = executionContext.evalParameters(objectName, this);

                        if (!excludedItems.containsKey(typeName)){
                            excludedItems.put(typeName, new HashSet<>());
                        }

                        excludedItems.get(typeName).add(objectName);
                    }
                }

                // Any exception here not caught per type, whether a JSON parse error, a failed
                // object type query or a runtime error, is rethrown as an IOException carrying the
                // invalid-JSON message.
                try {
                    OverwrittenPermissionsResult copyOverwrittenPermissions = SerializationUtils.fromJson(overwrittenPermissionsJson, OverwrittenPermissionsResult.class);
                    List<WorkspaceObjectType> targetWorkspaceObjectTypes = relativityRestClient.queryObjectTypes(workspaceArtifactId);
                    // Preparing (1) plus 3 types gives 4, and the report stage below makes it 5.
                    totalStages+=copyOverwrittenPermissions.getResults().size();
                    if (writeReport){
                        totalStages+=1;
                    }

                    for (OverwrittenPermissionTypeResult templateObjectType : copyOverwrittenPermissions.getResults()) {
                        // stageId advances before the checks below, so a type skipped because it
                        // is missing from the target still counts as a finished stage.
                        stageId ++;
                        addExecutionLog(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Info.SettingOverwrittenPermissions", templateObjectType.getTypeName()));
                        // Stops are checked per type, per template object and per leftover target
                        // object. Each return after trackStopped ends the thread without writing a
                        // report.
                        if (stopRequested){
                            trackStopped();
                            return;
                        }
                        try {
                            //check if object type exists in target workspace
                            boolean objectTypeExistsInTarget = false;
                            // Type names must match exactly, including case, since String.equals
                            // is used.
                            for (WorkspaceObjectType targetObjectType : targetWorkspaceObjectTypes) {
                                if (targetObjectType.getName().equals(templateObjectType.getTypeName())) {
                                    objectTypeExistsInTarget = true;
                                    break;
                                }
                            }
                            if (!objectTypeExistsInTarget) {
                                addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.ObjectTypeNotInTarget",templateObjectType.getTypeName()));
                                continue;
                            }
                            // check if target workspace has all the groups that the template does
                            if (groupsToIgnore == null) {
                                // Group warnings come only from the group permissions of this
                                // first present type's objects; groups used only by later types
                                // are not checked here.
                                groupsToIgnore = new HashSet<>();
                                Set<WorkspaceGroup> templateWorkspaceGroups = new HashSet<>();
                                for (ItemLevelPermissionObject item : templateObjectType.getObjects()) {
                                    if (item.getGroupPermissions() != null && item.getGroupPermissions().size() > 0) {
                                        for (GroupPermission permission : item.getGroupPermissions()) {
                                            templateWorkspaceGroups.add(new WorkspaceGroup(permission.getGroupName(), permission.getGroupId()));
                                        }
                                    }
                                }
                                // get target workspace groups
                                groupIdToArtifactId = relativityRestClient.getWorkspaceGroupsWithArtifactIds(workspaceArtifactId);

                                for (WorkspaceGroup templateGroup : templateWorkspaceGroups) {
                                    // A template group counts as present when an equal
                                    // WorkspaceGroup is among the map's values; each absent group
                                    // produces one warning.
                                    if (!groupIdToArtifactId.containsValue(templateGroup)) {
                                        groupsToIgnore.add(templateGroup);
                                        addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.GroupNotInTarget", templateGroup.getName()));
                                    }
                                }
                            }

                            // Per-type progress: the total starts at the template object count and
                            // the counter restarts at zero.
                            stageItems = templateObjectType.getObjects().size();
                            stageItemName = templateObjectType.getTypeName();
                            stageItemsProcessed.set(0);
                            // get target objects with permissions
                            Map<Long, ItemLevelPermissionInfo> targetItems = relativityRestClient.getItemLevelPermissionInfo(workspaceArtifactId, templateObjectType.getTypeId(), templateObjectType.getTypeName());
                            addExecutionLog(iu.getNumeralFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Info.ChildrenObjectResult", targetItems.size(), templateObjectType.getTypeName()));
                            // Name-to-id lookup for the name fallback. If two target objects share
                            // a name, the one met last in iteration order wins.
                            Map<String, Long> targetItemNamesMaps = new HashMap<>();
                            for (Map.Entry<Long, ItemLevelPermissionInfo> entry : targetItems.entrySet()) {
                                targetItemNamesMaps.put(entry.getValue().getName(), entry.getKey());
                            }
                            List<ItemLevelPermissionObject> templatePermissions = templateObjectType.getObjects();
                            for (ItemLevelPermissionObject templateItem : templatePermissions) {
                                if (stopRequested){
                                    trackStopped();
                                    return;
                                }
                                //check target object
                                ItemLevelPermissionInfo targetItem = null;
                                // ARTIFACT_ID_NAME needs both the same artifact id and the same
                                // name, so a target object with a new id or a new name gets no
                                // match.
                                if (matchBy == RelativityPermissionsMatchBy.ARTIFACT_ID_NAME) {
                                    boolean containsArtifactId = targetItems.containsKey(templateItem.getArtifactId());
                                    if (containsArtifactId&&targetItems.get(templateItem.getArtifactId()).getName().equals(templateItem.getName())) {
                                        targetItem = targetItems.get(templateItem.getArtifactId());
                                    }
                                } else {
                                    // Other match modes try the id-and-name match first and then
                                    // fall back to the name alone. For example, template 101
                                    // "Folder A" matches target 205 "Folder A" when target 101 is
                                    // missing or carries another name.
                                    boolean containsArtifactId = targetItems.containsKey(templateItem.getArtifactId());
                                    if (containsArtifactId && targetItems.get(templateItem.getArtifactId()).getName().equals(templateItem.getName())) {
                                        targetItem = targetItems.get(templateItem.getArtifactId());
                                    } else if (targetItemNamesMaps.containsKey(templateItem.getName())) {
                                        targetItem = targetItems.get(targetItemNamesMaps.get(templateItem.getName()));
                                    }
                                }

                                // if object is to be skipped
                                if (excludedItems.containsKey(templateObjectType.getTypeName()) &&
                                        excludedItems.get(templateObjectType.getTypeName()).contains(templateItem.getName())){

                                    // Exclusion is checked after matching so the SKIPPED row can
                                    // still show the target. Marking that target as seen keeps the
                                    // leftover pass from resetting it.
                                    addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.SKIPPED, null);
                                    if (targetItem != null){
                                        seenArtifactIds.add(targetItem.getArtifactId());
                                    }
                                    stageItemsProcessed.addAndGet(1);
                                    continue;
                                }

                                // Four outcomes follow. A null template permission list means the
                                // template object inherits, while an empty list still takes an
                                // apply branch. The target either overrides already or inherits.
                                // Template with permissions leads to apply; template inheriting
                                // while target overrides leads to reset; both inheriting leads to
                                // no change.
                                if (targetItem != null) {
                                    seenArtifactIds.add(targetItem.getArtifactId());
                                    if (templateItem.getGroupPermissions() != null && targetItem.isOverridePermissions()) {
                                        try {
                                            // Security is switched off and then back on, where the
                                            // inheriting branch below only switches it on. The
                                            // group and permission writes that follow act on the
                                            // item after it overrides again.
                                            relativityRestClient.setItemLevelSecurity(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            relativityRestClient.setItemLevelSecurity(targetItem.getArtifactId(), workspaceArtifactId, true);
                                            // Template group ids are compared directly with the
                                            // target's group artifact ids below, and are also
                                            // passed to getItemPermissions for the target item.
                                            Set<Long> templateGroupArtifactIds = new HashSet<>();
                                            for (GroupPermission permission : templateItem.getGroupPermissions()) {
                                                templateGroupArtifactIds.add(permission.getGroupId());
                                            }
                                            // A group listed on the target item is enabled only
                                            // when it is in the target group map and its artifact
                                            // id is one the template grants. For example, template
                                            // ids {10, 12} leave group 10 enabled and group 11
                                            // disabled. Each entry's name is cleared before the
                                            // list is sent back.
                                            WorkspaceGroups updatedItemGroups = relativityRestClient.getItemGroups(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            for (WorkspaceGroup group : updatedItemGroups.getWorkspaceGroups()) {
                                                WorkspaceGroup realGroup = groupIdToArtifactId.get(group.getArtifactId());
                                                group.setEnabled(realGroup != null && templateGroupArtifactIds.contains(realGroup.getArtifactId()));
                                                group.setName(null);
                                            }
                                            relativityRestClient.setItemGroups(targetItem.getArtifactId(), workspaceArtifactId, updatedItemGroups);

                                            // For each template group, the target's current
                                            // permissions are fetched and overlaid with the
                                            // template's via copyPermissions. Anything
                                            // resolveMissingWorkspaceGroupPermissions reports
                                            // becomes one warning, and a group whose target
                                            // permissions come back null is passed over without a
                                            // warning.
                                            for (GroupPermission groupPermission : templateItem.getGroupPermissions()) {
                                                WorkspaceGroupPermissions srcPermissions = groupPermission.getOverwrittenPermissions();
                                                WorkspaceGroupPermissions dstPermissions = relativityRestClient.getItemPermissions(targetItem.getArtifactId(), groupPermission.getGroupId(), workspaceArtifactId);
                                                if (dstPermissions != null) {
                                                    WorkspaceGroupPermissions permissionsResult = RelativityUtils.getInstance().copyPermissions(dstPermissions, srcPermissions);
                                                    Set<String> missingPermissions = RelativityUtils.getInstance().resolveMissingWorkspaceGroupPermissions(dstPermissions, srcPermissions);
                                                    if (missingPermissions.size() > 0){
                                                        addWarning(iu.getNumeralFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.UnableToAssignPermission", missingPermissions.size(), String.join(", ", missingPermissions), "'" + targetItem.getName() + "'", String.valueOf(groupPermission.getGroupId())));
                                                    }
                                                    relativityRestClient.setItemPermissions(targetItem.getArtifactId(), workspaceArtifactId, permissionsResult);
                                                }
                                            }
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.APPLIED_PERMISSIONS, null);
                                        } catch (IOException e) {
                                            // An IOException stops the remaining calls for this
                                            // item without undoing earlier ones. The item is
                                            // recorded as FAILED_TO_APPLY_PERMISSIONS and the loop
                                            // moves on to the next object.
                                            LOGGER.error("Failed to apply overwritten permissions", e);
                                            addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.FailedToSetOverwrittenPermissions", templateObjectType.getTypeName(), targetItem.getName(), String.valueOf(targetItem.getArtifactId()), e.getMessage()));
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.FAILED_TO_APPLY_PERMISSIONS, e.getMessage());
                                        }
                                        // Counted once per template object, whether its
                                        // permissions were applied or failed.
                                        stageItemsProcessed.addAndGet(1);
                                    } else if (templateItem.getGroupPermissions() != null && !targetItem.isOverridePermissions()) {
                                        // Same steps as the branch above, except that security is
                                        // only switched on, because this target still inherits.
                                        try {
                                            relativityRestClient.setItemLevelSecurity(targetItem.getArtifactId(), workspaceArtifactId, true);

                                            Set<Long> templateGroupArtifactIds = new HashSet<>();
                                            for (GroupPermission permission : templateItem.getGroupPermissions()) {
                                                templateGroupArtifactIds.add(permission.getGroupId());
                                            }
                                            WorkspaceGroups updatedItemGroups = relativityRestClient.getItemGroups(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            for (WorkspaceGroup group : updatedItemGroups.getWorkspaceGroups()) {
                                                WorkspaceGroup realGroup = groupIdToArtifactId.get(group.getArtifactId());
                                                group.setEnabled(realGroup != null && templateGroupArtifactIds.contains(realGroup.getArtifactId()));
                                                group.setName(null);
                                            }
                                            relativityRestClient.setItemGroups(targetItem.getArtifactId(), workspaceArtifactId, updatedItemGroups);

                                            for (GroupPermission groupPermission : templateItem.getGroupPermissions()) {
                                                WorkspaceGroupPermissions srcPermissions = groupPermission.getOverwrittenPermissions();
                                                WorkspaceGroupPermissions dstPermissions = relativityRestClient.getItemPermissions(targetItem.getArtifactId(), groupPermission.getGroupId(), workspaceArtifactId);
                                                if (dstPermissions != null) {
                                                    WorkspaceGroupPermissions permissionsResult = RelativityUtils.getInstance().copyPermissions(dstPermissions, srcPermissions);
                                                    Set<String> missingPermissions = RelativityUtils.getInstance().resolveMissingWorkspaceGroupPermissions(dstPermissions, srcPermissions);
                                                    if (missingPermissions.size() > 0){
                                                        addWarning(iu.getNumeralFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.UnableToAssignPermission", missingPermissions.size(), String.join(", ", missingPermissions), "'" + targetItem.getName() + "'", String.valueOf(groupPermission.getGroupId())));
                                                    }
                                                    relativityRestClient.setItemPermissions(targetItem.getArtifactId(), workspaceArtifactId, permissionsResult);
                                                }
                                            }
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.APPLIED_PERMISSIONS, null);
                                        } catch (IOException e) {
                                            LOGGER.error("Failed to apply overwritten permissions", e);
                                            addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.FailedToSetOverwrittenPermissions", templateObjectType.getTypeName(), targetItem.getName(), String.valueOf(targetItem.getArtifactId()), e.getMessage()));
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.FAILED_TO_APPLY_PERMISSIONS, e.getMessage());
                                        }
                                        stageItemsProcessed.addAndGet(1);
                                    } else if (templateItem.getGroupPermissions() == null && targetItem.isOverridePermissions()) {
                                        // Template inherits but target overrides: switching
                                        // item-level security off returns the target to inherited
                                        // permissions, and the item is recorded as RESET.
                                        try {
                                            relativityRestClient.setItemLevelSecurity(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.RESET, null);
                                        } catch (IOException e) {
                                            LOGGER.error("Failed to apply overwritten permissions", e);
                                            addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.UnableToSetItemLevelSecurity", templateObjectType.getTypeName(), targetItem.getName(), String.valueOf(targetItem.getArtifactId()), e.getMessage()));
                                            addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.FAILED_TO_RESET, e.getMessage());
                                        }
                                        stageItemsProcessed.addAndGet(1);
                                    } else {
                                        addOverwrittenTemplateRow(templateObjectType, templateItem, targetItem, OverwrittenPermissionRowAction.NO_ACTION, null);
                                        stageItemsProcessed.addAndGet(1);
                                    }
                                } else {
                                    // No target matched, even when the template object carries
                                    // permissions. It is recorded as NO_ACTION with an empty
                                    // target side.
                                    addOverwrittenTemplateRow(templateObjectType, templateItem, null, OverwrittenPermissionRowAction.NO_ACTION, null);
                                    stageItemsProcessed.addAndGet(1);
                                }
                            }
                            //get the permissions to be reset
                            for (Long key : targetItems.keySet()){
                                // Second pass over this type's target objects, handling those that
                                // no template object matched in this or any earlier type.
                                if (stopRequested){
                                    trackStopped();
                                    return;
                                }
                                if (!seenArtifactIds.contains(key)){
                                    // The stage total grows as each leftover is found, so the
                                    // processed counter stays at or below it.
                                    stageItems++;
                                    ItemLevelPermissionInfo targetItem = targetItems.get(key);
                                    // With REMOVE_INHERITED_PERMISSION, an overriding leftover has
                                    // every group disabled and then item-level security switched
                                    // off. Under any other setting, or for an inheriting leftover,
                                    // the object is only reported.
                                    if (newObjectsBehavior == RelativityOverwrittenPermissionsNewObjectBehavior.REMOVE_INHERITED_PERMISSION && targetItem.isOverridePermissions()) {
                                        // remove non-inherited permission
                                        try {
                                            WorkspaceGroups itemGroups = relativityRestClient.getItemGroups(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            for (WorkspaceGroup itemGroup : itemGroups.getWorkspaceGroups()) {
                                                itemGroup.setEnabled(false);
                                                itemGroup.setName(null);
                                            }
                                            relativityRestClient.setItemGroups(targetItem.getArtifactId(), workspaceArtifactId, itemGroups);
                                            relativityRestClient.setItemLevelSecurity(targetItem.getArtifactId(), workspaceArtifactId, false);
                                            // Uses the target-only row form, since there is no
                                            // template object.
                                            addOverwrittenTemplateRow(templateObjectType, targetItem, OverwrittenPermissionRowAction.RESET, null);
                                        } catch (IOException e) {
                                            LOGGER.error("Failed to reset inherited permissions", e);
                                            addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Warning.UnableToSetItemLevelSecurity", templateObjectType.getTypeName(), targetItem.getName(), String.valueOf(targetItem.getArtifactId()), e.getMessage()));
                                            addOverwrittenTemplateRow(templateObjectType, targetItem, OverwrittenPermissionRowAction.FAILED_TO_RESET, e.getMessage());
                                        }
                                    } else { // ignore non-inherited permissions
                                        addOverwrittenTemplateRow(templateObjectType, targetItem, OverwrittenPermissionRowAction.NO_ACTION, null);
                                    }
                                    stageItemsProcessed.addAndGet(1);
                                }
                            }
                        } catch (IOException e) {
                            // A failed lookup for one type becomes a warning, and processing
                            // continues with the next type.
                            LOGGER.error("Unexpected error while getting objects for type " + templateObjectType.getTypeName(), e);
                            addWarning(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Exception.UnexpectedObjectTypeError", templateObjectType.getTypeName(), e.getMessage()));
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.error("Invalid JSON", e);
                    throw new IOException(iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Exception.InvalidJson", e.getMessage()));
                }
                // Clearing the item name makes the progress text fall back to stageName, and the
                // percentage then counts whole stages only.
                stageItemName = null;
                stageItemsProcessed.set(0);
                stageItems = 0;
                // The report stage reads the rows collected above, so it must come after all types
                // are processed.
                if (writeReport){
                    stageName =  iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Stage.WritingReport");
                    stageId++;
                    writeReportFile();
                }
                // Reached only when no stop was requested and nothing was thrown, including by the
                // report.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        //Set a name for the background thread and start it running
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Row for a template object together with its matched target, which may be null.
     */
    private void addOverwrittenTemplateRow(OverwrittenPermissionTypeResult type, ItemLevelPermissionObject templateObject, ItemLevelPermissionInfo targetObject, OverwrittenPermissionRowAction action, String exception){
        rows.add(new OverwrittenPermissionRow(type, templateObject, targetObject, action, exception));
    }

    /**
     * Row for a target object that no template object matched.
     */
    private void addOverwrittenTemplateRow(OverwrittenPermissionTypeResult type, ItemLevelPermissionInfo object, OverwrittenPermissionRowAction action, String exception){
        rows.add(new OverwrittenPermissionRow(type, object, action, exception));
    }

    /**
     * Builds the report from rows using an Excel template. It fills parameter placeholders in
     * every sheet, copies the overwritten-permissions template sheet, and writes a header plus one
     * line per row. It then deletes the template sheets and saves as PDF or workbook. It returns
     * without saving when the template sheet is missing.
     */
    public void writeReportFile() throws Exception {
        //Initialize Cells and make sure we are loading in .xlsx format
        AsposeUtils.applyAsposeCellsLicense();
        LoadOptions loadOptions =  new LoadOptions(6);

        // Stays null when no custom path is set; that null, or a missing file, selects the default
        // template below.
        File templateFile = null;

        // Check to see if template file is provided
        if (customReportTemplatePath.length() > 0){
            //Grab template file if provided
            templateFile = new File(customReportTemplatePath);

            //Throw warning and switch to standard template if we can't locate it
            if(!templateFile.exists()){
                LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
                addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate",templateFile.getAbsoluteFile()));
            }
        }

        //If template file is not provided or missing, use the default template, copying it from resources
        if (templateFile == null || !templateFile.exists()){
            // The bundled template is copied from the classpath to this location each time this
            // branch runs, replacing any file already there.
            templateFile = executionContext.getReportTemplate();
            LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
            File templateFolder = templateFile.getParentFile();
            if (!templateFolder.exists()){
                LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
                templateFolder.mkdirs();
            }

            // Copies the resource in 1 KB blocks until read returns -1; both streams close when
            // the try block ends.
            try (InputStream templateStream = getClass().getResourceAsStream("/reports/template.xlsx"); OutputStream outputStream = Files.newOutputStream(templateFile.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = templateStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                templateStream.close();
                outputStream.flush();
            }
        }

        //Grab template file
        Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

        //Pre-process placeholders in all worksheets
        for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {

            // Loop over all placeholders
            Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
            // Placeholders are replaced before the template sheet is copied, so the copy already
            // carries the filled values.
            LOGGER.info("Pre-processing worksheet " + worksheet.getName());
            Iterable<String> parameters = executionContext.getParameterNames();
            for (String placeholder : parameters) {
                try {
                    FindOptions findOptions = new FindOptions();
                    findOptions.setLookAtType(3);
                    findOptions.setLookInType(1);
                    // Each find starts after the previous match, so every cell holding the
                    // placeholder is filled until find returns null.
                    Cell matchingCell = null;
                    while (true) {
                        matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);
                        if (matchingCell == null) {
                            break;
                        }
                        String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);
                        // Date placeholders get a Calendar or Date object rather than the
                        // evaluated text, so the cell holds a real date value.
                        if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")){
                            matchingCell.setValue(Calendar.getInstance());
                        } else if (placeholder.equals("{time_spreadsheet}")) {
                            matchingCell.setValue(new Date());
                        } else {
                            matchingCell.setValue(unpackedPlaceholder);
                        }
                        LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
                    }
                } catch (Exception e) {
                    // A placeholder that cannot be filled is logged and skipped; the other
                    // placeholders are still processed.
                    LOGGER.info("Cannot unpack placeholder " + placeholder, e);
                }
            }
        }

        //Grab the worksheet with the overwritten permissions template tag
        String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_RELATIVITY_OVERWRITTEN_PERMISSIONS.toString();
        int templateWorksheetIndex;

        try {
            // addCopy throws CellsException when no sheet has this name. In that case a warning is
            // added and no report file is written.
            templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
        } catch (CellsException e){
            // Warn that there was no worksheet with the expected name
            addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed",treeSizeWorksheetName));
            return;
        }
        Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

        // Update worksheet name
        worksheet.setName(iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.OverwrittenPermissionsReport"));

        //Create header row
        int sr = 0;
        // sr and sc stay at 0 when the sheet has no __START__ tag, so output then begins at the
        // top-left cell.
        int sc = 0;

        //Lets figure out where we need to start outputting result rows
        FindOptions findOptions = new FindOptions();
        findOptions.setLookAtType(0);
        findOptions.setLookInType(1);
        Cell matchingCell = null;

        //Find '__START__' tag which marks where results start
        matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

        //If we found it, start writing from its position
        if (matchingCell != null) {
            sr = matchingCell.getRow();
            sc = matchingCell.getColumn();
        }

        //Grab the position of {view_name} tab
        matchingCell = null;
        matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);

        //If found, replace it with the report title
        if (matchingCell != null) {
            // The view name placeholder is replaced with a localized report title.
            matchingCell.setValue(iu.getString("RelativityExportSavedSearchOperation.Report.SavedSearchResults"));
        }

        //Write out header row
        int rowId = 3;
        // rowId begins at 3 because rows sr+1 to sr+3 hold the first, middle and last row formats.
        // It is incremented before use, so the first entry goes to sr+4.
        int columnId = 0;
        int processedItems = 0;

        String[] headers = {
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TypeIdHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TypeNameHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TemplateIdHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TargetIdHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.ObjectNameHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.ExistInTemplateHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TemplateOverridesSecurityHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.ExistInTargetHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.TargetOverridesSecurityHeader"),
                iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Report.ActionHeader")
        };

        // Ten headers fill columns sc to sc+9 on row sr.
        for (String header : headers) {
            worksheet.getCells().get(sr, sc + columnId).setValue(header);
            columnId++;
        }

        String translatedYes = iu.getString("General.Yes");
        String translatedNo = iu.getString("General.No");

        //Write out item details for each item
        for (OverwrittenPermissionRow result : rows) {
            if (stopRequested){
                throw new WorkflowExecutionStopRequested();
            }
            // Each entry gets a newly inserted row at sr+rowId. The three format rows above it are
            // not shifted, so copyRow can keep using fixed positions.
            rowId++;

            //Insert a row there so new contents push down
            worksheet.getCells().insertRow(sr + rowId);

            //See if there are more rows
            boolean isLastRow = processedItems == rows.size() - 1;
            boolean isFirstRow = processedItems == 0;

            // Depending on if this is first or last data row, we may use a different formatting
            if (isFirstRow){
                // A single entry is both first and last; the first-row check wins, so it takes row
                // sr+1's format. With sr 5 and three entries, they land on rows 9, 10 and 11,
                // copying formats from rows 6, 7 and 8.
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
            } else if (!isLastRow) {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
            } else {
                worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
            }

            worksheet.getCells().get(sr + rowId, sc).setValue(result.getTypeId());
            worksheet.getCells().get(sr + rowId, sc + 1).setValue(result.getTypeName());

            // -1 marks a side without an object; it is written as N/A instead of an id.
            if(result.getTemplateObjectId() != -1L){
                worksheet.getCells().get(sr + rowId, sc + 2).setValue(result.getTemplateObjectId());
            } else {
                worksheet.getCells().get(sr + rowId, sc + 2).setValue("N/A");
            }

            if(result.getTargetObjectId() != -1L){
                worksheet.getCells().get(sr + rowId, sc + 3).setValue(result.getTargetObjectId());
            } else {
                worksheet.getCells().get(sr + rowId, sc + 3).setValue("N/A");
            }

            worksheet.getCells().get(sr + rowId, sc + 4).setValue(result.getObjectName());

            // An override flag is shown only when that side has an object id; otherwise the column
            // reads N/A.
            worksheet.getCells().get(sr + rowId, sc + 5).setValue(result.isPresentInTemplate() ? translatedYes : translatedNo);
            if (result.getTemplateObjectId() != -1L) {
                worksheet.getCells().get(sr + rowId, sc + 6).setValue(result.isTemplateOverridesSecurity() ? translatedYes : translatedNo);
            } else {
                worksheet.getCells().get(sr + rowId, sc + 6).setValue("N/A");
            }
            worksheet.getCells().get(sr + rowId, sc + 7).setValue(result.isPresentInTarget() ? translatedYes : translatedNo);
            if (result.getTargetObjectId() != -1L) {
                worksheet.getCells().get(sr + rowId, sc + 8).setValue(result.isTargetOverridesSecurity()? translatedYes : translatedNo);
            } else {
                worksheet.getCells().get(sr + rowId, sc + 8).setValue("N/A");
            }

            // NO_ACTION leaves the action cell blank.
            if (!result.getAction().equals(OverwrittenPermissionRowAction.NO_ACTION)){
                String actionColumnData = result.getAction().toString();
                worksheet.getCells().get(sr + rowId, sc + 9).setValue(actionColumnData);
            }

            // Non-blank error text goes in column sc+10, one past the last header.
            if (result.getException() != null && !result.getException().trim().equals("")){
                worksheet.getCells().get(sr + rowId, sc + 10).setValue(result.getException());
            }

            processedItems++;
        }

        //Remove the three template rows
        worksheet.getCells().deleteRow(sr + 1);
        // Deleting row sr+1 three times removes the three format rows and moves the data up to
        // start right under the header. For example, entries on rows 9 to 11 end on rows 6 to 8.
        worksheet.getCells().deleteRow(sr + 1);
        worksheet.getCells().deleteRow(sr + 1);

        //Remove template sheets from workbook
        for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values())
        {
            try {
                // Removes every sheet named in TemplateWorksheetName, including the source of the
                // copied sheet; a missing name only logs an error.
                workbook.getWorksheets().removeAt(templateWorksheetName.toString());
            } catch (Exception e) {
                LOGGER.error("Cannot remove sheet " + templateWorksheetName);
            }
        }

        //Set the author on the report
        workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

        // Cause all parameters to be expanded on report location parameter
        reportLocation = executionContext.evalParameters(reportLocation,this);

        //Create file to save the report to
        File reportFile = new File(reportLocation);
        // reportLocation is overwritten with the evaluated absolute path.
        reportLocation = reportFile.getAbsolutePath();

        File reportFolder = reportFile.getParentFile();
        if (!reportFolder.exists()) {
            reportFolder.mkdirs();
        }

        //Save the result as either PDF or Excel spreadsheet
        LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

        // The extension check ignores case. The PDF branch never applies a password.
        if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
            //Setup pdf save options
            PdfSaveOptions saveOptions = new PdfSaveOptions();
            saveOptions.setAllColumnsInOnePagePerSheet(true);

            workbook.save(reportFile.getAbsolutePath(), saveOptions);
        } else {
            String reportPasswordParameter = "{report_password}";
            // If {report_password} evaluates to itself, it counts as undefined and the workbook is
            // saved unencrypted. An empty value still encrypts, with an empty password, after a
            // warning.
            String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
            if (!reportPassword.equals(reportPasswordParameter)) {
                addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
                if (reportPassword.length() == 0) {
                    addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
                }

                workbook.setEncryptionOptions(3, 128);
                workbook.getSettings().setPassword(reportPassword);

            }

            workbook.save(reportFile.getAbsolutePath());
        }

        //Log that report was generated
        addExecutionLog(iu.getFormattedString("RelativityExportSavedSearchOperation.Info.ReportLocation", reportFile.getAbsolutePath()));
        // Publishes the saved path as {last_report_file} for later use through the execution
        // context's built-in parameters.
        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));
    }

    /**
     * Combines the stage index with the fraction of the current stage's items done, scaled by
     * 0.95. With totalStages 5, stageId 3 and 50 of 100 items done, it gives (3 + 0.5) / 5 × 0.95
     * = 0.665. It returns 0 before any stage and a fixed 0.05 while preparing.
     */
    @Override
    protected double getPercentageComplete() {
        if (stageId == 1){ //getting workspace info
            return 0.05;
        }

        double stagePercentageComplete = 0;
        // The item fraction applies only during a per-type stage with a positive total, which also
        // avoids dividing by zero.
        if (stageItemName != null && stageItems > 0){
            stagePercentageComplete = stageItemsProcessed.doubleValue()/(double)stageItems;
        }

        double percentageComplete = 0;
        if (stageId > 0){
            //Use finished stages plus partial progress on current stage to compute overall progress
            percentageComplete = (stageId + stagePercentageComplete)/(double)totalStages;
            percentageComplete *= 0.95;
        }

        return percentageComplete;
    }

    /**
     * The number comes from getNormalizedPercentageComplete, times 100 with two decimals, so 0.665
     * shows as "66.50%". A NaN value gives no number, only the stage text.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        if (Double.isNaN(percentageComplete) == false){
            result = String.format("%.2f%%",  percentageComplete * 100);
        }

        // Per-type text, built from the type name, takes precedence over the stage name.
        if (stageItemName != null && stageItemName.length() > 0){
            result += "/ " + iu.getFormattedString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Stage.SettingItemPermissions", stageItemName);
        } else if (stageName != null && stageName.length() > 0){
            result += " / " + stageName;
        }

        return result;
    }
}
