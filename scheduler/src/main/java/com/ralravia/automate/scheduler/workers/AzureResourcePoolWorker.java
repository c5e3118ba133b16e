/*
 * Keeps one resource pool's Azure virtual machines in step with the scheduler: it connects with a
 * client-secret credential, caches the subscription's VM list, and launches, starts, deallocates
 * and deletes VMs for the main and remote engine roles. initializeLicensedCloudClient is the
 * periodic entry point. It builds or reuses the AzureResourceManager, skips calls so that pools
 * sharing a subscription spread their requests, and calls refreshVms, which fills the vms set that
 * getVm, the state queries and the tag lookups read. Start, deallocate and delete each run on a
 * new thread that trackInstanceWork records in vmsCompletableTasks, and isVmReadyForCommands holds
 * back later commands for that VM until the thread ends. Launching creates a tagged network
 * interface and then a tagged VM from a custom image; if the VM cannot be created, deleting the
 * interface and its public IP is retried.
 */
package com.ralravia.automate.scheduler.workers;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.PowerState;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.compute.models.VirtualMachineCustomImage;
import com.azure.resourcemanager.compute.models.VirtualMachineEvictionPolicyTypes;
import com.azure.resourcemanager.network.models.Network;
import com.azure.resourcemanager.network.models.NetworkInterface;
import com.azure.resourcemanager.network.models.NetworkSecurityGroup;
import com.azure.resourcemanager.network.models.PublicIpAddress;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.scheduler.utils.AzureEnv;
import com.ralravia.automate.scheduler.utils.AzureEnvironmentUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.ralravia.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
 * This class is handling Azure connection and operations
 * 
 * One Azure worker/ thread is necessary for each resource pool.
 */
