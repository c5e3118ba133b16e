/*
 * Resolves a Discover case on a background thread by name, name regex or numeric id and, when it
 * is missing and cloning is enabled, clones it from a source case into an optional organization.
 * It then optionally waits for the case to become active, assigns the current user to the case
 * and/or a case group, and for Windows repositories tests that the repository directory can be
 * listed and written. Results are published as execution parameters such as {discover_case_id} and
 * {discover_case_name}. The worker thread updates percentageComplete and stageName, which
 * getPrintablePercentageComplete reads for progress display.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.ralravia.automate.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverCaseDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverError;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverErrors;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestException;
import com.ralravia.automate.workflow.core.utils.discover.responses.Case;
import com.ralravia.automate.workflow.core.utils.discover.responses.Group;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

public class UseDiscoverCaseOperationImplementation extends UseDiscoverCaseOperation {
	
	/**
	 * The logger is keyed to the parent operation class, so log output appears under that class
	 * name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseDiscoverCaseOperation.class);

	/**
	 * Returns as soon as the worker thread starts; completion, stop or failure is reported only
	 * through trackFinished, trackStopped or the exception and executionState fields set inside
	 * the thread.
	 */
	@Override
	public void startTriggered() throws Exception {
		
		startTriggerThread = new Thread(() -> {
			try {
				// Cleared first so progress text shows only the percentage until the first stage
				// name is set.
				stageName = "";
				// Each identifier is evaluated in place, overwriting the field, so every later
				// step works with placeholders already replaced.
				caseIdentifier = executionContext.evalParameters(caseIdentifier, this);
				clonedCaseName = executionContext.evalParameters(clonedCaseName, this);
				clonedCaseDescription = executionContext.evalParameters(clonedCaseDescription, this);
				cloneSourceCaseIdentifier = executionContext.evalParameters(cloneSourceCaseIdentifier, this);
				clonedCaseOrgIdentifier = executionContext.evalParameters(clonedCaseOrgIdentifier, this);
				caseUserGroupIdentifier = executionContext.evalParameters(caseUserGroupIdentifier, this);
				
				// The REST client must be initialized before any discoverRestClient call below.
				initializeDiscoverClient();
				
				// Progress milestones are 0.3 for lookup, 0.4 to 0.8 while waiting for activation
				// and 0.8 for the repository test.
				percentageComplete = 0.3;
				stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingCase");
				Case discoverCase = null;
				try {
					switch (caseIdentifierType) {
						case NAME:
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName",caseIdentifier));
							discoverCase = discoverRestClient.getCase(caseIdentifier);
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId",discoverCase.getId()));
							// Each parameter is registered through trackParameter before being
							// stored, so later operations can read the resolved case id and name.
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId()))));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_name}", discoverCase.getName())));
							break;
						
						case NAME_REGEX:
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNameRegex",caseIdentifier));
							discoverCase = discoverRestClient.getCase(Pattern.compile(caseIdentifier));
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName",discoverCase.getName()));
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId",discoverCase.getId()));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId()))));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_name}", discoverCase.getName())));
							break;
						
						case ID:
							// A non-numeric identifier throws NumberFormatException, which reaches
							// the outer Throwable handler and puts the operation into ERROR.
							int caseId = Integer.parseInt(caseIdentifier);
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId",caseId));
							discoverCase = discoverRestClient.getCase(caseId);
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName",discoverCase.getName()));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId()))));
							executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_name}", discoverCase.getName())));
							break;
						
						default:
							// Reached only for an identifier type with no branch above.
							throw new NotImplementedException("Case identifier type "+caseIdentifierType+" not supported");
					}
				} catch (DiscoverCaseDoesNotExistException e) {
					// The case was not found: clone it if enabled, otherwise report an error
					if (cloneCaseIfNotExists) {
						// Only a DiscoverCaseDoesNotExistException leads here; other REST failures
						// propagate to the outer handler.
						addExecutionLog(iu.getString("UseDiscoverCaseOperation.Log.CouldNotFindCaseCloning"));
						stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingSourceCase");
						
						Case discoverSourceCase = null;
						switch (cloneSourceCaseIdentifierType) {
							case NAME:
								try {
									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName",cloneSourceCaseIdentifier));
									discoverSourceCase = discoverRestClient.getCase(cloneSourceCaseIdentifier);
									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId",discoverSourceCase.getId()));
								} catch (DiscoverCaseDoesNotExistException ex) {
									// A missing source case is turned into a DiscoverRestException
									// whose message names the identifier, so it fails the
									// operation instead of re-entering the not-found path.
									throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
										"DiscoverRestClient.Error.CannotFindCaseWithName",cloneSourceCaseIdentifier))));
								}
								break;
							case ID:
								try {
									int sourceCaseId = Integer.parseInt(cloneSourceCaseIdentifier);
									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId",sourceCaseId));
									discoverSourceCase = discoverRestClient.getCase(sourceCaseId);
									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName",discoverSourceCase.getName()));
								} catch (DiscoverCaseDoesNotExistException ex) {
									throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
										"DiscoverRestClient.Error.CannotFindCaseWithId",cloneSourceCaseIdentifier))));
								}
								break;
						}
						
						Integer organizationId = null;
						// Look up the organization only if an identifier is provided
						if (clonedCaseOrgIdentifier.trim().length() > 0) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingOrganization");
							switch (clonedCaseOrgIdentifierType) {
								case NAME:
									try {
										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName",clonedCaseOrgIdentifier));
										organizationId = discoverRestClient.getOrgId(clonedCaseOrgIdentifier);
										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId",organizationId));
									} catch (DiscoverCaseDoesNotExistException ex) {
										throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
											"DiscoverRestClient.Error.CannotFindOrganizationWithName",clonedCaseOrgIdentifier))));
									}
									break;
								case ID:
									try {
										// In the id branch the name is fetched only to log it, and
										// a not-found response from that call is reported as a
										// missing organization id.
										organizationId = Integer.parseInt(clonedCaseOrgIdentifier);
										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId",organizationId));
										String organizationName = discoverRestClient.getOrgName(organizationId);
										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName",organizationName));
									} catch (DiscoverCaseDoesNotExistException ex) {
										throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
											"DiscoverRestClient.Error.CannotFindOrganizationWithId",clonedCaseOrgIdentifier))));
									}
									break;
							}
						}
						
						// For NAME and ID the identifier text itself becomes the clone name, so an
						// id of "42" gives a case named "42"; a regex such as "Case.*" is not a
						// usable name, so NAME_REGEX uses clonedCaseName instead.
						String caseName = caseIdentifier;
						if (caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)){
							caseName = clonedCaseName;
						}
						
						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.RequestedCloneCaseName",caseName));
						// The clone replaces discoverCase, so every later step works on the new
						// case.
						discoverCase = discoverRestClient.caseClone(
							caseName,
							clonedCaseDescription,
							organizationId,
							discoverSourceCase.getId(),
							clonedCaseScheduleMetrics,
							clonedCaseClearData
						);
						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId",discoverCase.getId()));
						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName",discoverCase.getName()));
						executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId()))));
						executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{discover_case_name}", discoverCase.getName())));
					} else {
						// Without cloning, the not-found case is reported with a message that
						// matches the identifier type used for the lookup.
						switch (caseIdentifierType) {
							case NAME:
								throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
									"DiscoverRestClient.Error.CannotFindCaseWithName",caseIdentifier))));
							case NAME_REGEX:
								throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
									"DiscoverRestClient.Error.CannotFindCaseWithNameRegex",caseIdentifier))));
							case ID:
								throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString(
									"DiscoverRestClient.Error.CannotFindCaseWithId",caseIdentifier))));
						}
					}
				}
				
				percentageComplete = 0.4;
				boolean caseIsActive = false;
				try {
					// A failing activity check is logged and treated as inactive rather than
					// failing the operation.
					caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
				} catch (DiscoverRestException ex) {
					caseIsActive = false;
					LOGGER.warn("Discover API error", ex);
				}
				// The label lets the loop below leave the whole if block once the case is active,
				// skipping the timeout exception after the loop.
				waitForActive:
				if (waitForCaseToBeActive && !caseIsActive) {
					// The timeout is in minutes; 10 gives 10 * 60 * 1000 = 600000 ms.
					long duration = waitForCaseToBeActiveTimeout * 60 * 1000;
					long startTime = System.currentTimeMillis();
					long timeoutTime = startTime + duration;
					
					// Count is number of minutes left
					long minutesRemaining = Math.max(0, (timeoutTime-System.currentTimeMillis()))/1000/60;
					stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive",minutesRemaining);
					addExecutionLog(iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitForCaseToBeActive",waitForCaseToBeActiveTimeout));
					// Loop until case is active or a timeout has been reached or a stop is requested
					do {
						if (caseIsActive) {
							break waitForActive;
						}else if (stopRequested){
							// A stop ends the thread without calling trackFinished.
							trackStopped();
							return;
						}else {
							Thread.sleep(5000);
							minutesRemaining = Math.max(0, (timeoutTime-System.currentTimeMillis()))/1000/60;
							stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive",minutesRemaining);
							// Fraction of the wait already elapsed; 5 of 10 minutes gives 0.5, so
							// progress is 0.4 + 0.5 * 0.4 = 0.6.
							double waitPercentageComplete = Math.max(0, (double)(System.currentTimeMillis()-startTime)/duration);
							percentageComplete = 0.4+(waitPercentageComplete*0.4);
							try {
								caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
								LOGGER.info("Case active: "+caseIsActive);
							} catch (DiscoverRestException ex) {
								caseIsActive = false;
								LOGGER.warn("Discover API error", ex);
							}
						}
					}while(System.currentTimeMillis() < timeoutTime);
					
					// Reached only when the deadline passes without an active result at the top of
					// a pass.
					throw new IOException(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNotActive",caseIdentifier));
				}
				
				// User assignment runs only when waiting for activation was enabled; getMeId sits
				// outside the try blocks, so its failure fails the operation.
				if (waitForCaseToBeActive && (assignUserToCase || assignUserToGroup)) {
					int currentUserId = discoverRestClient.getMeId();
					
					// Case assignment and group assignment have separate try blocks, so a failure
					// in one becomes a warning and does not prevent the other.
					try {
						if (assignUserToCase) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserToCaseCategory",
								currentUserId,assignUserToCaseCategory.toConnectApiString()));
							discoverRestClient.userCaseAssign(currentUserId, discoverCase.getId(), assignUserToCaseCategory);
						}
					} catch (Exception e) {
						LOGGER.error("Cannot assign user case",e);
						addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning",
							ExceptionUtils.getExceptionPrintableMessage(e)));
					}
					
					try {
						if (assignUserToGroup) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");
							int groupId;
							// A group name is resolved to its id within this case; any other
							// identifier type is parsed as a numeric group id.
							if (caseUserGroupIdentifierType.equals(DiscoverIdentifierType.NAME)) {
								Group group = discoverRestClient.getCaseGroup(discoverCase.getId(),caseUserGroupIdentifier);
								groupId = group.getId();
								addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroup",
									currentUserId,caseUserGroupIdentifier));
							}else {
								groupId = Integer.parseInt(caseUserGroupIdentifier);
								addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroupId",
									currentUserId,groupId));
							}
							discoverRestClient.userGroupAssign(currentUserId, discoverCase.getId(), groupId);
						}
					} catch (Exception e) {
						LOGGER.error("Cannot assign user group",e);
						addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning",
							ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				}
				
				// Store information about file repository type
				executionContext.getExecutionBuiltInParameters().put(trackParameter(
					new StaticParameter("{wfn_discover_file_repository_type}", discoverFileRepositoryType.name())));
				
				// Do tests based on repository type
				if (discoverFileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
					// The repository checks below run only for the WINDOWS repository type.
					percentageComplete = 0.8;
					stageName = iu.getString("UseDiscoverCaseOperation.Stage.TestingRepositoryAccess");
					// The repository path is evaluated only here, as it is used only for this
					// repository type.
					windowsFileRepository = executionContext.evalParameters(windowsFileRepository, this);
					Path repositoryPath = Paths.get(windowsFileRepository);
					// Provide actual directory case access as built in variable as well so that next operations have available
					executionContext.getExecutionBuiltInParameters().put(trackParameter(
						new StaticParameter("{wfn_discover_windows_file_repository}", repositoryPath.toFile().getAbsolutePath())));
					
					// Try to create repository directory if needed
					if (!Files.exists(repositoryPath)) {
						// createDirectory makes only the last path element, so a missing parent
						// directory raises an IOException.
						Files.createDirectory(repositoryPath);
					}
					
					// Try just to perform a list command, if this errors then Automate may not have needed access to perform uploads to this
					// directory on the Discover server
					Files.list(repositoryPath);
					
					// Attempt to create a directory and then delete it as a test of needed access
					// Delete any leftover test folder first
					Path uploadTestFolder = repositoryPath.resolve("AutomateUploadTest");
					// A leftover test folder is removed first because createDirectory fails if the
					// folder already exists.
					FileUtils.deleteRecursively(uploadTestFolder);
					Files.createDirectory(uploadTestFolder);
					if (!Files.exists(uploadTestFolder)) {throw new IOException("Cannot create folder "+uploadTestFolder.toFile().getAbsolutePath());}
					// Deleting the test folder confirms delete access as well as create access.
					Files.delete(uploadTestFolder);
				}

				// Reached only after every step above succeeded.
				trackFinished();

			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception",e);
				// Catching Throwable keeps failures on the worker thread from being lost; the
				// exception is stored for the caller and the state set to ERROR.
				exception = e;
				executionState = ExecutionState.ERROR;
			}	
		});
		// Naming the thread after the operation makes it identifiable in thread dumps and logs.
		startTriggerThread.setName("Automate - Operation "+getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Returns the raw fraction; normalization happens in getNormalizedPercentageComplete.
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Builds a string such as "40.00% / stage name" from a normalized 0.4; a NaN fraction
		// leaves only the stage part, and with no stage either the result is empty.
		String result = "";

		// The -1 is overwritten at once by the normalized value.
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100.0);
		}
		// The stage is appended only when set, so an empty stageName adds no trailing separator.
		if(stageName != null && stageName.length() > 0) {
			result += " / "+stageName;
		}

		return result;
	}
}
