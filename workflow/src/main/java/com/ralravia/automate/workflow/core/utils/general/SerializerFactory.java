/*
 * Lazily creates one shared Serializer on first call; synchronization stops concurrent first
 * callers from building two.
 */
package com.ralravia.automate.workflow.core.utils.general;

public class SerializerFactory 
{
	private static Serializer serializer = null;
	
	public static synchronized Serializer getSerializer()
	{
		if(serializer == null)
		{
			serializer = new Serializer();
		}
		return serializer;
	}
}
