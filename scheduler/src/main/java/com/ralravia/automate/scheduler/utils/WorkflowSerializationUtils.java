/*
 * Parses workflow XML into ImmutableWorkflow objects and keeps them in a process-wide Caffeine
 * cache keyed by the full XML text, so repeated requests for the same XML reuse one parsed object.
 * The single instance takes its cache size and access expiry from the scheduler configuration when
 * first created.
 */
package com.ralravia.automate.scheduler.utils;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WorkflowSerializationUtils
{
	private static WorkflowSerializationUtils instance;

	private final Cache<String, ImmutableWorkflow> workflowCache;

	/**
	 * Created lazily under the class lock, so the first call needs SchedulerApplication's instance
	 * and configuration to be available.
	 */
	public static WorkflowSerializationUtils getInstance()
	{
		synchronized (WorkflowSerializationUtils.class)
		{
			if (instance == null)
			{
				instance = new WorkflowSerializationUtils();
			}
		}

		return instance;
	}

	private WorkflowSerializationUtils()
	{
		SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance()
																			.getConfiguration();
		workflowCache = Caffeine.newBuilder()
								.maximumSize(
										schedulerConfiguration.getWorkflowCacheSize())
								.expireAfterAccess(
										schedulerConfiguration.getWorkflowCacheLifetimeSeconds(),
										TimeUnit.SECONDS)
								.build();
	}

	public ImmutableWorkflow fromWorkflowCache(String xml) throws IOException
	{
		return fromWorkflowCache(xml, DateTime.now(DateTimeZone.UTC)
											  .getMillis());
	}

	/**
	 * On a hit the cached workflow is returned and lastModified is ignored; only a miss parses the
	 * XML with it and caches the result.
	 */
	public ImmutableWorkflow fromWorkflowCache(String xml, long lastModified) throws IOException
	{
		ImmutableWorkflow workflow = workflowCache.getIfPresent(xml);
		if (workflow == null)
		{
			workflow = new ImmutableWorkflow(Workflow.fromXml(xml, lastModified));
			workflowCache.put(xml, workflow);
		}

		return workflow;
	}
}