public class AzureResourcePoolWorker extends CloudResourcePoolWorker {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureResourcePoolWorker.class);

	/**
	 * Turns message keys into the text written to the pool's log and status.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	// # #################################### Model

	// Main Azure controller
	private AzureResourceManager azureResourceManager;

	/**
	 * Snapshot of every VM in the connected subscription as of the last refreshVms. Each refresh
	 * replaces it with a new set rather than updating it, and it stays null until the first
	 * refresh runs.
	 */
	private Set<VirtualMachine> vms;

	// Used to track which interactions were made with a VM
	// and ensure we avoid sending commands while the VM is still processing
	private Map<String, Thread> vmsCompletableTasks;

	/**
	 * Counts calls to initializeLicensedCloudClient. Only the call that brings it up to the number
	 * of active pools on this subscription goes on to refresh or connect, and that call resets it
	 * to zero.
	 */
	private int pingCount = 0;
	/**
	 * Consecutive failures in the outer catch of getInstancePublicDnsName and getInstanceStates.
	 * Once it goes above maxErrorCount (the 11th failure with a limit of 10), the manager is
	 * dropped so the next initialization reconnects.
	 */
	private int errorCount = 0;
	private int maxErrorCount = 10;

	// In order to reduce the number of requests we only ping the cloud account once per
	// [(number of active resource pools on the same Azure Subscription ID) * ping interval]
	private long timerInterval;

	/**
	 * Subscription id read back from Azure after connecting, so it is filled in even when the
	 * default subscription was chosen; it may differ from the settings value.
	 */
	private String subscriptionId;
	
	// ##########################################
	// # Constructor
	// ##########################################
	public AzureResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel resourcePoolModel) {
		super(schedulerApplication, resourcePoolResource, resourcePoolModel);
		// Starts as the plain ping interval; initializeLicensedCloudClient later rescales it by
		// the number of pools that share the subscription.
		timerInterval = schedulerApplication.getConfiguration().getCloudPingInterval();

	}

	@Override
	public boolean getUsingRemoteWorkers() {
		// Remote workers are in use when remote settings exist and name at least one of these: a
		// custom image, VM names or a tag name. Null, empty strings and empty sets all count as
		// not set.
		if (this.model.getCloudSettings().getRemoteAzureSettings() != null) {
			if (this.model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null && this.model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId().length() > 0) {
				return true;
			} else if (this.model.getCloudSettings().getRemoteAzureSettings().getVmNames() != null && this.model.getCloudSettings().getRemoteAzureSettings().getVmNames().size() > 0) {
				return true;
			} else if (this.model.getCloudSettings().getRemoteAzureSettings().getTagName() != null && this.model.getCloudSettings().getRemoteAzureSettings().getTagName().length() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String launchMainInstanceFromTemplate(JobModel job) {
		// A main VM is launched only when a custom image is configured. The first launched name is
		// returned, or null when nothing was created, because launchTemplate reports failures by
		// returning an empty set.
		if (this.model.getCloudSettings().getAzureSettings().getCustomVmImageId() != null && this.model.getCloudSettings().getAzureSettings().getCustomVmImageId().length() > 0) {
			Set<String> instanceIds = launchTemplate(this.model.getCloudSettings().getAzureSettings(), EngineRole.MAIN, job, 1);
			if (instanceIds != null && instanceIds.size() > 0) {
				return instanceIds.iterator().next();
			}
		}
		return null;
	}

	@Override
	protected Set<String> launchRemoteInstancesFromTemplate(JobModel job, int count) {
		// Returns null when no remote image is configured, but an empty or partial set when
		// launching fails partway.
		if (this.model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null && this.model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId().length() > 0) {
			return launchTemplate(this.model.getCloudSettings().getRemoteAzureSettings(), EngineRole.REMOTE, job, count);
		}
		return null;
	}
	
	/**
	 * Creates instancesCount VMs one after another, each with its own network interface first. An
	 * exception aborts the remaining iterations but keeps the names already added; for example,
	 * with a count of 3 and the second VM failing, the returned set holds one name.
	 */
	private Set<String> launchTemplate(AzureResourcePoolSettings azureResourcePoolSettings, EngineRole engineRole, JobModel job, int instancesCount) {
		Set<String> instanceIds = new HashSet<String>();

		// The tag name includes the role, for example "automate:engine:MAIN:resourcePoolId", and
		// its value is the pool id; getLaunchedInstanceIdsByTag rebuilds the same pair to find
		// these VMs again.
		String tagName = "automate:engine:"+engineRole.name()+":resourcePoolId";
		String tagValue = this.model.getId();

		try {
			for (int i = 0; i < instancesCount; i++) {
				LOGGER.info("Launching new " + engineRole + " instance from template " + azureResourcePoolSettings.getCustomVmImageId());

				switch (engineRole) {
				case MAIN:
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchingMainVMFromImage", azureResourcePoolSettings.getCustomVmImageId(), job.getName()));
					break;
				case REMOTE:
					// The total count, not the loop index, is passed, so this same message is
					// logged once per iteration.
					this.model.addLog(iu.getNumeralFormattedString("AzureResourcePoolWorker.LaunchingRemoteVMFromImage", instancesCount, azureResourcePoolSettings.getCustomVmImageId(), job.getName()));
					break;
				default:
					break;
				}

				
				// The image id plus a random short id gives each iteration a distinct VM name, and
				// the same name with "-nic" appended names its network interface.
				String containerName = azureResourcePoolSettings.getCustomVmImageId() + "-" + UidUtils.getShortId(UidUtils.getRandom());

				String customVmPassword = azureResourcePoolSettings.getCustomVmPassword();
				// The password is checked before any Azure call, so a missing password creates
				// nothing; the exception goes to the outer catch, and the method returns whatever
				// was launched in earlier iterations.
				if (customVmPassword == null || customVmPassword.length() == 0) {
					throw new IllegalArgumentException(this.iu.getString("CloudResourcePoolWorker.ReenterKey"));
				}

				// Get the custom image
				LOGGER.info("Getting custom image ...");
				// The image, the network and the optional security group are all looked up by name
				// in the configured resource group again for every VM.
				VirtualMachineCustomImage virtualMachineCustomImage = azureResourceManager.virtualMachineCustomImages()
						.getByResourceGroup(
								azureResourcePoolSettings.getResourceGroupId(),
								azureResourcePoolSettings.getCustomVmImageId()
						);
				LOGGER.info("Got custom image " + virtualMachineCustomImage);
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.GotCustomVmImage", virtualMachineCustomImage));

				// Get the network
				LOGGER.info("Getting network ...");
				Network network = azureResourceManager.networks()
						.getByResourceGroup(
								azureResourcePoolSettings.getResourceGroupId(),
								azureResourcePoolSettings.getNetworkName());
				LOGGER.info("Got network " + network.id());
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.GotNetwork", FormattingUtils.getLastSubstring(network.id(), "/")));

				NetworkSecurityGroup networkSecurityGroup = null;
				// A security group is attached only when a non-empty name is configured; otherwise
				// the interface is created without one.
				if (azureResourcePoolSettings.getNetworkSecurityGroup() != null && azureResourcePoolSettings.getNetworkSecurityGroup().length() > 0) {
					networkSecurityGroup = azureResourceManager.networkSecurityGroups().getByResourceGroup(
							azureResourcePoolSettings.getResourceGroupId(),
							azureResourcePoolSettings.getNetworkSecurityGroup());
					LOGGER.info("Got networkSecurityGroup " + networkSecurityGroup.id());
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.GotNetworkSecurityGroup", FormattingUtils.getLastSubstring(networkSecurityGroup.id(), "/")));
				}

				// Whether to add a public IP comes from scheduler configuration, not from pool
				// settings. The same flag decides whether the cleanup below looks for a public IP
				// to delete.
				boolean usePublicIp = schedulerApplication.getConfiguration().getAzureVmConnectUsingPublicIp();

				// Create a network interface
				LOGGER.info("Creating network interface ...");
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CreatingNetworkInterfaceOnNetwork", FormattingUtils.getLastSubstring(network.id(), "/")));
				NetworkInterface networkInterface = null;
				
				// The region setting may be a name or a label and is turned into a region id. The
				// interface takes a dynamic private address on the configured subnet of the
				// existing network.
				NetworkInterface.DefinitionStages.WithCreate networkInterfaceWithCreate = azureResourceManager.networkInterfaces()
					.define(containerName + "-nic")
					.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
					.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
					.withExistingPrimaryNetwork(network)
					.withSubnet(azureResourcePoolSettings.getNetworkSubnetName())
					.withPrimaryPrivateIPAddressDynamic();
							
				if (networkSecurityGroup != null) {
					networkInterfaceWithCreate = networkInterfaceWithCreate.withExistingNetworkSecurityGroup(networkSecurityGroup);
				}
				
				if (usePublicIp) {
					networkInterfaceWithCreate = networkInterfaceWithCreate.withNewPrimaryPublicIPAddress();
				}
					
				// The interface gets the same tag pair as the VM, which marks it as belonging to
				// this pool and role.
				networkInterface = networkInterfaceWithCreate
					.withTag(tagName, tagValue)
					.create();

				LOGGER.info("Created network interface " + networkInterface.id());
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CreateNetworkInterface", FormattingUtils.getLastSubstring(networkInterface.id(), "/")));

				VirtualMachine virtualMachine = null;
				// Create a virtualMachine
				try {
					this.model.addLog(iu.getString("AzureResourcePoolWorker.CreatingVM"));
					LOGGER.info("Creating virtual machine ...");
					switch(azureResourcePoolSettings.getVmType()) {
						// Spot VMs are deleted on eviction rather than deallocated, and the bid is
						// capped by the max price.
						case SPOT:
							virtualMachine =
								azureResourceManager.virtualMachines().define(containerName)
									.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
									.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
									.withExistingPrimaryNetworkInterface(networkInterface)
									.withGeneralizedWindowsCustomImage(virtualMachineCustomImage.id())
									.withAdminUsername(azureResourcePoolSettings.getCustomVmUsername())
									.withAdminPassword(azureResourcePoolSettings.getCustomVmPassword())
									.withSpotPriority(VirtualMachineEvictionPolicyTypes.DELETE) // Could be DEALLOCATE or DELETE	
									.withMaxPrice(1d)  // -1d to never evict by price
									.withSize(azureResourcePoolSettings.getVmSize())
									.withOSDiskSizeInGB(azureResourcePoolSettings.getDiskSize())
									.withTag(tagName, tagValue)
									.create();

							break;
						case ON_DEMAND:
							virtualMachine =
								azureResourceManager.virtualMachines().define(containerName)
									.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
									.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
									.withExistingPrimaryNetworkInterface(networkInterface)
									.withGeneralizedWindowsCustomImage(virtualMachineCustomImage.id())
									.withAdminUsername(azureResourcePoolSettings.getCustomVmUsername())
									.withAdminPassword(azureResourcePoolSettings.getCustomVmPassword())
									.withSize(azureResourcePoolSettings.getVmSize())
									.withOSDiskSizeInGB(azureResourcePoolSettings.getDiskSize())
									.withTag(tagName, tagValue)
									.create();

							break;
						default:
							break;
					}

					
				} catch (Exception e) {
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotCreateVm", e.getMessage()));

					// If there was an issue creating a VM we should try to remove the network(public IP, NIC..)
					Exception lastDeletionException = null;

					LOGGER.warn("Error creating VM, attempting to delete resources", e);


					for (int deleteAttempt = 0; deleteAttempt < schedulerApplication.getConfiguration().getAzureVmMaxDeleteAttempts(); deleteAttempt++) {
						try {
							String publicIpId = null;
							if (usePublicIp) {
								// The public IP id can only be reached through the interface's IP
								// configuration, so it is read before the interface is deleted.
								publicIpId = networkInterface.primaryIPConfiguration().getPublicIpAddress().id();
							}

							this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.AttemptingToDeleteNetworkInterface", FormattingUtils.getLastSubstring(networkInterface.id(), "/")));
							LOGGER.info("Attempt " + (deleteAttempt + 1) + "/" + schedulerApplication.getConfiguration().getAzureVmMaxDeleteAttempts() + " to delete network interface " + networkInterface.id());
							// The public IP is attached to this interface, so the interface is
							// deleted first and the IP after it.
							azureResourceManager.networkInterfaces().deleteById(networkInterface.id());

							if (publicIpId != null) {
								this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.AttemptingToDeletePublicIp", FormattingUtils.getLastSubstring(publicIpId, "/")));
								LOGGER.info("Attempt " + (deleteAttempt + 1) + "/" + schedulerApplication.getConfiguration().getAzureVmMaxDeleteAttempts() + " to delete public IP");
								azureResourceManager.publicIpAddresses().deleteById(publicIpId);
							}

							this.model.addLog(iu.getString("AzureResourcePoolWorker.SuccessfullyDeletedNetworkResources"));
							LOGGER.info("Successfully deleted VM resources");
							// Clearing the last error after a successful pass keeps the failure
							// message below from being logged.
							lastDeletionException = null;
							break;
						} catch (Exception e2) {
							lastDeletionException = e2;
							LOGGER.warn("Cannot delete network interface, retrying in " + schedulerApplication.getConfiguration().getAzureVmDeleteAttemptsInterval() + " ms ...", e2);
							// If this sleep is interrupted, the InterruptedException leaves the
							// cleanup loop and goes to the outer catch.
							Thread.sleep(schedulerApplication.getConfiguration().getAzureVmDeleteAttemptsInterval());
						}
					}

					if (lastDeletionException != null) {
						// The logged text is the VM creation error, not the last deletion error.
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.FailedDeletingNetworkResources", e.getMessage()));
					}
					throw e;
				}
				
				String vmId = virtualMachine.id();
				// The instance id is the last path segment of the resource id;
				// ".../virtualMachines/img-ab12" gives "img-ab12". getVm and the tag lookups use
				// the same short form.
				String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
				LOGGER.info("Launched "+engineRole+" VM " + vmName);
				instanceIds.add(vmName);

				switch (engineRole) {
				case MAIN:
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchedMainVM", vmName));
					break;
				case REMOTE:
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchedRemoteVM", vmName));
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Launch failures never propagate; they are logged, and the caller gets the names
			// collected so far.
			LOGGER.error("Cannot start VM", e);
			model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ErrorCreatingVm", FormattingUtils.getExceptionPrintableMessage(e)));
		}

		return instanceIds;
	}
	
	/**
	 * Waits 1 ms for the action thread. If the thread is still running, it is stored under the
	 * instance id so isVmReadyForCommands reports the VM as busy. A thread that finishes within
	 * the wait is not stored, and an existing entry is logged and then overwritten. Access is
	 * synchronized on the map that isVmReadyForCommands also locks.
	 */
	void trackInstanceWork(String instanceId, Thread t) {
		synchronized(vmsCompletableTasks) {
			LOGGER.info(this.model + " Tracking task " +t.getName());
			Thread thread = vmsCompletableTasks.get(instanceId);
			if (thread != null) {
				LOGGER.error(this.model + " ERROR: Unexpected task in queue for " + instanceId);
			}
			// Wait briefly for the thread to complete
			try {
				if (t.isAlive()) {
					t.join(1);
				}
			} catch (InterruptedException e) {
				LOGGER.error(this.model + " Cannot wait for task to complete");
			}
	
			boolean taskCompleted = !t.isAlive();
	
			if (!taskCompleted) {
				// If the thread did not complete during the wait period,
				// Store it so we can track when it completes later
				vmsCompletableTasks.put(instanceId, t);
			}
		}
	}
	
	/**
	 * With no entry, the VM is ready. With an entry, the method waits 1 ms on the thread; if the
	 * thread has ended, the entry is removed and true is returned, otherwise false. Finished
	 * entries are therefore cleared only by the first check made after the thread ends.
	 */
	boolean isVmReadyForCommands(String instanceId) {
		synchronized(vmsCompletableTasks) {
			Thread t = vmsCompletableTasks.get(instanceId);
			if (t == null) {
				return true;
			} else {
				try {
					if (t.isAlive()) {
						t.join(1);
					}
				} catch (InterruptedException e) {
					LOGGER.error(this.model + " Cannot wait for task to complete");
				}
		
				boolean vmIsReady = !t.isAlive();
		
				if (!vmIsReady) {
					LOGGER.info(this.model + " VM " + instanceId + " is busy with task: " + t.getName());
				} else {
					vmsCompletableTasks.remove(instanceId);
				}
				return vmIsReady;
			}

		}
	}

	@Override
	public String instanceName() {
		return "VM";
	}
	// *****************************
	// * Cloud Specific implementation
	// *****************************

	@Override
	protected void initializeLicensedCloudClient() {
		// Without a client secret, the status shows an error and the method returns before the
		// ping counter moves.
		if (this.model.getCloudSettings().getAzureSettings().getKey() == null || this.model.getCloudSettings().getAzureSettings().getKey().length() == 0) {
			this.model.getStatus().setError(this.iu.getString("CloudResourcePoolWorker.ReenterKey"));
			return;
		}

		// Counts active pools, this one included, whose Azure subscription id matches this pool's.
		// With 3 such pools and a 30000 ping interval, timerInterval becomes 90000 and only every
		// third call reaches Azure. With a count of 0, every call goes through.
		int poolsPerSubscriptionId = 0;

		// In order to reduce the number of requests we only ping the cloud account once per
		// [(number of active resource pools on the same Azure Subscription ID) * ping interval]
		for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools()) {
			if (resourcePool.getCloudSettings() != null && resourcePool.getActive() && resourcePool.getCloudSettings().getAzureSettings() != null) {
				String subscriptionId = resourcePool.getCloudSettings().getAzureSettings().getSubscriptionId();
				// The count is recomputed on every call so that a changed subscription
				// is taken into account.
				if (subscriptionId != null && subscriptionId.equals(this.model.getCloudSettings().getAzureSettings().getSubscriptionId())) {
					poolsPerSubscriptionId++;
				}
			}
		}
		long desiredTimerInterval =  poolsPerSubscriptionId * schedulerApplication.getConfiguration().getCloudPingInterval();
		if (this.timerInterval != desiredTimerInterval) {
			// The interval is divided by 1000 so the log shows whole seconds.
			this.model.addLog(iu.getNumeralFormattedString("AzureResourcePoolWorker.UpdatingTimerInterval", poolsPerSubscriptionId, desiredTimerInterval / 1000));
			this.timerInterval = desiredTimerInterval;
		}
		
		this.pingCount++;
		if (this.pingCount < poolsPerSubscriptionId) {
			return; 
		}
		// This line is reached at least once per period
		this.pingCount = 0;

		// Key, app id, tenant, subscription, environment and active flag are joined into one
		// string. Any change to it, or the first call, drops the manager and clears the retry
		// delay, which forces a fresh connection below.
		String currentCredentials = this.model.getCloudSettings().getAzureSettings().getKey()+":"+this.model.getCloudSettings().getAzureSettings().getAppId()+":"+this.model.getCloudSettings().getAzureSettings().getTenant()+":"+this.model.getCloudSettings().getAzureSettings().getSubscriptionId()+":"+this.model.getCloudSettings().getAzureSettings().getEnvironment()+":"+this.model.getActive();
		if (this.previousCredentials == null || !currentCredentials.equals(this.previousCredentials)) {
			this.currentDelay = 0;
			this.azureResourceManager = null;
			LOGGER.info(this.model + " Account settings changed");
		}

		// With a live manager, the only work is reloading the VM list.
		if (this.azureResourceManager != null) {
			// Just refresh the list of VMs
			refreshVms();
		} else {

			// On a reconnect, start, deallocate and delete threads still running are interrupted,
			// and the map is replaced so their busy markers are dropped.
			if (this.vmsCompletableTasks != null) {
				// If we are re-initializing let's cancel any pending tasks
				LOGGER.info(this.model + " Cancelling previous tasks");
				for (String instanceId : this.vmsCompletableTasks.keySet()) {
					Thread t = this.vmsCompletableTasks.get(instanceId);
					if (t != null && t.isAlive()) {
						LOGGER.info(this.model + " Interrupting " + t.getName());
						t.interrupt();
					}
				}
			}
			
			// Start fresh map
			this.vmsCompletableTasks = new ConcurrentHashMap<>();
	
			// Backoff gate: a connection is attempted only when more time than currentDelay has
			// passed since the last attempt. With currentDelay at 0, any elapsed time is enough.
			long timeSinceLastAttempt = DateTime.now(DateTimeZone.UTC).getMillis() - this.lastAttemptTime;
	
			if (timeSinceLastAttempt > this.currentDelay) {
				this.lastAttemptTime = DateTime.now(DateTimeZone.UTC).getMillis();
	
				AzureResourcePoolSettings azureSettings = this.model.getCloudSettings().getAzureSettings();
				AzureEnv environmnet = AzureEnvironmentUtils.resolveEnvironmentFromName(azureSettings.getEnvironment());
				AzureEnvironment azureEnvironment = environmnet.getAzureEnvironment();
				String endpoint = schedulerApplication.getConfiguration().getAzureEndpoint();
				// A configured endpoint replaces both the sign-in and the resource manager URLs in
				// a copy of the environment's endpoint map. The credential then uses it as the
				// authority host with instance discovery turned off.
				if (endpoint != null) {
					// Sign-in and Resource Manager both at the configured endpoint
					Map<String, String> endpoints = new HashMap<>(azureEnvironment.getEndpoints());
					endpoints.put("activeDirectoryEndpointUrl", endpoint);
					endpoints.put("resourceManagerEndpointUrl", endpoint);
					azureEnvironment = new AzureEnvironment(endpoints);
				}
				ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
						.clientId(azureSettings.getAppId())
						.clientSecret(azureSettings.getKey())
						.tenantId(azureSettings.getTenant());
				TokenCredential credential = (endpoint == null ? credentialBuilder
						: credentialBuilder.authorityHost(endpoint).disableInstanceDiscovery()).build();
	
				model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectingToEnvironment", environmnet.toString()));
				AzureProfile azureProfile = new AzureProfile(
					azureSettings.getTenant(),
					azureSettings.getSubscriptionId(),
					azureEnvironment
				);
	
				try {
					// An explicit subscription id is used when one is set; otherwise the
					// credential's default subscription is chosen.
					if (azureSettings.getSubscriptionId() != null && azureSettings.getSubscriptionId().length() > 0) {
						model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectingToAzureSubscription", azureSettings.getSubscriptionId()));
						azureResourceManager = AzureResourceManager.configure()
								.withLogLevel(HttpLogDetailLevel.NONE)
								.authenticate(credential, azureProfile)
								.withSubscription(azureSettings.getSubscriptionId());
					} else {
						model.addLog(iu.getString("AzureResourcePoolWorker.ConnectingToAzureSubscriptionDefault"));
	
						azureResourceManager = AzureResourceManager.configure()
								.withLogLevel(HttpLogDetailLevel.NONE)
								.authenticate(credential, azureProfile)
								.withDefaultSubscription();
					}
	
					// A connection that yields no current subscription is turned into an
					// IOException, so it follows the same backoff path as a failed sign-in.
					if (azureResourceManager.getCurrentSubscription() == null || azureResourceManager.getCurrentSubscription().subscriptionId() == null) {
						this.model.getStatus().setError(this.iu.getFormattedString("AzureResourcePoolWorker.SubscriptionNotFound", this.model.getCloudSettings().getAzureSettings().getSubscriptionId()));
						throw new IOException(this.iu.getFormattedString("AzureResourcePoolWorker.SubscriptionNotFound", this.model.getCloudSettings().getAzureSettings().getSubscriptionId()));
					}
	
					// Kept for getSubscriptionId, so callers see the subscription actually
					// connected even when the default one was used.
					this.subscriptionId = azureResourceManager.getCurrentSubscription().subscriptionId();
					
					LOGGER.info(this.model + " Connected to Azure subscription " + azureResourceManager.getCurrentSubscription().displayName());
	
					this.model.getStatus().resetOkMessage(this.iu.getString("CloudResourcePoolWorker.Connected"));
					model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectedToSubscription", azureResourceManager.getCurrentSubscription().subscriptionId(), azureResourceManager.getCurrentSubscription().displayName()));
	
					refreshVms();

					this.currentDelay = 0;
					this.cloudClientInitialized = true;
	
				} catch (Exception e) {
					this.cloudClientInitialized = false;
					this.model.getStatus().setError(this.iu.getFormattedString("AzureResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));
					LOGGER.error(this.model + " Cannot initialize Azure", e);
					model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));
					azureResourceManager = null;
	
					// The first failure waits the configured initial delay, and each later failure
					// doubles it up to MAX_DELAY; an initial delay of 10000 gives 10000, 20000,
					// 40000 and so on.
					if (this.currentDelay == 0) {
						this.currentDelay = this.schedulerApplication.getConfiguration().getCloudInitialErrorDelay();
					} else {
						this.currentDelay *= 2;
					}
					this.currentDelay = Math.min(this.currentDelay, CloudResourcePoolWorker.MAX_DELAY);
	
					LOGGER.info(this.model + " Increasing delay to " + this.currentDelay);
					model.addLog(iu.getFormattedString("AzureResourcePoolWorker.IncreasingDelay", this.currentDelay / 1000));
				}
				// Stored after success or failure alike, so the next call resets the delay only if
				// the settings really change.
				this.previousCredentials = currentCredentials;
			} else {
				// Inside the backoff window, Azure is not contacted and the client is reported as
				// not initialized.
				this.cloudClientInitialized = false;
			}
		}
	}
	
	@Override
	protected Set<String> getModelInstanceIds(EngineRole engineRole) {
		switch (engineRole) {
		case MAIN:
			if (this.model.getCloudSettings().getAzureSettings().getVmNames() != null) {
				return this.model.getCloudSettings().getAzureSettings().getVmNames();
			}
			break;
		case REMOTE:
			if (this.model.getCloudSettings().getRemoteAzureSettings().getVmNames() != null) {
				return this.model.getCloudSettings().getRemoteAzureSettings().getVmNames();
			}
			break;
		default:
			break;
		}
		return new HashSet<>();
	}

	/**
	 * Replaces vms with a new concurrent set and fills it from the async VM listing, blocking
	 * until the last item arrives. An empty subscription leaves the set empty. On failure the
	 * client is marked not initialized and vms keeps whatever was added before the error.
	 */
	private void refreshVms() {
		LOGGER.debug("Refreshing VMs");
		try {
			
			new ConcurrentHashMap<>();
			vms = ConcurrentHashMap.newKeySet();
			azureResourceManager.virtualMachines()
				.listAsync()
				.map(virtualMachine -> {
					vms.add(virtualMachine);
					return virtualMachine;
				})
                .blockLast();

			cloudClientInitialized = true;
			
		} catch (Exception e) {
			cloudClientInitialized = false;
			LOGGER.error("Cannot refresh Azure VMs");
		}
		LOGGER.debug("Got " + vms.size() + " VMs");
	}
	
	/**
	 * Linear search of the cached list that matches either the full resource id or its last
	 * segment. It returns null when nothing matches, and any data read from the result is as of
	 * the last refresh.
	 */
	private VirtualMachine getVm(String instanceId) {
		for (VirtualMachine vm : vms) {
			try {
				String vmId = vm.id();
				String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
				if (instanceId.equals(vmId) || instanceId.equals(vmName)) {
					return vm;
				}
			} catch (Exception e) {
				LOGGER.error(this.model + " Cannot get VM " + vm + " name.", e);
			}
		}
		return null;
	}

	@Override
	protected String getInstancePublicDnsName(String instanceId) {
		try {
			VirtualMachine vm = getVm(instanceId);
			if (vm != null) {

				if (this.schedulerApplication.getConfiguration().getAzureVmConnectUsingPublicIp() && vm.getPrimaryPublicIPAddress() != null && vm.getPrimaryPublicIPAddress().ipAddress() != null) {
					return vm.getPrimaryPublicIPAddress().ipAddress();
				} else if (this.schedulerApplication.getConfiguration().getAzureVmConnectUsingPrivateIp() && vm.getPrimaryNetworkInterface() != null && vm.getPrimaryNetworkInterface().primaryIPConfiguration() != null && vm.getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress() != null) {
					return vm.getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress();
				} else {
					// use instance name as default
					return instanceId;
				}
			}

			errorCount = 0;
		} catch (Exception e) {
			LOGGER.error(this.model + " Cannot get instance " + instanceId + " public DNS/IP", e);
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
			errorCount++;
			if (errorCount > maxErrorCount) {
				LOGGER.info("Detected " + errorCount + " consecutive errors, reconnecting");
				errorCount = 0;
				azureResourceManager = null;
			}
		}

		return null;
	}
	
	@Override
	protected Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds) {
		Map<String,CloudInstanceState> results = new HashMap<>();
		try {
			for (String instanceId : instanceIds) {
				if (instanceId != null) {
					try {
						VirtualMachine vm = getVm(instanceId);
						if (vm != null) {
							CloudInstanceState cloudInstanceState = CloudInstanceState.OTHER;
							if (isVmReadyForCommands(instanceId)) {
								if (vm.powerState() != null) {
									if (vm.powerState().equals(PowerState.RUNNING)) {
										cloudInstanceState = CloudInstanceState.RUNNING;
									} else if (vm.powerState().equals(PowerState.STOPPED)) {
										cloudInstanceState = CloudInstanceState.STOPPED;
									} else if (vm.powerState().equals(PowerState.STARTING)) {
										cloudInstanceState = CloudInstanceState.PENDING;
									} else if (vm.powerState().equals(PowerState.DEALLOCATED)) {
										cloudInstanceState = CloudInstanceState.STOPPED;
									} else if (vm.powerState().equals(PowerState.DEALLOCATING)) {
										cloudInstanceState = CloudInstanceState.PENDING;
									}
								}
							}
							results.put(instanceId, cloudInstanceState);
						}
					} catch (Exception e) {
						LOGGER.error(this.model + " Cannot get instance " + instanceId + " state", e);
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				}
			}
			errorCount = 0;
		} catch (Exception e) {
			LOGGER.error(this.model + " Cannot get instances state", e);
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
			errorCount++;
			if (errorCount > maxErrorCount) {
				LOGGER.info("Detected " + errorCount + " consecutive errors, reconnecting");
				errorCount = 0;
				azureResourceManager = null;
			}
		}
		
		return results;
	}
	
	@Override
	protected void startInstance(String instanceId, EngineRole engineRole, JobModel job) {
		if (!isVmReadyForCommands(instanceId))
		{
			LOGGER.info(this.model + " Skip trying to Start instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.StartingVm", instanceId));
			Thread thread = new Thread(() -> {
				LOGGER.info(this.model + " Start Starting VM " + instanceId + " async");
				vm.start();
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.StartedVm", instanceId));
				LOGGER.info(this.model + " Finished Starting VM " + instanceId + " async");
			});
			thread.setName("Instance " + instanceId + " start");
			thread.start();
			trackInstanceWork(instanceId, thread);
		}
	}
	
	@Override
	protected void stopInstance(String instanceId, EngineRole engineRole) {
		if (!isVmReadyForCommands(instanceId))
		{
			LOGGER.info(this.model + " Skip trying to Deallocate instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeallocatingVm", instanceId));
			
			Thread thread = new Thread(() -> {
				LOGGER.info(this.model + " Start Deallocating VM " + instanceId + " async");
				vm.deallocate();
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeallocatedVm", instanceId));
				LOGGER.info(this.model + " Finished Deallocating VM " + instanceId + " async");
			});
			thread.setName("Instance " + instanceId + " deallocate");
			thread.start();
			trackInstanceWork(instanceId, thread);
		}
	}
	
	@Override
	protected void terminateInstance(String instanceId, EngineRole engineRole) {
		if (!isVmReadyForCommands(instanceId))
		{
			LOGGER.info(this.model + " Skip trying to Delete instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeletingVm", instanceId));
			Thread thread = new Thread(() -> {
				// The disk, network interface and public IP of the VM are deleted separately
				// after the VM itself.
				String osDiskId = vm.osDiskId(); 
				String networkInterfaceId = vm.getPrimaryNetworkInterface().id(); 
				String publicIpId = null; 
				PublicIpAddress publicIpAddress = vm.getPrimaryNetworkInterface().primaryIPConfiguration().getPublicIpAddress();
				if (publicIpAddress != null) {
					publicIpId = publicIpAddress.id(); 
				}
				
				LOGGER.info(this.model + " Start Deleting VM " + instanceId);
				// If deleting the VM throws, the thread ends here, so none of the attached
				// resources are deleted and no "deleted" log is written.
				azureResourceManager.virtualMachines().deleteById(vm.id());
				
				// Each deletion below has its own try, so a failure only adds a warning to the log
				// and the remaining resources are still attempted.
				try {
					if (osDiskId != null) {
						LOGGER.info(this.model + " Start Deleting VM Disk" + osDiskId);
						azureResourceManager.disks().deleteById(osDiskId);
					}
				} catch(Exception e) {
					LOGGER.error("Cannot delete disk", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting", FormattingUtils.getExceptionPrintableMessage(e)));
				}
				
				try {
					if (networkInterfaceId != null) {
						LOGGER.info(this.model + " Start Deleting VM Network Interface" + networkInterfaceId);
						azureResourceManager.networkInterfaces().deleteById(networkInterfaceId);
					}
				} catch(Exception e) {
					LOGGER.error("Cannot delete network interface", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting", FormattingUtils.getExceptionPrintableMessage(e)));
				}
				
				try {
					if (publicIpId != null) {
						LOGGER.info(this.model + " Start Deleting VM Public IP" + publicIpId);
						azureResourceManager.publicIpAddresses().deleteById(publicIpId);
					}
				} catch(Exception e) {
					LOGGER.error("Cannot delete public IP", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting", FormattingUtils.getExceptionPrintableMessage(e)));
				}
				
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeletedVm", instanceId));
				LOGGER.info(this.model + " Finished deleting VM " + instanceId + " async");
			});
			thread.setName("Instance " + instanceId + " delete");
			thread.start();
			trackInstanceWork(instanceId, thread);
		}
	}
	
	@Override
	protected Set<String> getLaunchedInstanceIdsByTag(EngineRole engineRole) {
		Set<String> instanceIds = new HashSet<>();
		try {
			String tagName = "automate:engine:"+engineRole.name()+":resourcePoolId";
			String tagValue = this.model.getId();
			
			return getInstancesWithTags(tagName, tagValue);

		} catch (Exception e) {
			LOGGER.error("Cannot get " + engineRole + " instance details", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		return instanceIds;
	}
	
	@Override
	protected Set<String> getInstancesWithTags(EngineRole engineRole) {
		Set<String> instanceIds = new HashSet<>();
		try {
			AzureResourcePoolSettings azureSettings = null;
			switch (engineRole) {
			case MAIN:
				azureSettings = this.model.getCloudSettings().getAzureSettings(); 
				break;
			case REMOTE:
				azureSettings = this.model.getCloudSettings().getRemoteAzureSettings();
				break;
			default:
				break;
			}
			return getInstancesWithTags(azureSettings.getTagName(), azureSettings.getTagValue());
		} catch (Exception e) {
			LOGGER.error("Cannot get " + engineRole + " instances by tags", e);
			model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		
		return instanceIds;
	}
	
	/**
	 * Reads only the cached list and makes no Azure call. Returns an empty set when the tag name
	 * is missing or empty or the value is null. VMs without the tag yield null, which never equals
	 * the non-null filter value.
	 */
	private Set<String> getInstancesWithTags(String filterTagName, String filterTagValue) {
		Set<String> instanceIds = new HashSet<>();
		
		if (filterTagName == null || filterTagName.length() == 0 || filterTagValue == null) {
			return instanceIds;
		}
		
		for (VirtualMachine vm : vms) {
			try {
				String tagValue = vm.tags().get(filterTagName);
				if (filterTagValue.equals(tagValue)) {
					String vmId = vm.id();
					String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
					instanceIds.add(vmName);
				}
			} catch (Exception e) {
				LOGGER.error(this.model + " Cannot test VM " + vm + " tags.", e);
			}
		}
		
		return instanceIds;
	}

	/**
	 * Null until the first successful connection sets it.
	 */
	public String getSubscriptionId() {
		return this.subscriptionId;
	}
}
