/*
 * Holds tag-name constants and two lookups over a tag map; a null map counts as having no tags.
 */
package com.ralravia.automate.scheduler.utils;

import java.util.Map;

public final class TagsUtil
{
	public static String ELIGIBLE_FOR_LOCAL_POOL = "eligibleForLocalPool";
	public static String CLOUD_INSTANCE_ID = "cloudInstanceId";
	public static String CLOUD_PROVIDER = "cloudProvider";
	public static String RESOURCE_POOL_ID = "resourcePoolId";
	public static String AUTO_REGISTER_RESOURCE_POOL_ID = "autoRegisteredResourcePoolId";
	public static String ENGINE_ROLES = "engineRoles";
	public static String ENGINE_ROLE = "engineRole";

	/**
	 * True only when the tag is present and equals tagValue exactly; a null tagValue always gives
	 * false.
	 */
	public static boolean hasTagValue(String tagName, String tagValue, Map<String, String> tags)
	{
		if (tags != null)
		{
			String effectiveTagValue = tags.get(tagName);
			if (effectiveTagValue != null && effectiveTagValue.equals(tagValue))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A key mapped to null counts as absent.
	 */
	public static boolean hasTag(String tagName, Map<String, String> tags)
	{
		if (tags != null)
		{
			String effectiveTagValue = tags.get(tagName);
			if (effectiveTagValue != null)
			{
				return true;
			}
		}
		return false;
	}
}
