/*
 * Manages a resource pool's machines on Amazon EC2. It builds and rechecks an EC2 client from the
 * pool's access key, secret key and region, then launches instances from launch templates, starts,
 * stops and terminates them, reads their states and connection addresses, and finds them by tag.
 * initializeLicensedCloudClient has to succeed before the other calls, since they use the ec2
 * field without checking it for null. The catches in getInstanceDetails, getInstanceStates and
 * both tag lookups set ec2 to null, so the next initialization builds a fresh client, subject to a
 * retry delay that grows after connection errors. Status text and log lines go to the pool model,
 * and the tag written at launch is the one later used to find launched instances.
 */
package com.ralravia.automate.scheduler.workers;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AccountAttribute;
import com.amazonaws.services.ec2.model.AccountAttributeValue;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.DescribeAccountAttributesResult;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.InstanceStatus;
import com.amazonaws.services.ec2.model.LaunchTemplateSpecification;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.ResourceType;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagSpecification;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AwsResourcePoolWorker extends CloudResourcePoolWorker
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(AwsResourcePoolWorker.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	/**
	 * EC2 client shared by every call below; null means no usable client, and
	 * initializeLicensedCloudClient rebuilds it when it finds null.
	 */
	private AmazonEC2 ec2;
	
	/**
	 * Remote workers count as in use when remote AWS settings exist and give at least one way to
	 * get remote instances: a non-empty launch template id, a non-empty instance id set, or a
	 * non-empty tag name. The checks stop at the first match.
	 */
	@Override
	public boolean getUsingRemoteWorkers()
	{
		if(model.getCloudSettings().getRemoteAwsSettings() != null){
			if (model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId() != null &&
				model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId().length() > 0)
			{
				return true;
			}
			if (model.getCloudSettings().getRemoteAwsSettings().getInstanceIds() != null &&
				model.getCloudSettings().getRemoteAwsSettings().getInstanceIds().size() > 0)
			{
				return true;
			}
			if (model.getCloudSettings().getRemoteAwsSettings().getTagName() != null &&
				model.getCloudSettings().getRemoteAwsSettings().getTagName().length() > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	public AwsResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel model)
	{
		super(schedulerApplication, resourcePoolResource, model);
	}
	
	@Override
	public String instanceName()
	{
		return "Instance";
	}

	@Override
	protected void initializeLicensedCloudClient()
	{
		// Without a secret key no client can be built, so the method only records the error and
		// returns, leaving cloudClientInitialized as it was.
		if(model.getCloudSettings().getAwsSettings().getSecretKey() == null || model.getCloudSettings().getAwsSettings().getSecretKey().length() == 0) {
			model.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterSecretKey"));
			return;
		}
		
		// Joining key, secret and region lets one string comparison catch a change to any of them.
		// A change drops the client and clears the backoff delay, so corrected settings are tried
		// at once instead of after the last delay.
		String currentCredentials = model.getCloudSettings().getAwsSettings().getAccessKey() + ":" +
				model.getCloudSettings().getAwsSettings().getSecretKey() + ":" +
				model.getCloudSettings().getAwsSettings().getRegion();
		if (previousCredentials == null || !currentCredentials.equals(previousCredentials))
		{
			currentDelay = 0;
			ec2 = null;
			
			LOGGER.info("Account settings changed");
		}
		
		// An existing client is probed with an account-attributes call. A null result or any
		// exception discards it so that it is rebuilt below.
		if (ec2 != null)
		{
			try
			{
				DescribeAccountAttributesResult result = ec2.describeAccountAttributes();
				if (result == null)
				{
					LOGGER.info("Cannot get account attributes, resetting client");
					ec2 = null;
				}
			}
			catch(Exception e)
			{
				LOGGER.info("Cannot get account attributes, resetting client", e);
				ec2 = null;
			}
		}
    
		if (ec2 != null)
		{
			cloudClientInitialized = true;
			return;
		}
  
		// Rebuilds are rate limited: a new client is only tried once more than currentDelay
		// milliseconds have passed since lastAttemptTime. Otherwise the else branch reports the
		// client as not initialized.
		long timeSinceLastAttempt = DateTime.now(DateTimeZone.UTC).getMillis() - lastAttemptTime;
		if (timeSinceLastAttempt > currentDelay) 
		{
			lastAttemptTime = DateTime.now(DateTimeZone.UTC).getMillis();
			model.addLog(iu.getString("AwsResourcePoolWorker.Connecting"));
			
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(model.getCloudSettings().getAwsSettings().getAccessKey(), model.getCloudSettings().getAwsSettings().getSecretKey());
			// Regions.valueOf expects the enum constant name stored in the settings and throws
			// IllegalArgumentException for any other text.
			Regions region = Regions.valueOf(model.getCloudSettings().getAwsSettings().getRegion());
		
			AmazonEC2ClientBuilder ec2Builder = AmazonEC2ClientBuilder.standard()
					.withCredentials(new AWSStaticCredentialsProvider(awsCreds));
			// A configured endpoint replaces the regional default, with the region name still
			// passed as the signing region.
			String endpoint = schedulerApplication.getConfiguration().getAwsEndpoint();
			ec2 = (endpoint == null ? ec2Builder.withRegion(region)
					: ec2Builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region.getName()))).build();
			try
			{
				DescribeAccountAttributesResult result = ec2.describeAccountAttributes();
				// previousCredentials is only updated at the end of this block, so account
				// attributes are written to the pool log once per new credential set and not on
				// every reconnect.
				if (previousCredentials == null || !currentCredentials.equals(previousCredentials))
				{
					for(AccountAttribute accountAttribute : result.getAccountAttributes())
					{
						LOGGER.info(model + " AWS attribute " + accountAttribute);
						
						StringBuilder values = new StringBuilder();
						for(AccountAttributeValue accountAttributeValue : accountAttribute.getAttributeValues())
						{
							if (values.length() > 0) values.append(", ");
							values.append(accountAttributeValue.getAttributeValue()); 
						}
						model.addLog(accountAttribute.getAttributeName() + "=" + values.toString());
					}
				}
			  
				model.getStatus().resetOkMessage(iu.getString("CloudResourcePoolWorker.Connected"));
				model.addLog(iu.getString("AwsResourcePoolWorker.Connected"));
				currentDelay = 0;
				cloudClientInitialized = true;
			}
			catch(AmazonEC2Exception e)
			{
				cloudClientInitialized = false;
				LOGGER.error("Cannot initialize AWS", e);
				model.getStatus().setError(iu.getFormattedString("AwsResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));
				ec2 = null;
				// Exponential backoff in milliseconds: the first failure uses the configured
				// initial delay and each later one doubles it, capped below. With an initial delay
				// of 5000, failures give 5000, 10000, 20000 and so on up to MAX_DELAY. The log
				// shows the value divided by 1000.
				if(currentDelay == 0){
					currentDelay = schedulerApplication.getConfiguration().getCloudInitialErrorDelay();
				} else {
					currentDelay *= 2;
				}
				// Don't increase beyond the maximum defined in the parent class
				currentDelay = Math.min(currentDelay, MAX_DELAY);
				LOGGER.info("Increasing delay to " + currentDelay);
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.IncreasingDelay", currentDelay/1000l));
			}
			// Saved after both success and an AmazonEC2Exception, so a failing credential set
			// keeps its growing delay instead of counting as new on the next call.
			previousCredentials = currentCredentials;
		}
		else
		{
			cloudClientInitialized = false;
		}
	}
	
	/**
	 * Returns the explicitly listed instance ids for the role: main settings for MAIN, remote
	 * settings for REMOTE. A new empty set is returned when that list is null.
	 */
	@Override
	protected Set<String> getModelInstanceIds(EngineRole engineRole)
	{
		switch(engineRole)
		{
			case MAIN:
				if (model.getCloudSettings().getAwsSettings().getInstanceIds() != null) return model.getCloudSettings().getAwsSettings().getInstanceIds();
				break;
			case REMOTE:
				if (model.getCloudSettings().getRemoteAwsSettings().getInstanceIds() != null) return model.getCloudSettings().getRemoteAwsSettings().getInstanceIds();
		}
		return new HashSet<>();
	}

	@Override
	protected String launchMainInstanceFromTemplate(JobModel job)
	{
		// Launches only when a main launch template id is set. Returns the single launched id, or
		// null when no template is configured or nothing was launched.
		if (model.getCloudSettings().getAwsSettings().getLaunchTemplateId() != null &&
				model.getCloudSettings().getAwsSettings().getLaunchTemplateId().length() > 0)
		{
			Set<String> instanceIds = launchTemplate(model.getCloudSettings().getAwsSettings().getLaunchTemplateId(), EngineRole.MAIN, job, 1);
			if (instanceIds != null && instanceIds.size() > 0)
			{
				return instanceIds.iterator().next();
			}
		}
		return null;
	}

	@Override
	protected Set<String> launchRemoteInstancesFromTemplate(JobModel job, int count)
	{
		// Unlike getModelInstanceIds, this returns null rather than an empty set when no remote
		// template is configured, so callers must allow for null.
		if (model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId() != null &&
				model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId().length() > 0)
		{
			return launchTemplate(model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId(), EngineRole.REMOTE, job, count);
		}
		return null;
	}

	/**
	 * Issues one RunInstances call from a launch template, tags each new instance with the pool id
	 * under a role-specific key, logs each launched id, and returns the ids. Errors from the EC2
	 * call are not caught here and reach the caller.
	 */
	private Set<String> launchTemplate(String templateId, EngineRole engineRole, JobModel job, int instancesCount)
	{
		LOGGER.info("Launching new " + engineRole + " instance from template " + templateId);
		switch(engineRole)
		{
			case MAIN:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.LaunchingMainInstanceFromTemplate", new Object[]{templateId, job.getName()}));
				break;
			case REMOTE:
				model.addLog(iu.getNumeralFormattedString("AwsResourcePoolWorker.LaunchingRemoteInstanceFromTemplate", instancesCount, new Object[]{templateId, job.getName()}));
				break;
		}
		
		LaunchTemplateSpecification launchTemplateSpecification = new LaunchTemplateSpecification().withLaunchTemplateId(templateId);
		TagSpecification tagSpecification;
		tagSpecification = new TagSpecification();
		// This key format must match the filter in getLaunchedInstanceIdsByTag, or launched
		// instances can no longer be found by tag. For a REMOTE launch the key is
		// automate:engine:REMOTE:resourcePoolId, with the pool id as its value.
		tagSpecification.getTags().add(new Tag("automate:engine:" + engineRole.name() + ":resourcePoolId", model.getId()));
		tagSpecification.setResourceType(ResourceType.Instance);
		
		// Only a single main instance is launched at a time
		int effectiveInstancesCount = instancesCount;
		if (effectiveInstancesCount > 1 && engineRole.equals(EngineRole.MAIN))
		{
			LOGGER.warn("Asked to start more than " + effectiveInstancesCount + " main instances. Reverting back to 1 instance");
			effectiveInstancesCount = 1;
		}
		
		// Min and max count are equal, so EC2 is asked for exactly that many. A request for 3
		// remote instances sends 3 and 3, while a main request has already been clamped to 1.
		RunInstancesRequest request = new RunInstancesRequest()
			.withLaunchTemplate(launchTemplateSpecification)
			.withMinCount(effectiveInstancesCount)
			.withMaxCount(effectiveInstancesCount)
			.withTagSpecifications(new TagSpecification[]{tagSpecification});
		RunInstancesResult result = ec2.runInstances(request);
		Set<String> instanceIds = new HashSet<>();
		for(Instance instance : result.getReservation().getInstances())
		{
			instanceIds.add(instance.getInstanceId());
			LOGGER.info("Launched " + engineRole + " instance " + instance.getInstanceId());
			switch(engineRole)
			{
				case MAIN:
					model.addLog(iu.getFormattedString("AwsResourcePoolWorker.LaunchedMainInstance", instance.getInstanceId()));
					break;
				case REMOTE:
					model.addLog(iu.getFormattedString("AwsResourcePoolWorker.LaunchedRemoteInstance", instance.getInstanceId()));
					break;
			}
		}
		return instanceIds;
	}
	
	/**
	 * Picks a connection address in a fixed order: public DNS, public IP, private DNS, then
	 * private IP. It takes the first one whose configuration flag is on and whose value is
	 * non-empty. If public DNS is disabled and public IP is enabled, an instance with a public IP
	 * returns that IP. Null means nothing matched or the lookup failed.
	 */
	@Override
	protected String getInstancePublicDnsName(String instanceId)
	{
		try
		{
	    	Instance instanceDetails = getInstanceDetails(instanceId);

	    	if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPublicDns() &&
	    		instanceDetails.getPublicDnsName() != null &&
	    		instanceDetails.getPublicDnsName().length() > 0) return instanceDetails.getPublicDnsName();
	    	if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPublicIp() &&
	    		instanceDetails.getPublicIpAddress() != null && 
	    		instanceDetails.getPublicIpAddress().length() > 0) return instanceDetails.getPublicIpAddress();
	    	if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPrivateDns() &&
	  		    instanceDetails.getPrivateDnsName() != null &&
	  			instanceDetails.getPrivateDnsName().length() > 0) return instanceDetails.getPrivateDnsName();
	    	if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPrivateIp() &&
	    		instanceDetails.getPrivateIpAddress() != null &&
				instanceDetails.getPrivateIpAddress().length() > 0) return instanceDetails.getPrivateIpAddress();
	    	return null;
		}
		catch(Exception e)
		{
			LOGGER.error(model + " Cannot get instance " + instanceId + " DNS/IP", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotGetInstanceDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
			return null;
		}
	}	
    
	/**
	 * Pages through DescribeInstances for the one id, feeding each nextToken back into the same
	 * request until none remains. Returns the first instance with that id, or null if none is
	 * reported.
	 */
	private Instance getInstanceDetails(String instanceId)
	{
    	try
    	{
	    	Set<String> instanceIds = new HashSet<>();
	    	instanceIds.add(instanceId);
	
	    	DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest();
	    	describeInstancesRequest.setInstanceIds(instanceIds);
	
	    	DescribeInstancesResult describeInstancesResult;
	    	boolean done = false;
	    	while(!done)
	    	{
	        	describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
	        	for(Reservation reservation : describeInstancesResult.getReservations())
	        	{
	        		for(Instance instance : reservation.getInstances())
	        		{
	        			if (instance.getInstanceId().equals(instanceId))
	        			{
	        				return instance;
	        			}
	        		}
	        	}
	    		describeInstancesRequest.setNextToken(describeInstancesResult.getNextToken());
	    		if (describeInstancesResult.getNextToken() == null) done = true;
	    	}
	    	return null;
    	}
    	catch(Exception e)
		{
    		LOGGER.error("Cannot get instance details", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotGetInstanceDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
			// Dropping the client here makes the next initialization build a new one.
			ec2 = null;
			return null;
		}
    }
	
	/**
	 * Turns EC2 states into CloudInstanceState using the four checks below. Ids that EC2 does not
	 * report are absent from the map, and any code matching none of the checks maps to OTHER.
	 */
	@Override
	protected Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds)
	{
		Map<String, CloudInstanceState> instanceStates = new HashMap<>();
		try
		{
			Map<String, InstanceState> awsInstanceStates = getAwsInstanceStates(instanceIds);
			for(String instanceId : awsInstanceStates.keySet())
			{
				CloudInstanceState instanceState = CloudInstanceState.OTHER;
				InstanceState awsInstanceState = awsInstanceStates.get(instanceId);
				if (isRunning(awsInstanceState))
				{
					instanceState = CloudInstanceState.RUNNING;
				}
				else if (isTerminated(awsInstanceState))
				{
					instanceState = CloudInstanceState.TERMINATED;
				}
				else if (isStopped(awsInstanceState))
				{
					instanceState = CloudInstanceState.STOPPED;
				}
				else if (isPending(awsInstanceState))
				{
					instanceState = CloudInstanceState.PENDING;
				}
				instanceStates.put(instanceId, instanceState);
			}
			return instanceStates;
		}
		catch(Exception e)
		{
			// On failure the returned map holds whatever states were added before the error,
			// usually none, and the client is dropped.
			LOGGER.error("Cannot get instance details", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotGetInstanceDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
			ec2 = null;
		}
		return instanceStates;
	}
	
	// Only the low byte of the EC2 state code identifies the state
	private boolean isRunning(InstanceState instanceState) {
		// Example: a code of 272 gives 272 % 256 = 16, so it counts as running exactly like 16.
		int lowByteCode = instanceState.getCode().intValue() % 256;
		return lowByteCode == 16;
	}

	private boolean isTerminated(InstanceState instanceState) {
		int lowByteCode = instanceState.getCode().intValue() % 256;
		return lowByteCode == 48;
	}

	private boolean isStopped(InstanceState instanceState) {
		int lowByteCode = instanceState.getCode().intValue() % 256;
		return lowByteCode == 80;
	}

	private boolean isPending(InstanceState instanceState) {
		int lowByteCode = instanceState.getCode().intValue() % 256;
		return lowByteCode == 0;
	}

	/**
	 * IncludeAllInstances is set because DescribeInstanceStatus otherwise reports only running
	 * instances, and stopped or pending ones would then be missing from the map. Exceptions are
	 * not caught here; getInstanceStates handles them.
	 */
	private Map<String, InstanceState> getAwsInstanceStates(Set<String> instanceIds)
	{
		DescribeInstanceStatusRequest describeInstanceStatusRequest = new DescribeInstanceStatusRequest();
		describeInstanceStatusRequest.setInstanceIds(instanceIds);
		describeInstanceStatusRequest.setIncludeAllInstances(true);
		Map<String, InstanceState> response = new HashMap<>();
		
		DescribeInstanceStatusResult describeInstanceStatusResult;
		boolean done = false;
		while(!done)
		{
			describeInstanceStatusResult = ec2.describeInstanceStatus(describeInstanceStatusRequest);
			for(InstanceStatus instanceStatus : describeInstanceStatusResult.getInstanceStatuses())
			{
				// Statuses for ids outside the requested set are skipped, so the map only ever
				// holds requested ids.
				if (!instanceIds.contains(instanceStatus.getInstanceId())) continue;
				response.put(instanceStatus.getInstanceId(), instanceStatus.getInstanceState());
			}
			// The same request object is reused with the next page token until EC2 returns none.
			describeInstanceStatusRequest.setNextToken(describeInstanceStatusResult.getNextToken());
			if (describeInstanceStatusResult.getNextToken() == null) done = true;
		}
		return response;
	}
	
	/**
	 * Sends StartInstances for one id and logs each state change EC2 reports. Exceptions from the
	 * call are not caught and reach the caller.
	 */
	@Override
	protected void startInstance(String instanceId, EngineRole engineRole, JobModel job)
	{
		LOGGER.info("Starting " + engineRole + " instance " + instanceId);
		switch(engineRole)
		{
			case MAIN:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StartingMainInstance", new Object[]{instanceId, job.getName()}));
				break;
			case REMOTE:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StartingRemoteInstance", new Object[]{instanceId, job.getName()}));
				break;
		}
		StartInstancesRequest request = new StartInstancesRequest().withInstanceIds(new String[]{instanceId});
		StartInstancesResult result = ec2.startInstances(request);
		for(InstanceStateChange instanceStateChange : result.getStartingInstances())
		{
			LOGGER.info("Started instance: " + instanceStateChange);
		}
	}
   
	/**
	 * Follows the same pattern as startInstance, with StopInstances. EC2 reports the transition it
	 * began, so the instance may still be stopping when this returns.
	 */
	@Override
	protected void stopInstance(String instanceId, EngineRole engineRole)
	{
		LOGGER.info("Stopping " + engineRole + " instance " + instanceId);
		switch(engineRole)
		{
			case MAIN:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StoppingMainInstance", instanceId));
				break;
			case REMOTE:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StoppingRemoteInstance", instanceId));
				break;
		}
		StopInstancesRequest request = new StopInstancesRequest().withInstanceIds(new String[]{instanceId});
		StopInstancesResult result = ec2.stopInstances(request);
		for(InstanceStateChange instanceStateChange : result.getStoppingInstances())
		{
			LOGGER.info("Stopped instance: " + instanceStateChange);
		}
	}	
   
	/**
	 * Terminates one instance. Unlike startInstance it needs no job, and errors from the EC2 call
	 * reach the caller in the same way.
	 */
	@Override
	protected void terminateInstance(String instanceId, EngineRole engineRole)
	{
		LOGGER.info("Terminating " + engineRole + " instance " + instanceId);
		switch(engineRole)
		{
			case MAIN:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.TerminatingMainInstance", instanceId));
				break;
			case REMOTE:
				model.addLog(iu.getFormattedString("AwsResourcePoolWorker.TerminatingRemoteInstance", instanceId));
				break;
		}
		TerminateInstancesRequest request = new TerminateInstancesRequest().withInstanceIds(new String[]{instanceId});
		TerminateInstancesResult result = ec2.terminateInstances(request);
		for(InstanceStateChange instanceStateChange : result.getTerminatingInstances())
		{
			LOGGER.info("Terminated instance: " + instanceStateChange);
		}
	}	

	/**
	 * Finds instances this pool launched by filtering on the role-specific tag key written in
	 * launchTemplate, with the pool id as the value. No state filter is applied, so instances in
	 * any state EC2 still lists are returned. On failure it returns the ids gathered so far and
	 * drops the client.
	 */
	@Override
	protected Set<String> getLaunchedInstanceIdsByTag(EngineRole engineRole)
	{
		Set<String> instanceIds = new HashSet<>();
		try
		{
			List<String> tagValues = new ArrayList<>();
			tagValues.add(model.getId());
	
	    	// The tag: prefix makes EC2 filter on a tag key. For MAIN the filter name is
	    	// tag:automate:engine:MAIN:resourcePoolId.
	    	Filter filter = new Filter("tag:automate:engine:" + engineRole.name() + ":resourcePoolId", tagValues);
	    	DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest().withFilters(filter);
	
	    	DescribeInstancesResult describeInstancesResult;
	    	boolean done = false;
	    	while(!done)
	    	{
		    	describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
		    	for(Reservation reservation : describeInstancesResult.getReservations())
		    	{
		    		for(Instance instance : reservation.getInstances())
		    		{
		    			instanceIds.add(instance.getInstanceId());
		    		}
		    	}
		    	describeInstancesRequest.setNextToken(describeInstancesResult.getNextToken());
		    	if (describeInstancesResult.getNextToken() == null) done = true;
	    	}
		}
		catch(Exception e)
		{
    		LOGGER.error("Cannot get " + engineRole + " instance details", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
			ec2 = null;
		}
    	return instanceIds;
	}
	
	/**
	 * Finds instances carrying the user-configured tag name and value for the role, using the main
	 * AWS settings for MAIN and the remote ones for REMOTE, and pages through the results as
	 * getLaunchedInstanceIdsByTag does.
	 */
	@Override
	protected Set<String> getInstancesWithTags(EngineRole engineRole)
	{
		Set<String> instanceIds = new HashSet<String>();
    	try
    	{
    		AwsResourcePoolSettings awsSettings = null;
    		switch(engineRole)
    		{
				case MAIN:
					awsSettings = model.getCloudSettings().getAwsSettings();
					break;
				case REMOTE:
					awsSettings = model.getCloudSettings().getRemoteAwsSettings();
					break;
    		}
			List<String> tagValues = new ArrayList<String>();
			tagValues.add(awsSettings.getTagValue());
	
			// A missing or empty tag name or a null value turns tag selection off, so the empty
			// set is returned without calling EC2. An empty tag value still runs the query.
			if (awsSettings.getTagName() == null || awsSettings.getTagName().length() == 0 || awsSettings.getTagValue() == null) return instanceIds;
			
	    	Filter filter = new Filter("tag:" + awsSettings.getTagName(), tagValues);
	    	DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest().withFilters(filter);
	    	DescribeInstancesResult describeInstancesResult;
	    	boolean done = false;
	    	while (!done)
	    	{
		    	describeInstancesResult = ec2.describeInstances(describeInstancesRequest);
		    	for(Reservation reservation : describeInstancesResult.getReservations())
		    	{
		    		for(Instance instance : reservation.getInstances())
		    		{
		    			instanceIds.add(instance.getInstanceId());
		    		}
		    	}
		    	describeInstancesRequest.setNextToken(describeInstancesResult.getNextToken());
		    	if (describeInstancesResult.getNextToken() == null) done = true;
	    	}
    	}
    	catch(Exception e)
		{
    		// Errors leave the set with any ids already found and drop the client, as in the other
    		// lookups.
    		LOGGER.error("Cannot get " + engineRole + " instance details", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
			ec2 = null;
		}
    	return instanceIds;
	}
}
