package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this operation to load dynamic objects in to Relativity.
 */
public class RelativityLoadDynamicObjectsOperationImplementation extends RelativityLoadDynamicObjectsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadDynamicObjectsOperationImplementation.class);
	private transient String stageName;
	private transient double percentageComplete;
	private RelativityUtils utils;

	@Override
	protected void startTriggered() throws Exception {
		// Work runs on a separate thread; failures are stored in exception and executionState
		// instead of being thrown to the caller.
		startTriggerThread = new Thread(() -> {
			try {
				initializeRelativityClient(false);
				assertRelativityInstanceLicensed();

				utils = RelativityUtils.getInstance();

				// Some parameters tokens may exist in some fields, so replace those tokens
				// with parameter values if possible
				objectTypeIdentifier = executionContext.evalParameters(objectTypeIdentifier, this);
				objectsFile = executionContext.evalParameters(objectsFile, this);
				// Throws NumberFormatException if the workspace parameter does not evaluate to a
				// number when loading into a workspace; the admin workspace skips parsing.
				Long relativityWorkspaceArtifactId = loadObjectsInWorkspace ? Long
						.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this)) : -1L;

				if (!loadObjectsInWorkspace) {
					// -1 is passed to the REST client to target the admin workspace.
					relativityWorkspaceArtifactId = -1L;
				}

				// If the token evaluates to itself, it is unresolved, so it is defined here so
				// later name substitutions show Admin Workspace.
				if (executionContext.evalParameters("{case_or_workspace_name}", this)
						.equals("{case_or_workspace_name}"))
					executionContext.getExecutionCustomParameters()
							.put(trackParameter(new StaticParameter("{case_or_workspace_name}", "Admin Workspace")));

				// Stays 0 only until it is overwritten below; every path that reaches later calls
				// has assigned a real ID.
				Long objectTypeArtifactId = 0L;
				// Get eligible object type
				List<EligibleObject> eligibleObjectTypes = relativityRestClient.queryObjectTypes(objectTypeIdentifier,
						objectTypeIdentifierType, relativityWorkspaceArtifactId);

				// Filter out eligible object type
				EligibleObject eligibleObjectType = RelativityUtils.getInstance().filterAllEligibleObject(
						objectTypeIdentifier, objectTypeIdentifierType, eligibleObjectTypes,
						RelativityFieldType.OBJECT_TYPE);

				// Check if eligible object type is found
				if (eligibleObjectType == null) {
					throw new Exception(iu.getFormattedString(
							"RelativityLoadCustomObjectsOperation.Exception.ObjectTypeMissing",
							String.valueOf(objectTypeIdentifier)));
				} else {
					addExecutionLog(iu.getFormattedString(
							"RelativityLoadCustomObjectsOperation.Info.ObjectTypeIdentifier",
							String.valueOf(objectTypeIdentifier)));
					// The eligible object's artifact ID is resolved to the object type artifact ID
					// that the field and create calls need.
					objectTypeArtifactId = relativityRestClient.queryObjectTypeArtifactIdFromArtifactId(
							relativityWorkspaceArtifactId, eligibleObjectType.getArtifactId());
				}

				// Status will start here after getting object type artifact ID
				stageName = iu.getString("RelativityLoadCustomObjectsOperation.Stage.ParsingCsv");
				// Progress values are fixed stage markers (0.25, 0.5, 0.75, 0.99), not a measure
				// of rows processed.
				percentageComplete = 0.25;

				// Gather objects from TSV file or onscreen
				List<Object[]> objectList = new ArrayList<>();

				if (useObjectsFile) {
					File file = new File(objectsFile);
					objectList = FileUtils.loadVariableColumnTsv(file);
					addExecutionLog(iu.getFormattedString("RelativityLoadCustomObjectsOperation.Info.CsvPath",
							objectsFile));
				} else {
					// Parameter tokens in the inline script are evaluated before parsing.
					objectList = FileUtils.loadVariableColumnTsv(executionContext.evalParameters(objects, this));
				}

				// First row (headers) are removed from list of values
				Object[] headerObjects = objectList.remove(0);
				String[] headers = new String[headerObjects.length];

				// Convert headers to strings and check if Name header present
				boolean hasNameHeader = false;
				for (int i = 0; i < headerObjects.length; i++) {
					// A null header cell would throw here.
					headers[i] = headerObjects[i].toString();
					// Name must be present but may appear in any column and with any casing.
					if (headers[i].equalsIgnoreCase("name"))
						hasNameHeader = true;
				}

				// Assert if "Name" header exists. Case-insensitive check
				if (!hasNameHeader)
					throw new Exception(
							iu.getFormattedString("RelativityLoadCustomObjectsOperation.Exception.MissingNameHeader",
									"'Name'"));

				// Status move on to the next stage
				stageName = iu.getString("RelativityLoadCustomObjectsOperation.Stage.GettingObjectFields");
				percentageComplete = 0.5;

				// Get available field values for type mapping
				Map<String, RelativityFieldValueType> typeMap = relativityRestClient
						.getFieldValueTypeIdentifiers(objectTypeArtifactId, relativityWorkspaceArtifactId);

				// Get internal field names mapping to human-readable field names
				Map<String, RelativityFieldObject> fieldMap = relativityRestClient
						.getFieldIdentifiers(objectTypeArtifactId, relativityWorkspaceArtifactId);

				// Possible values per header, for fields referencing choices, objects or users
				Map<String, Object> possibleValues = new HashMap<>();

				// Iterate for each header to identify the values that its field can take
				for (String header : headers) {
					// Headers must match field names exactly as typeMap keys them; an unknown
					// header fails the whole load before anything is created.
					RelativityFieldValueType type = typeMap.get(header);

					// If type is null, it will be treated as invalid field type.
					if (type == null) {
						throw new Exception(iu.getFormattedString(
								"RelativityLoadCustomObjectsOperation.Exception.InvalidFieldType", header));
					} else {
						// Assert if field value type is file
						if (type == RelativityFieldValueType.FILE)
							throw new Exception(iu.getFormattedString(
									"RelativityLoadCustomObjectsOperation.Exception.CannotUseFiles",
									"'file'", header));
						// Fields are compared to all possible values and values are mapped from the
						// header name.
						switch (type) {
						case SINGLE_CHOICE:
						case MULTIPLE_CHOICE:
							// Choice and object lookups are keyed by header, giving one map per
							// field that handleFieldTypeValue resolves cell text against.
							Map<String, EligibleObject> identifierPossibleChoices = relativityRestClient
									.queryChoiceValues(relativityWorkspaceArtifactId, header);
							possibleValues.put(header, identifierPossibleChoices);
							break;
						case SINGLE_OBJECT:
						case MULTIPLE_OBJECT:
							Long subObjectArtifactTypeId = relativityRestClient.retrieveFieldArtifactTypeId(
									relativityWorkspaceArtifactId, fieldMap.get(header).getArtifactID());

							Map<String, EligibleObject> identifierPossibleObjects = relativityRestClient
									.queryObjectValues(relativityWorkspaceArtifactId, subObjectArtifactTypeId);
							possibleValues.put(header, identifierPossibleObjects);
							break;
						case USER:
							Map<String, RelativityBasicUser> identifierPossibleUsers = new HashMap<>();

							List<RelativityBasicUser> users = relativityRestClient.queryUsers();

							for (RelativityBasicUser user : users) {
								// Keyed by full name, so users sharing a full name overwrite each
								// other and the last one returned wins.
								identifierPossibleUsers.put(user.getFullName(), user);
							}

							possibleValues.put(header, identifierPossibleUsers);
							break;
						default:
							// Other field types need no possible values.
							break;
						}
					}

				}

				// Create objects in Relativity. Status goes to next stage
				stageName = iu.getString("RelativityLoadCustomObjectsOperation.Stage.CreatingObjects");
				percentageComplete = 0.75;

				List<Object[]> values = new ArrayList<>();

				// Evaluate each value according to its field type and possible values
				for (Object[] line : objectList) {
					Object[] evaluatedLine = new Object[line.length];
					for (int i = 0; i < line.length; i++) {
						Object objectValue = line[i];
						// Cells are matched to headers by position; a row longer than the header
						// row throws ArrayIndexOutOfBoundsException.
						RelativityFieldValueType type = typeMap.get(headers[i]);
						// Null for field types with no lookup map; handleFieldTypeValue receives
						// null in that case.
						Map<String, Object> possibleFieldValues = (Map<String, Object>) possibleValues.get(headers[i]);
						// Every row is converted before any upload, so a bad cell stops the load
						// with nothing created.
						Object evaluatedValue = utils.handleFieldTypeValue(objectValue, type, possibleFieldValues);

						evaluatedLine[i] = evaluatedValue;
					}
					values.add(evaluatedLine);
				}

				// Values are uploaded. Headers are maintained and each field in file is mapped
				// to internal values
				relativityRestClient.massCreateDynamicObjects(objectTypeArtifactId, relativityWorkspaceArtifactId,
						headers, values);

				// Mark as nearly complete
				percentageComplete = 0.99;

				// Completion is signalled only after the mass create returns; any earlier throw
				// goes to the catch instead.
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// Thread name includes the operation name so log lines can be traced to this operation.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return this.percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// NaN from normalization leaves the percentage off the output, so only the stage name is
		// shown.
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			// Example: 0.75 normalized gives "75.00%", then " / " and the stage name.
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}
		return result;
	}
}
