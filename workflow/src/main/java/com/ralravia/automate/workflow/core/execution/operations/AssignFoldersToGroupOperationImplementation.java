package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.InvestigateIdentifierType;
import com.ralravia.automate.workflow.core.utils.investigate.Group;
import com.ralravia.automate.workflow.core.utils.nuix.CaseFolders;
import com.ralravia.automate.workflow.core.utils.nuix.Folder;
import com.ralravia.automate.workflow.core.utils.nuix.InvestigateUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.List;

/**
 * Grants Investigate groups access to case folders, one table row at a time. Each row counts as
 * one progress stage.
 */
public class AssignFoldersToGroupOperationImplementation extends AssignFoldersToGroupOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignFoldersToGroupOperation.class);

	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	private transient boolean stopTriggered = false;
	
	@Override
	public void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				stageCount = securedFolderGroups.size();
				stageId = 0;

				executionContext.nuixUtilities.getBulkAnnotater();
				CaseFolders caseFolders = NuixUtils.getCaseFolders(executionContext);
				
				// Iterate through each secured folder group row
				for(Object[] securedFolderGroup : securedFolderGroups) {
					// Check if stop has been requested
					if(stopTriggered) {
						executionState = ExecutionState.STOPPED;
						return;
					}
					
					// Extract the folder name (first column)
					String folderName = securedFolderGroup[0].toString().trim();
					
					try {
						// If parameter evaluation fails, only a warning is added and the raw text
						// is used.
						folderName = executionContext.evalParameters(folderName, this);
					} catch (ParameterException exception) {
						addWarning(exception.getLocalizedMessage());
					}
					
					// Extract the group identifier type (second column)
					InvestigateIdentifierType investigateIdentifierType = InvestigateIdentifierType.valueOf(securedFolderGroup[1].toString());

					// Extract the group identifier (third column)
					String investigateIdentifier = securedFolderGroup[2].toString().trim();
					
					try {
						investigateIdentifier = executionContext.evalParameters(investigateIdentifier, this);
					} catch (ParameterException exception) {
						addWarning(exception.getLocalizedMessage());
					}
					
					// Check that a folder name was specified
					if (folderName.length() == 0) {
						// Any invalid row ends the operation. Rows processed before it keep their
						// assignments.
						throw new IllegalArgumentException(iu.getString("ItemsSecurityOperation.Error.MissingFolderName"));
					}
					
					// Check that an investigate group identifier was specified
					if (investigateIdentifier.length() == 0) {
						throw new IllegalArgumentException(iu.getString("ItemsSecurityOperation.Error.MissingGroupIdentifier"));
					}
					
					// Get the folder with the specified name
					Folder caseFolder = caseFolders.getFolderWithName(folderName);
					
					// Check that the folder exists in the case
					if (caseFolder == null) {
						throw new IllegalArgumentException(iu.getFormattedString("ItemsSecurityOperation.Log.FolderDoesNotExist", folderName));
					}
					
					// Create a new instance of investigate utils
					String groupName = null;
					Integer groupId = null;
					InvestigateUtils investigateUtils = new InvestigateUtils(executionContext, this);
					
					// Fetch a list of all investigate groups
					List<Group> investigateGroups = investigateUtils.getGroups();
					
					// Check if the investigate identifier was a group name
					switch (investigateIdentifierType) {
						case NAME:
							groupName = investigateIdentifier;
							
							// Get the ID of the investigate group with the same name as the
							// specified group
							for(Group investigateGroup : investigateGroups) {
								// Group names are matched exactly and case-sensitively, and the
								// first match is used.
								if(investigateGroup.getName().equals(groupName)) {
									groupId = investigateGroup.getGroupId();
									break;
								}
							}
							break;
						case ID:
							// Check if the specified group is parseable as an integer
							try {
								groupId = Integer.parseInt(investigateIdentifier);
							} catch(NumberFormatException exception) {
								throw new IllegalArgumentException(iu.getFormattedString("ItemsSecurityOperation.Error.GroupNotANumber", investigateIdentifier));
							}
							
							// Get the name of the investigate group with the same id as the
							// specified group id
							for(Group investigateGroup : investigateGroups) {
								if(investigateGroup.getGroupId().equals(groupId)) {
									groupName = investigateGroup.getName();
									break;
								}
							}
							break;
						default:
							break;
					}
					
					// When no group matches, the error message depends on the identifier. A
					// numeric identifier gets the "not a name" message; anything else gets the
					// "cannot find group with name" message.
					if(groupId == null) {
						// Check if the specified group is parseable as an integer
						try {
							Integer.parseInt(investigateIdentifier);
							throw new IllegalArgumentException(iu.getFormattedString("ItemsSecurityOperation.Error.GroupNotAName", investigateIdentifier));
						} catch(NumberFormatException exception) {
							throw new IllegalArgumentException(iu.getFormattedString("ItemsSecurityOperation.Error.CannotFindGroupWithName", investigateIdentifier));
						}
					} else if(groupName == null) {
						// Throw an exception, a group with the provided id could not be found
						throw new IllegalArgumentException(iu.getFormattedString("ItemsSecurityOperation.Error.CannotFindGroupWithId", investigateIdentifier));
					}
					
					// Add the group id to the folder group ids and serialize
					caseFolder.getGroupIds().add(groupId);
					String groupAssignment = SerializationUtils.toJson(caseFolder.getGroupIds());
					
					// Assign a group to the folder
					executionContext.nuixCase.getCustomMetadata().put("security_list_" + caseFolder.getId(), groupAssignment, "text", "api", null);
					
					// Assign the group to the case
					investigateUtils.addGroupToCase(groupId, executionContext.nuixCase.getGuid().replace("-", ""));
					
					addExecutionLog(iu.getFormattedString("ItemsSecurityOperation.Log.AssignedFolderToGroup", folderName, groupName, groupId));
					stageId++;
				}

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
		stopTriggered = true;
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0d;
		// An empty table leaves stageCount at 0, so the fraction is skipped instead of dividing by
		// zero.
		if (stageCount > 0) {
			percentageComplete = (double)stageId / stageCount;
		}
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999d);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001d);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		return result;
	}
}
