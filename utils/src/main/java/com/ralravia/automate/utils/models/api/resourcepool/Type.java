/*
 * Resource pool kinds; ResourcePool.isCloud counts only AWS and AZURE as cloud.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

public enum Type
{
	LOCAL,

	AWS,

	AZURE,

	KUBERNETES
}
