/*
 * Helpers for the Relativity workflow steps, shared through one lazily created instance. The
 * methods cover several jobs: parsing a field mapping file, recognising finished script and ARM
 * job states, and sorting Relativity parameter types. They also pick eligible objects by name,
 * artifact ID or regex, and convert raw field values. The permission methods merge a "copy"
 * workspace group's settings into a "src" one by matching entries on name and changing the src
 * objects in place. The resolveMissing methods report the copy names that such a merge has no src
 * entry for.
 */
package com.ralravia.automate.workflow.core.utils.relativity;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.RelativityCondition;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldValueType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityObjectPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityObjectSubPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityPermission;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobState;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.utils.relativity.mapping.Field;
import com.ralravia.automate.workflow.core.utils.relativity.mapping.Mapping;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelativityUtils
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityUtils.class);
	/**
	 * Message bundle used to build the localized text of the IOExceptions thrown by the
	 * eligible-object filters.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Status strings that count as finished for hasScriptCompleted; the constructor fills it and
	 * nothing else writes to it.
	 */
	private Set<String> completedScriptStates = new HashSet<String>();
	private Set<ParameterType> relativityParameterTypes;
	/**
	 * The same types as relativityParameterTypes except RELATIVITY_CLIENT, which is a Relativity
	 * parameter but not a filterable one.
	 */
	private Set<ParameterType> relativityFilterableParameterTypes;
	private static RelativityUtils instance;
	
	/**
	 * The instance is created on the first call and reused afterwards. The constructor is public,
	 * so code that calls it directly gets a separate instance.
	 */
	public static RelativityUtils getInstance()
	{
		if(instance == null)
		{
			instance = new RelativityUtils();
		}
		return instance;
	}
	
	/***********************************************************
	 * Parses a field mapping file into a map keyed by the workspace column of each field.
	 * @param mappingPath the path of the mapping file
	 * @return the fields of the mapping, keyed by workspace column
	 * @throws IOException if the file cannot be read
	 */
	public Map<String, Field> parseFieldMappingFile(Path mappingPath) throws IOException
	{
		LOGGER.info("Parsing mapping " + mappingPath.toString());
		// The file's encoding is detected before the text is read as JSON into a Mapping, whose
		// field list supplies the entries.
		String fileContent = FileUtils.readFileWithAutodetectEncoding(mappingPath.toFile());
		Mapping mapping = SerializationUtils.fromJson(fileContent, Mapping.class);
		Map<String, Field> fields = new HashMap<String, Field>();
		// Fields that share a workspace column overwrite each other, so the last one in the file's
		// list is kept.
		for (Field field: mapping.getFieldList())
		{
			fields.put(field.getWorkspaceColumn(), field);
		}
		return fields;
	}
	
	/**
	 * The sets are built once here and the lookup methods only read them.
	 */
	public RelativityUtils() {
		completedScriptStates.add("Completed");
		completedScriptStates.add("CompletedWithErrors");
		completedScriptStates.add("FailedToComplete");
		completedScriptStates.add("AgentHasNotCheckedIn");
		
		relativityParameterTypes = new HashSet<ParameterType>();
		relativityParameterTypes.add(ParameterType.RELATIVITY_CLIENT);
		relativityParameterTypes.add(ParameterType.RELATIVITY_MATTER);
		relativityParameterTypes.add(ParameterType.RELATIVITY_WORKSPACE);
		relativityParameterTypes.add(ParameterType.RELATIVITY_DT_SEARCH);
		relativityParameterTypes.add(ParameterType.RELATIVITY_WORKSPACE_FIELD);
		relativityParameterTypes.add(ParameterType.RELATIVITY_VIEW);
		relativityParameterTypes.add(ParameterType.RELATIVITY_FOLDER);
		relativityParameterTypes.add(ParameterType.RELATIVITY_SAVED_SEARCH);
		
		relativityFilterableParameterTypes = new HashSet<ParameterType>();
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_MATTER);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_WORKSPACE);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_DT_SEARCH);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_WORKSPACE_FIELD);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_VIEW);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_FOLDER);
		relativityFilterableParameterTypes.add(ParameterType.RELATIVITY_SAVED_SEARCH);
	}
	
	/***********************************************************
	 * Checks if a Relativity script has completed
	 * @param status the status message from Relativity
	 * @return true if a complete state
	 */
	public boolean hasScriptCompleted(String status)
	{
		// The match is exact and case-sensitive, so "completed" or "Running" give false. A null
		// status is simply not found.
		return completedScriptStates.contains(status);
	}
	
	/***********************************************************
	 * Checks if a parameter is a Relativity parameter
	 * @param type the parameter type
	 * @return true if is a Relativity parameter
	 */
	public boolean isRelativityParameter(ParameterType type)
	{
		return relativityParameterTypes.contains(type);
	}
	
	/***********************************************************
	 * Checks if a Relativity parameter is filterable
	 * @param type the parameter type
	 * @return true if is a filterable Relativity parameter
	 */
	public boolean isRelativityParameterFilterable(ParameterType type)
	{
		return relativityFilterableParameterTypes.contains(type);
	}
	
	public static String getRelativityClientPath(String clientVersion)
	{
		// The client version becomes one path segment between the fixed folders, giving the
		// RelativityClient.exe of that version under the program files directory.
		return SystemUtils.getProgramFilesDir("Nuix","Automate","bin","RelativityClient","Versions",clientVersion,"bin","RelativityClient.exe");
	}
	
	/**
	 * Filters the objects in Relativity of a given type to a list of allowed values.
	 * 
	 * A blank filter value is treated as no filter. Errors are logged and result in an empty list.
	 * @param client The client to use to retrieve the allowed values
	 * @param condition The condition passed to the client for filtering
	 * @param type The specific type of object
	 * @param filterParameterValue An optional parameter to use to compare with any of the results
	 * @return A list of allowed values based on the input type
	 */
	public List<AllowedValueItem> filterRelativityObjects(RelativityClient client, RelativityCondition condition,
			ParameterType type, String filterParameterValue)
	{
		List<AllowedValueItem> allowedValues = new ArrayList<AllowedValueItem>();
		
		// A blank or whitespace-only filter such as "  " becomes null, so the client sees "no
		// filter" rather than an empty comparison value.
		if(filterParameterValue != null)
		{
			if(filterParameterValue.trim().equals(""))
			{
				filterParameterValue = null;
			}
		}
		
		// Any exception from the client is logged and swallowed, and the empty list created above
		// is returned instead.
		try {
			allowedValues = client.filterRelativityObjects(condition, type, filterParameterValue);
		} catch(Exception exc) {
			LOGGER.error("Unable to filter relativity allowed values",exc);
		}
		return allowedValues;
	}
	
	/**
	 * Returns every eligible object that matches the identifier, in list order, rather than a
	 * single one. An empty match list is a normal result.
	 */
	public List<EligibleObject> filterEligibleObjectsList(String identifier, RelativityIdentifierType identifierType, List<EligibleObject> eligibleObjects, RelativityFieldType type) throws IOException
	{
		List<EligibleObject> matches = new ArrayList<EligibleObject>();
		switch (identifierType)
		{
		// NAME_LIKE is handled here exactly like NAME: a case-sensitive, whole-string equality on
		// the object name.
		case NAME:
		case NAME_LIKE:
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				if(eligibleObject.getName().equals(identifier))
				{
					matches.add(eligibleObject);
				}
			}
			return matches;
		case ARTIFACT_ID:
		case ID:
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				// The identifier is parsed inside the loop, so a non-numeric identifier raises the
				// localized IOException only when the list has at least one object. With an empty
				// list it just yields an empty result.
				Long artifactId = 0L;
				try
				{
					artifactId = Long.parseLong(identifier);
				}
				catch(NumberFormatException e)
				{
					throw new IOException(iu.getFormattedString("Relativity.Exception.IncorrectArtifactId", type.toString()));
					
				}
				if(artifactId == eligibleObject.getArtifactId())
				{
					matches.add(eligibleObject);
				}
			}
			return matches;
		// String.matches needs the whole name to fit the pattern, so "Doc.*" matches "Documents"
		// but "Doc" alone does not. A malformed pattern throws PatternSyntaxException.
		case NAME_REGEX:
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				if(eligibleObject.getName().matches(identifier))
				{
					matches.add(eligibleObject);
				}
			}
			return matches;
		}
		// Identifier types without a case above end here with null instead of a list.
		return null;
	}
	
	/**
	 * Resolves the identifier to one object or null. Name and regex lookups throw if more than one
	 * object matches, while artifact ID lookups take the first hit.
	 */
	public EligibleObject filterEligibleObject(String identifier, RelativityIdentifierType identifierType, List<EligibleObject> eligibleObjects, RelativityFieldType type) throws IOException
	{
		List<EligibleObject> matches = new ArrayList<EligibleObject>();
		switch (identifierType)
		{
		// Like-matching is refused outright for single-object lookups, whatever the list holds.
		case NAME_LIKE:
			throw new IOException(iu.getFormattedString("Relativity.Exception.FieldDoesNotSupportLikeMatch",type.toString()));
		case NAME:
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				if(eligibleObject.getName().equals(identifier))
				{
					matches.add(eligibleObject);
				}
			}
			// For example, two objects both named "Review" give an IOException carrying the count
			// 2, the type and "Review". Zero matches give null.
			if(matches.size() > 1)
			{
				throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleNamesMatches", matches.size(), type.toString(), identifier));
			}
			else
			{
				return (matches.size() == 1) ? matches.get(0) : null;
			}
		case ARTIFACT_ID:
		case ID:
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				Long artifactId = 0L;
				try
				{
					// A non-numeric identifier fails with the localized IOException on the first
					// object checked. With an empty list the method returns null without parsing.
					artifactId = Long.parseLong(identifier);
				}
				catch(NumberFormatException e)
				{
					throw new IOException(iu.getFormattedString("Relativity.Exception.IncorrectArtifactId",type.toString()));
					
				}
				// Returns at the first object with the parsed ID and does not look for further
				// objects with the same ID.
				if(artifactId == eligibleObject.getArtifactId())
				{
					return eligibleObject;
				}
			}
			return null;
		case NAME_REGEX:
			// Every name is tested against the pattern before the count is checked, so ambiguity
			// is caught even when the first match comes early.
			for (EligibleObject eligibleObject:eligibleObjects)
			{
				if(eligibleObject.getName().matches(identifier))
				{
					matches.add(eligibleObject);
				}
			}
			
			if(matches.size() > 1)
			{
				throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleRegexMatches", matches.size(), type.toString(), identifier));
			}
			else
			{
				return (matches.size() == 1) ? matches.get(0) : null;
			}
			
		}
		return null;
	}
	
	/**
	 * The list is not filtered here and the identifier is used only in messages. The list is taken
	 * as the matches already found, and only its size decides the outcome: more than one throws,
	 * one is returned, none gives null.
	 */
	public EligibleObject filterAllEligibleObject(String identifier, RelativityIdentifierType identifierType, List<EligibleObject> eligibleObjects, RelativityFieldType type) throws IOException
	{
		switch (identifierType)
		{
		case NAME_LIKE:
			if(eligibleObjects.size() > 1)
			{
				// Unlike the other lookups, these messages use the localized name of the field
				// type rather than its toString.
				throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleLikeMatches", eligibleObjects.size(), LocalizableEnumUtils.getLocalizedString(type), identifier));
			}
			else
			{
				return (eligibleObjects.size() == 1) ? eligibleObjects.get(0) : null;
			}
		case NAME:
			if(eligibleObjects.size() > 1)
			{
				throw new IOException(iu.getFormattedString("Relativity.Exception.MultipleNamesMatches", eligibleObjects.size(), LocalizableEnumUtils.getLocalizedString(type), identifier));
			}
			else
			{
				return (eligibleObjects.size() == 1) ? eligibleObjects.get(0) : null;
			}
		case ARTIFACT_ID:
			if(eligibleObjects.size() > 1)
			{
				throw new IOException("Unexpected " + eligibleObjects.size() + " objects returned with the same Artifact ID");
			}
			else
			{
				return (eligibleObjects.size() == 1) ? eligibleObjects.get(0) : null;
			}
		// Regex identifiers are refused for this lookup, even when the list holds a single object.
		case NAME_REGEX:
			throw new IOException(iu.getFormattedString("Relativity.Exception.FieldDoesNotSupportRegexMatch", type.toString()));
		}
		// Identifier types without a case here, ID among them, give null regardless of the list.
		return null;
	}
	
	/**
	 * Merges the copy settings into the source entries at one level of the tree, then recurses
	 * into their children. Results are appended to the accumulator the caller passes in, and the
	 * same list is returned.
	 */
	public List<RelativityPermission> recursiveResolveRelativityChildrenPermissions(List<RelativityPermission> srcPermissions, List<RelativityPermission> copyPermissions, List<RelativityPermission> childrenPermissions)
	{
		// If copy has two entries with one name, the later one wins.
		Map<String, RelativityPermission> copyMap = new HashMap<String, RelativityPermission>();
		for(RelativityPermission permission : copyPermissions)
		{
			copyMap.put(permission.getName(), permission);
		}
		
		for(RelativityPermission permission : srcPermissions)
		{
			RelativityPermission copyPermission = copyMap.get(permission.getName());
			
			// Source entries with no copy of the same name are kept unchanged. Copy entries whose
			// name is not in the source are dropped.
			if(copyPermission != null)
			{
				permission.setEditable(copyPermission.getEditable());
				permission.setSelected(copyPermission.getSelected());
				
				// The source children are replaced only when the copy has children. An empty or
				// null copy child list leaves the source children as they were.
				if(copyPermission.getChildren() != null && copyPermission.getChildren().size() > 0)
				{
					List<RelativityPermission> children = recursiveResolveRelativityChildrenPermissions(permission.getChildren(), copyPermission.getChildren(), new ArrayList<RelativityPermission>());
					permission.setChildren(children);
				}
			}
			
			// Output order follows the source list, and the objects added are the source
			// instances, now mutated.
			childrenPermissions.add(permission);
		}
		
		return childrenPermissions;
	}
	
	/**
	 * Top-level entry into the same merge as the recursive method. It writes into a fresh list, so
	 * the result holds the source objects, changed in place, in source order.
	 */
	public List<RelativityPermission> resolveRelativityPermissions(List<RelativityPermission> srcPermissions, List<RelativityPermission> copyPermissions)
	{
		List<RelativityPermission> permissions = new ArrayList<RelativityPermission>();
		Map<String, RelativityPermission> copyMap = new HashMap<String, RelativityPermission>();
		for(RelativityPermission permission : copyPermissions)
		{
			copyMap.put(permission.getName(), permission);
		}
		
		for(RelativityPermission permission : srcPermissions)
		{
			RelativityPermission copyPermission = copyMap.get(permission.getName());
			
			if(copyPermission != null)
			{
				permission.setEditable(copyPermission.getEditable());
				permission.setSelected(copyPermission.getSelected());
				
				if(copyPermission.getChildren() != null && copyPermission.getChildren().size() > 0)
				{
					List<RelativityPermission> children = recursiveResolveRelativityChildrenPermissions(permission.getChildren(), copyPermission.getChildren(), new ArrayList<RelativityPermission>());
					permission.setChildren(children);
				}
			}
			
			permissions.add(permission);
		}
		return permissions;
	}
	
	/**
	 * Merges object-level permissions by name. For each source entry with a named copy, the copy's
	 * base settings are applied, then the selected flags of its sub-permissions and custom
	 * permissions, each matched by name.
	 */
	public List<RelativityObjectPermission> resolveRelativityObjectPermissions(List<RelativityObjectPermission> srcPermissions, List<RelativityObjectPermission> copyPermissions)
	{
		List<RelativityObjectPermission> permissions = new ArrayList<RelativityObjectPermission>();
		Map<String, RelativityObjectPermission> copyMap = new HashMap<String, RelativityObjectPermission>();
		for(RelativityObjectPermission permission : copyPermissions)
		{
			copyMap.put(permission.getName(), permission);
		}
		
		for(RelativityObjectPermission permission : srcPermissions)
		{
			RelativityObjectPermission copyPermission = copyMap.get(permission.getName());
			
			if(copyPermission != null)
			{
				// The base fields are copied through the permission's own updateFromCopy before
				// the nested lists are handled here.
				permission.updateFromCopy(copyPermission);
				
				// Sub-permissions are merged only when both sides have a non-empty list. Otherwise
				// the source sub-permissions stay untouched.
				if(permission.getSubPermissions() != null && permission.getSubPermissions().size() > 0 && copyPermission.getSubPermissions() != null && copyPermission.getSubPermissions().size() > 0)
				{
					Map<String, RelativityObjectSubPermission> copySubPermissionMap = new HashMap<String, RelativityObjectSubPermission>();
					for(RelativityObjectSubPermission subPermission : copyPermission.getSubPermissions())
					{
						copySubPermissionMap.put(subPermission.getName(), subPermission);
					}
					
					for(RelativityObjectSubPermission subPermission : permission.getSubPermissions())
					{
						RelativityObjectSubPermission copySubPermission = copySubPermissionMap.get(subPermission.getName());
						
						if(copySubPermission != null)
						{
							// Only the selected flag is carried over. Sub-permissions on either
							// side without a same-named partner are left as they are.
							subPermission.setSelected(copySubPermission.getSelected());
						}
					}
				}
				
				// Custom permissions follow the same name-matched rule as the sub-permissions, and
				// again only when both lists are non-empty.
				if(permission.getCustomPermissions() != null && permission.getCustomPermissions().size() > 0 && copyPermission.getCustomPermissions() != null && copyPermission.getCustomPermissions().size() > 0)
				{
					Map<String, RelativityObjectSubPermission> copyCustomPermissionMap = new HashMap<String, RelativityObjectSubPermission>();
					for(RelativityObjectSubPermission subPermission : copyPermission.getCustomPermissions())
					{
						copyCustomPermissionMap.put(subPermission.getName(), subPermission);
					}
					
					for(RelativityObjectSubPermission customPermission : permission.getCustomPermissions())
					{
						RelativityObjectSubPermission copyCustomPermission = copyCustomPermissionMap.get(customPermission.getName());
						
						if(copyCustomPermission != null)
						{
							customPermission.setSelected(copyCustomPermission.getSelected());
						}
					}
				}
			}
			
			permissions.add(permission);
		}
		return permissions;
	}
	
	/**
	 * Returns the names found in copy but absent from src, which are exactly the entries
	 * resolveRelativityObjectPermissions ignores. Being a set, it lists each repeated name once.
	 */
	public Set<String> resolveMissingObjectPermissions(List<RelativityObjectPermission> src, List<RelativityObjectPermission> copy)
	{
		Set<String> missingPermissions = new HashSet<String>();
		Map<String, RelativityObjectPermission> srcPermissionNames = new HashMap<String, RelativityObjectPermission>();
		
		for(RelativityObjectPermission permission : src)
		{
			srcPermissionNames.put(permission.getName(), permission);
		}
		
		for(RelativityObjectPermission permission : copy)
		{
			// The check uses names only, so a src entry with the same name counts as present
			// however its settings differ.
			if(!srcPermissionNames.containsKey(permission.getName()))
			{
				missingPermissions.add(permission.getName());
			}
		}
		
		return missingPermissions;
	}
	
	/**
	 * Same name comparison as resolveMissingObjectPermissions, for the plain permission lists with
	 * children, and it looks only at the top level.
	 */
	public Set<String> resolveMissingPermissions(List<RelativityPermission> src, List<RelativityPermission> copy)
	{
		Set<String> missingPermissions = new HashSet<String>();
		Map<String, RelativityPermission> srcPermissionNames = new HashMap<String, RelativityPermission>();
		
		for(RelativityPermission permission : src)
		{
			srcPermissionNames.put(permission.getName(), permission);
		}
		
		for(RelativityPermission permission : copy)
		{
			if(!srcPermissionNames.containsKey(permission.getName()))
			{
				missingPermissions.add(permission.getName());
			}
		}
		
		return missingPermissions;
	}
	
	/**
	 * Combines the missing names of the five permission categories into one set, so equal names
	 * from different categories appear once.
	 */
	public Set<String> resolveMissingWorkspaceGroupPermissions(WorkspaceGroupPermissions src, WorkspaceGroupPermissions copy)
	{
		Set<String> missingPermissions = new HashSet<String>();
		
		// A category is checked only when the copy has it. A null copy category adds nothing, even
		// if src has entries there.
		if(copy.getObjectPermissions() != null)
		{
			Set<String> missingObjectPermissions = resolveMissingObjectPermissions(src.getObjectPermissions(), copy.getObjectPermissions());
			missingPermissions.addAll(missingObjectPermissions);
		}
		if(copy.getTabVisibility() != null)
		{
			Set<String> missingTabVisibility = resolveMissingPermissions(src.getTabVisibility(), copy.getTabVisibility());
			missingPermissions.addAll(missingTabVisibility);
		}
		if(copy.getBrowserPermissions() != null)
		{
			Set<String> missingBrowserPermissions = resolveMissingPermissions(src.getBrowserPermissions(), copy.getBrowserPermissions());
			missingPermissions.addAll(missingBrowserPermissions);
		}
		if(copy.getAdminPermissions() != null)
		{
			Set<String> missingAdminPermissions = resolveMissingPermissions(src.getAdminPermissions(), copy.getAdminPermissions());
			missingPermissions.addAll(missingAdminPermissions);
		}
		if(copy.getMassActionPermissions() != null)
		{
			Set<String> missingMassActionPermissions = resolveMissingPermissions(src.getMassActionPermissions(), copy.getMassActionPermissions());
			missingPermissions.addAll(missingMassActionPermissions);
		}
		return missingPermissions;
	}
	
	/**
	 * Merges each category the copy defines into src and sets the merged list back on src.
	 * Categories that are null in copy are left untouched.
	 */
	public WorkspaceGroupPermissions copyPermissions(WorkspaceGroupPermissions src, WorkspaceGroupPermissions copy) {
		if(copy.getObjectPermissions() != null)
		{
			List<RelativityObjectPermission> objectPermissions = resolveRelativityObjectPermissions(src.getObjectPermissions(), copy.getObjectPermissions());
			src.setObjectPermissions(objectPermissions);
		}
		
		if(copy.getTabVisibility() != null)
		{
			List<RelativityPermission> tabVisibility = resolveRelativityPermissions(src.getTabVisibility(), copy.getTabVisibility());
			src.setTabVisibility(tabVisibility);
		}
		
		if(copy.getBrowserPermissions() != null)
		{
			List<RelativityPermission> browserPermissions = resolveRelativityPermissions(src.getBrowserPermissions(), copy.getBrowserPermissions());
			src.setBrowserPermissions(browserPermissions);
		}
		
		if(copy.getAdminPermissions() != null)
		{
			List<RelativityPermission> adminPermissions = resolveRelativityPermissions(src.getAdminPermissions(), copy.getAdminPermissions());
			src.setAdminPermissions(adminPermissions);
		}
		
		if(copy.getMassActionPermissions() != null)
		{
			List<RelativityPermission> massActionPermissions = resolveRelativityPermissions(src.getMassActionPermissions(), copy.getMassActionPermissions());
			src.setMassActionPermissions(massActionPermissions);
		}
		// The same src object is returned after being modified, not a new
		// WorkspaceGroupPermissions.
		return src;
	}
	
	/**
	 * Turns a raw field value into the form its field type needs. Choice, object and user values
	 * are looked up by their string form in possibleValues. The object must be non-null, since
	 * toString is called on it first.
	 */
	public Object handleFieldTypeValue(Object object, RelativityFieldValueType type, Map<String, Object> possibleValues)
	{
		String value = object.toString();
		switch (type)
		{
		case SINGLE_CHOICE:
		case SINGLE_OBJECT:
		case USER:
			// A value with no key in possibleValues gives null instead of an error.
			return possibleValues.get(value);
		case MULTIPLE_CHOICE:
		case MULTIPLE_OBJECT:
			List<Object> objects = new ArrayList<Object>();
			// The split on commas does not trim, so "A, B" looks up "A" and " B". Each missing key
			// adds a null entry to the list.
			String[] values = value.split(",");
			for (String part: values)
			{
				objects.add(possibleValues.get(part));
			}
			return objects;
		case YES_NO:
			// "yes" and "no" are recognised in any case. Anything else goes to Boolean.valueOf, so
			// "TRUE" gives true while "Y" or "1" give false.
			if (value.equalsIgnoreCase("yes"))
			{
				return true;
			}
			else if (value.equalsIgnoreCase("no"))
			{
				return false;
			}
			return Boolean.valueOf(value);
		case FILE:
			// File fields give null here, so no value is produced for them.
			return null;
		default:
			// Other field types are passed on as the plain string form of the input.
			return value;
		}
	}
	
	/**
	 * True for the two error end states and the two completed end states of an ARM job; any other
	 * state means the job is still going.
	 */
	public boolean isArmJobCompleted(ArmJobStatus status) {
		return status.getJobState() == ArmJobState.ERRORED 
				|| status.getJobState() == ArmJobState.COMPLETE
				|| status.getJobState() == ArmJobState.CANCELLATION_COMPLETE
				|| status.getJobState() == ArmJobState.CANCELLATION_ERRORED;
	}
}
