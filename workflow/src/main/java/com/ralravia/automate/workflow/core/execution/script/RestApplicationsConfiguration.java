package com.ralravia.automate.workflow.core.execution.script;

import java.util.HashMap;
import java.util.Map;

/**
 * This object holds the configurations of the REST applications, keyed by application.
 */
public class RestApplicationsConfiguration
{

	/**
	 * Keyed by application, so each application holds at most one configuration.
	 */
	private Map<RestApplication, RestApplicationConfiguration> configurations = new HashMap<>();

	public RestApplicationsConfiguration()
	{
		super();
	}

	/**
	 * Return the configurations required to create REST applications.
	 *
	 * @return the configurations required to create REST applications
	 */
	public synchronized Map<RestApplication, RestApplicationConfiguration> getConfigurations()
	{
		// Returns the live map; synchronization covers only the reference swap, not later reads or
		// writes through the map.
		return this.configurations;
	}

	/**
	 * Set the configurations required to create REST applications.
	 *
	 * @param configurations the configurations required to create REST applications
	 */
	public synchronized void setConfigurations(final Map<RestApplication, RestApplicationConfiguration> configurations)
	{
		// Stores the caller's map as given; later changes the caller makes to it are seen here.
		this.configurations = configurations;
	}
}
