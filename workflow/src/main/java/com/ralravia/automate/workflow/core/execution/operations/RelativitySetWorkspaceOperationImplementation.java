/*
 * Resolves or creates the Relativity workspace and folder that later workflow steps target, then
 * publishes their artifact IDs as execution parameters. The work runs on a background thread
 * started by startTriggered. That thread evaluates the configured placeholder fields, initializes
 * the REST client for the selected API version and looks up the workspace. When cloneIfNotExists
 * is set and no match is found, it resolves a template, resource pool, database location, file
 * repository, cache location, status and optional SQL full-text language, then creates the
 * workspace. The folder path is then resolved inside that workspace, while stageName and
 * percentageComplete are written by the thread and read by the progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityRestException;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelativitySetWorkspaceOperationImplementation extends RelativitySetWorkspaceOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetWorkspaceOperation.class);

	/**
	 * Chosen from the {wfn_relativity_rest_version} parameter; with RSAPI, a REST error during
	 * workspace lookup is fatal even when cloning is allowed.
	 */
	private transient RelativityRestVersion relativityRestVersion;
	/**
	 * Artifact ID of the resolved folder, set near the end of the run and published as
	 * {relativity_folder_id}.
	 */
	private transient Long folderArtifactId;

	// Stage and percent complete stuff for RestAPI mode
	private transient String stageName;
	/**
	 * Keeps its default of zero until the folder lookup starts, when it is set to 0.5.
	 */
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		// All work happens off the caller's thread, so startTriggered returns at once; any
		// exception is caught at the end and recorded in exception and executionState instead of
		// propagating.
		startTriggerThread = new Thread(() -> {
			try {
				// Placeholders are resolved in place, overwriting the configured values, so every
				// later lookup and published parameter sees the evaluated strings; this must run
				// before anything else in the thread.
				workspaceIdentifier = executionContext.evalParameters(workspaceIdentifier, this);
				folderPath = executionContext.evalParameters(folderPath, this);
				clonedWorkspaceName = executionContext.evalParameters(clonedWorkspaceName, this);
				workspaceTemplate = executionContext.evalParameters(workspaceTemplate, this);
				resourcePool = executionContext.evalParameters(resourcePool, this);
				databaseLocation = executionContext.evalParameters(databaseLocation, this);
				defaultFileRepository = executionContext.evalParameters(defaultFileRepository, this);
				defaultCacheLocation = executionContext.evalParameters(defaultCacheLocation, this);
				workspaceStatus = executionContext.evalParameters(workspaceStatus, this);
				workspaceSqlFullTextLanguage = executionContext.evalParameters(workspaceSqlFullTextLanguage, this);

				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_relativity_folder_path}", folderPath)));

				// First get the selected Relativity API version
				relativityRestVersion = RelativityRestVersion
						.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.RestVersion",
						relativityRestVersion));
				// The stage is set before client initialization so progress output names that step
				// while it runs.
				stageName = iu.getFormattedString("UseRelativityWorkspaceOperation.Stage.InitializingRestClient",
						relativityRestVersion);
				// Initialize our REST client to communicate with Relativity
				initializeRelativityClient(relativityRestVersion, true);

				// Licensing is only checked when a workspace might be created; a failing check
				// throws and ends the run in ERROR.
				if (cloneIfNotExists) {
					assertRelativityInstanceLicensed();
				}

				// Lookup workspace
				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingWorkspace");
				// -1 means no workspace was found; it stays -1 when the lookup fails or matches
				// nothing, and the creation branch below tests for exactly that.
				long workspaceArtifactId = -1;

				try {
					List<EligibleObject> eligibleWorkspaces = relativityRestClient
							.queryEligibleWorkspaces(workspaceIdentifierType, workspaceIdentifier);
					// Picks the single result matching the identifier and its type; null means
					// nothing matched.
					EligibleObject eligibleWorkspace = RelativityUtils.getInstance().filterAllEligibleObject(
							workspaceIdentifier, workspaceIdentifierType, eligibleWorkspaces,
							RelativityFieldType.WORKSPACE);
					if (eligibleWorkspace != null) {
						addExecutionLog(
								iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ExistingWorkspace",
										eligibleWorkspace.getName(), String.valueOf(eligibleWorkspace.getArtifactId())));

						// For an existing workspace, the name and ID go to built-in parameters
						// with {relativity_workspace_created} set to false, while
						// {case_or_workspace_name} goes to custom parameters.
						executionContext.getExecutionBuiltInParameters().put(trackParameter(
								new StaticParameter("{relativity_workspace_name}", eligibleWorkspace.getName())));
						executionContext.getExecutionCustomParameters().put(trackParameter(
								new StaticParameter("{case_or_workspace_name}", eligibleWorkspace.getName())));
						executionContext.getExecutionBuiltInParameters()
								.put(trackParameter(new StaticParameter("{relativity_workspace_id}",
										String.valueOf(eligibleWorkspace.getArtifactId()))));
						executionContext.getExecutionBuiltInParameters()
								.put(trackParameter(new StaticParameter("{relativity_workspace_created}", String.valueOf(false))));
						workspaceArtifactId = eligibleWorkspace.getArtifactId();
					} else if (!cloneIfNotExists) {
						throw new IOException(iu.getFormattedString(
								"RelativitySetWorkspaceOperation.Exception.WorkspaceDoesNotExist",
								LocalizableEnumUtils.getLocalizedString(workspaceIdentifierType), workspaceIdentifier));
					}
				} catch (RelativityRestException re) {
					// RSAPI failures are always turned into an IOException carrying the RSAPI
					// warning, whatever cloneIfNotExists says.
					if (relativityRestVersion == RelativityRestVersion.RSAPI) {
						throw new IOException (iu.getString("Relativity.Warning.RSAPI"), re);
					}
					// With cloning allowed, REST and IO failures during lookup are swallowed, so
					// execution falls through to creation with workspaceArtifactId still -1.
					if (!cloneIfNotExists) {
						throw re;
					}
				} catch (IOException e) {
					// This also rethrows the WorkspaceDoesNotExist exception raised above, since
					// that one is only thrown when cloning is off.
					if (!cloneIfNotExists) {
						throw e;
					}
				}

				if (workspaceArtifactId == -1 && cloneIfNotExists) {
					long workspaceTemplateArtifactId = -1;
					long resourcePoolArtifactId = -1;
					long defaultDatabaseLocationArtifactId = -1;
					long defaultFileRepositoryArtifactId = -1;
					long defaultCacheLocationArtifactId = -1;
					long statusArtifactId = -1;

					// Create new workspace
					addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CreatingWorkspace",
							workspaceIdentifier));
					stageName = iu.getString("RelativitySetWorkspaceOperation.Stage.CreatingWorkspace");

					// Lookup desired workspace template or throw exception

					List<EligibleObject> eligibleWorkspaceTemplates = relativityRestClient
							.queryEligibleWorkspaceTemplates(workspaceTemplateIdentifierType, workspaceTemplate);

					EligibleObject eligibleWorkspaceTemplate = RelativityUtils.getInstance().filterAllEligibleObject(
							workspaceTemplate, workspaceTemplateIdentifierType, eligibleWorkspaceTemplates,
							RelativityFieldType.WORKSPACE_TEMPLATE);

					// The template is mandatory: unlike the resources below, there is no
					// first-found fallback.
					if (eligibleWorkspaceTemplate == null) {
						throw new IOException(iu.getFormattedString(
								"RelativitySetWorkspaceOperation.Exception.MissingWorkspaceTemplate", workspaceTemplate));
					} else {
						addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.WorkspaceTemplate",
								eligibleWorkspaceTemplate.getName()));
					}
					workspaceTemplateArtifactId = eligibleWorkspaceTemplate.getArtifactId();

					// Lookup desired resource pool or use first one found. Throw exception if none
					// exist
					List<EligibleObject> eligibleResourcePools = relativityRestClient.queryEligibleResourcePools();
					EligibleObject eligibleResourcePool = null;
					// With enableResourcePool, the configured pool must match; otherwise the first
					// pool returned is used, so a list [PoolA, PoolB] yields PoolA.
					if (enableResourcePool) {
						eligibleResourcePool = RelativityUtils.getInstance().filterEligibleObject(resourcePool,
								resourcePoolIdentifierType, eligibleResourcePools, RelativityFieldType.RESOURCE_POOL);

						if (eligibleResourcePool == null) {
							throw new IOException(iu.getFormattedString(
									"RelativitySetWorkspaceOperation.Exception.MissingDefinedResourcePool",
									resourcePool));
						}
					} else {
						if (eligibleResourcePools != null && eligibleResourcePools.size() > 0) {
							eligibleResourcePool = eligibleResourcePools.get(0);
						}
					}

					// Reached when the list is null or empty and no pool was configured.
					if (eligibleResourcePool == null) {
						throw new IOException(
								iu.getString("RelativitySetWorkspaceOperation.Exception.NoResourcePoolsExist"));
					} else {
						addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.ResourcePoolName",
								eligibleResourcePool.getName()));
					}
					// The pool's ID scopes the next three queries, so the pool must be resolved
					// before database locations, file repositories and cache locations.
					resourcePoolArtifactId = eligibleResourcePool.getArtifactId();

					// Lookup desired default database location or use first one. throw exception if
					// none exist
					List<EligibleObject> eligibleDatabaseLocations = relativityRestClient
							.queryEligibleSQLServers(resourcePoolArtifactId);
					EligibleObject eligibleDatabaseLocation = null;
					// A configured database location is honoured only when enableResourcePool is
					// also set; otherwise the first candidate from the chosen pool is taken.
					if (enableResourcePool && enableDatabaseLocation) {
						eligibleDatabaseLocation = RelativityUtils.getInstance().filterEligibleObject(databaseLocation,
								databaseLocationIdentifierType, eligibleDatabaseLocations,
								RelativityFieldType.SQL_SERVER);
						if (eligibleDatabaseLocation == null) {
							throw new IOException(iu.getFormattedString(
									"RelativitySetWorkspaceOperation.Exception.MissingDefinedDatabaseLocation",
									databaseLocation));
						}
					} else {
						if (eligibleDatabaseLocations != null && eligibleDatabaseLocations.size() > 0) {
							eligibleDatabaseLocation = eligibleDatabaseLocations.get(0);
						}
					}

					if (eligibleDatabaseLocation == null) {
						throw new IOException(iu
								.getString("RelativitySetWorkspaceOperation.Exception.NoDatabaseLocationsExist"));
					} else {
						addExecutionLog(iu
								.getFormattedString("RelativitySetWorkspaceOperation.Log.DatabaseLocationName",
										eligibleDatabaseLocation.getName()));
					}
					defaultDatabaseLocationArtifactId = eligibleDatabaseLocation.getArtifactId();

					// Lookup default file repository or use first one. Throw exception if none exist
					List<EligibleObject> eligibleFileRepositories = relativityRestClient
							.queryEligibleFileRepositories(resourcePoolArtifactId);
					EligibleObject eligibleFileRepository = null;
					// Same rule as the database location: the configured repository applies only
					// together with enableResourcePool.
					if (enableResourcePool && enableDefaultFileRepository) {
						eligibleFileRepository = RelativityUtils.getInstance().filterEligibleObject(
								defaultFileRepository, defaultFileRepositoryIdentifierType, eligibleFileRepositories,
								RelativityFieldType.FILE_REPOSITORY);

						if (eligibleFileRepository == null) {
							throw new IOException(iu.getFormattedString(
									"RelativitySetWorkspaceOperation.Exception.MissingDefinedFileRepository",
									defaultFileRepository));
						}
					} else {
						if (eligibleFileRepositories != null && eligibleFileRepositories.size() > 0) {
							eligibleFileRepository = eligibleFileRepositories.get(0);
						}
					}

					if (eligibleFileRepository == null) {
						throw new IOException(
								iu.getString("RelativitySetWorkspaceOperation.Exception.NoFileRepositoriesExist"));
					} else {
						addExecutionLog(iu.getFormattedString(
								"RelativitySetWorkspaceOperation.Log.FileRepositoryName", eligibleFileRepository.getName()));
					}
					defaultFileRepositoryArtifactId = eligibleFileRepository.getArtifactId();

					// Lookup desired default cache location or use first one. Throw exception if none exist
					List<EligibleObject> eligibleCacheLocations = relativityRestClient
							.queryEligibleCacheLocations(resourcePoolArtifactId);
					EligibleObject eligibleCacheLocation = null;
					// Same rule again: the configured cache location needs enableResourcePool as
					// well.
					if (enableResourcePool && enableDefaultCacheLocation) {
						eligibleCacheLocation = RelativityUtils.getInstance().filterEligibleObject(defaultCacheLocation,
								defaultCacheLocationIdentifierType, eligibleCacheLocations,
								RelativityFieldType.CACHE_LOCATION);

						if (eligibleCacheLocation == null) {
							throw new IOException(iu.getFormattedString(
									"RelativitySetWorkspaceOperation.Exception.MissingDefinedCacheLocation",
									defaultCacheLocation));
						}
					} else {
						if (eligibleCacheLocations != null && eligibleCacheLocations.size() > 0) {
							eligibleCacheLocation = eligibleCacheLocations.get(0);
						}
					}

					if (eligibleCacheLocation == null) {
						throw new IOException(
								iu.getString("RelativitySetWorkspaceOperation.Exception.NoCacheLocationsExist"));
					} else {
						addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CacheLocationName",
								eligibleCacheLocation.getName()));
					}

					defaultCacheLocationArtifactId = eligibleCacheLocation.getArtifactId();

					// Lookup desired workspace status or use first one. Throw exception if non
					// exist.
					List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesWorkspaces();
					EligibleObject eligibleStatus = null;
					// Unlike the pool-scoped resources, status selection depends only on
					// enableStatus.
					if (enableStatus) {
						eligibleStatus = RelativityUtils.getInstance().filterEligibleObject(workspaceStatus,
								workspaceStatusIdentifierType, eligibleStatuses, RelativityFieldType.STATUS);

						if (eligibleStatus == null) {
							throw new IOException(iu.getFormattedString(
									"RelativitySetWorkspaceOperation.Exception.MissingDefinedStatus", workspaceStatus));
						}
					} else {
						if (eligibleStatuses != null && eligibleStatuses.size() > 0) {
							eligibleStatus = eligibleStatuses.get(0);
						}
					}

					if (eligibleStatus == null) {
						throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoStatusesExist"));
					} else {
						addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.StatusName",
								eligibleStatus.getName()));
					}

					statusArtifactId = eligibleStatus.getArtifactId();

					// Used unless enableSqlFullTextLanguage is set, in which case a matching
					// language is required or the run fails.
					final long DEFAULT_SQL_FULL_TEXT_LANGUAGE_ARTIFACT_ID = 1033;
					long sqlFullTextLanguageArtifactId = DEFAULT_SQL_FULL_TEXT_LANGUAGE_ARTIFACT_ID;
					
					if(enableSqlFullTextLanguage){
						List<EligibleObject> eligibleSqlFullTextLanguagees = relativityRestClient
								.queryEligibleSqlLanguages();
						EligibleObject eligibleSqlFullTextLanguage = null;
						eligibleSqlFullTextLanguage = RelativityUtils.getInstance().filterEligibleObject(
								workspaceSqlFullTextLanguage, workspaceSqlFullTextLanguageIdentifierType, 
								eligibleSqlFullTextLanguagees, RelativityFieldType.STATUS);

						if (eligibleSqlFullTextLanguage != null) {
							addExecutionLog(iu
									.getFormattedString("RelativitySetWorkspaceOperation.Log.SqlFullTextLanguageName",
											eligibleSqlFullTextLanguage.getName()));
							sqlFullTextLanguageArtifactId = eligibleSqlFullTextLanguage.getArtifactId();
						} else {
							throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedSqlFullTextLanguage",
									workspaceSqlFullTextLanguage));
						}

						if (eligibleSqlFullTextLanguage == null) {
							throw new IOException(
									iu.getString("RelativitySetWorkspaceOperation.Exception.NoSqlFullTextLanguagesExist"));
						}
					}					

					// A non-numeric {relativity_matter_id} makes parseLong throw
					// NumberFormatException, which the outer catch turns into the ERROR state.
					Long relativityMatterArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_matter_id}", this));
					
					// Create workspace
					Map<String, Object> workspaceMap = relativityRestClient.createRelativityWorkspace(clonedWorkspaceName, relativityMatterArtifactId,
							workspaceTemplateArtifactId, resourcePoolArtifactId, defaultFileRepositoryArtifactId,
							defaultDatabaseLocationArtifactId, defaultCacheLocationArtifactId, statusArtifactId, sqlFullTextLanguageArtifactId);
					addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CreatedWorkspace",
							workspaceMap.get("name")));
					String workspaceNameTemplate = (String) workspaceMap.get("name");
					// String.valueOf lets the ID be parsed whether the map holds it as a number or
					// as a string.
					workspaceArtifactId = Long.parseLong(String.valueOf(workspaceMap.get("artifactId")));

					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceName",
							workspaceNameTemplate));
					addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceId",
							"" + workspaceArtifactId));

					// A newly created workspace's name is published as custom parameters.
					executionContext.getExecutionCustomParameters().put(trackParameter(
							new StaticParameter("{relativity_workspace_name}", workspaceNameTemplate)));
					executionContext.getExecutionCustomParameters().put(trackParameter(
							new StaticParameter("{case_or_workspace_name}", workspaceNameTemplate)));
				}

				// Published on both the found and created paths, so later steps can rely on the
				// custom {relativity_workspace_id}.
				executionContext.getExecutionCustomParameters().put(
						trackParameter(new StaticParameter("{relativity_workspace_id}", String.valueOf(workspaceArtifactId))));

				// Do folder stuff
				String[] folders = folderPath.split("\\\\");
				// This local list shadows the folderPath field; this.folderPath below still refers
				// to the evaluated string.
				List<String> folderPath = new ArrayList<>();
				for (String folder : folders) {
					if (folder.trim().length() > 0) {
						folderPath.add(folder.trim());
					}
				}

				percentageComplete = 0.5D;
				stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingFolder");

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderPath",
						this.folderPath));

				// createPathIfNotExists is passed through, and the returned ID is published for
				// later steps.
				folderArtifactId = relativityRestClient.getFolderArtifactIdId(workspaceArtifactId, folderPath,
						createPathIfNotExists);

				executionContext.getExecutionCustomParameters().put(
						trackParameter(new StaticParameter("{relativity_folder_id}", String.valueOf(folderArtifactId))));

				addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderId", "" + folderArtifactId));
				LOGGER.info("Folder artifact ID: " + folderArtifactId);

				// Only reached when every step above succeeded; any earlier throw skips it.
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// Naming the thread after the operation makes it identifiable in thread dumps and logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Joins each object's toString with ", " and returns an empty string for a null or empty list.
	 */
	private String getEligibleObjectsMessage(List<EligibleObject> eligibleObjects) {
		if (eligibleObjects == null) {
			return "";
		}

		List<String> eligibleNames = new ArrayList<>();
		for (EligibleObject o : eligibleObjects) {
			eligibleNames.add(o.toString());
		}

		return String.join(", ", eligibleNames);
	}
	
	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		// A NaN value leaves the percent part blank, and only the stage is shown.
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			// A normalized 0.5 prints as "50.00%", and with stage "Getting folder" the result is
			// "50.00% / Getting folder".
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// When the percent is NaN but a stage exists, the result begins with " / ".
		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}

		return result;
	}
}
