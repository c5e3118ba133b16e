package com.ralravia.automate.utils.utilization;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.security.KeyEncryptor;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**<p>This is the primary data model for utilization information collected by the automation projects. The child
 * classes are mapped directly to json objects and the whole model is intended to be serialized to json.</p>
 * 
 * <p>Records that need to be kept as separate lists are fields of this class. Large record sets can be broken
 * into smaller chunks with {@link #split(int)}.</p>
 */
public class UtilizationRecords implements Cloneable, Serializable{
	
	/** This is the Identifier that gets applied and used as a key for the full set of utilization records.
	 * */
	private String id;  
	
	/** Clients are the code modules or specific versions of the automation used in an operation. */
	private Set<Client> clients;
	
	/** DataRepositories are the representation of a specific network/drive/path repository that contained data to be ingested in an operation */
	private Set<DataRepository> dataRepositories;
	
	/** DataSets are the representation of a specific grouping of input data */
	private Set<DataSet> dataSets;
	
	/** Transfer records */
	private Set<Transfer> transfers;
	
	/** Volume records of transfers */
	private Set<TransferVolume> transferVolumes;
	
	/** An engine represents a machine this particular client application ran on for an operation */
	private Set<Engine> engines;

	/** An execution profile represents a configuration being used to execute process related tasks */
	private Set<ExecutionProfile> executionProfiles;
	
	/** A Job represents a specific batch of data that passed through this client */
	private Set<Job> jobs;
	
	/** Libraries loaded as part of the core utilities */
	private Set<Library> libraries;
	
	/** Matters used to organize cases so that individual operations can be mapped to a business purpose */
	private Set<Matter> matters;
	
	/** Nuix cases that were processed to support a job */ 
	private Set<NuixCase> nuixCases;
	
	/** Relativity workspace details, if Relativity was used */
	private Set<RelativityWorkspace> relativityWorkspaces;
	
	/** Operations represent discrete units of work, each possibly carrying its own nested utilization records */
	private Set<Operation> operations;
	
	/** Resource Pools represent groups of engines used to complete work */
	private Set<ResourcePool> resourcePools;
	
	/** Servers involved in the processing */
	private Set<Server> servers;
	
	/** Sessions established to support data processing */
	private Set<Session> sessions;
	
	/** Workflows that were run */
	private Set<Workflow> workflows;
	
	/** Users or automation processes identified in these records */
	private Set<User> users;
	
	/** Detailed activity records */
	private Set<ActivityDetails> activityDetails;
	
	/** A record of a discrete activity being completed at the Nuix Case level */  
	private Set<Activity> activities;
	
	/** A collection of stats from a Nuix Case */
	private List<NuixCaseStat> nuixCaseStats;
	
	/** A collection of licenses that were captured during an operation */
	private Set<License> licenses;
	
	/** Organizations captured */
	private Set<Organization> organizations;
	
	/** Collection tasks captured */
	private Set<Collection> collections;
	
	/** Targets of collection tasks */
	private Set<CollectionTarget> collectionTargets;
	
	/** Legal holds captured */
	private Set<LegalHold> legalHolds;
	
	/** Notices, for example regarding a legal hold */
	private Set<Notice> notices;
	
	/** Notices sent to custodians */
	private Set<CustodianNotice> custodianNotices;
	
	/** Activities that moved custodians between notice states */
	private Set<CustodianActivity> custodianActivities;
	
	/** Collects records of pricing events */
	private Set<ConsumptionEvent> consumptionEvents;
	
	/** Properties as key/value pairs used to associate metadata to this run. */
	private Map<String,String> properties;

	/** Create a deep clone of this object.
	 * @return The cloned object.
	 */
	@Override
	public UtilizationRecords clone() {
		// The copy is made with a round trip through JSON, so only fields that Gson serializes are
		// copied. Transient fields are not kept, and the result shares no objects with the
		// original.
		final Gson gson = new Gson();
		// The result is always a plain UtilizationRecords, even when this object is a subclass.
		// Fields that only the subclass declares are lost.
		return gson.fromJson(gson.toJson(this), UtilizationRecords.class);
	}


	/**
	 * Get set of clients.
	 * @return Set of clients.
	 */
	public Set<Client> getClients() {
		return clients;
	}


	/**
	 * Set clients.
	 * @param clients Set of clients.
	 */
	public void setClients(Set<Client> clients) {
		this.clients = clients;
	}


	/**
	 * Get set of dataRepository.
	 * @return Set of dataRepository.
	 */
	public Set<DataRepository> getDataRepositories() {
		return dataRepositories;
	}


	/**
	 * Set dataRepositories.
	 * @param dataRepositories Set of dataRepositories.
	 */
	public void setDataRepositories(Set<DataRepository> dataRepositories) {
		this.dataRepositories = dataRepositories;
	}


	/**
	 * Get set of dataSets.
	 * @return Set of dataSets.
	 */
	public Set<DataSet> getDataSets() {
		return dataSets;
	}


	/**
	 * Set dataSets.
	 * @param dataSets Set of dataSets.
	 */
	public void setDataSets(Set<DataSet> dataSets) {
		this.dataSets = dataSets;
	}


	/**
	 * Get set of engines.
	 * @return Set of engines.
	 */
	public Set<Engine> getEngines() {
		return engines;
	}


	/**
	 * Set engines.
	 * @param engines Set of engines.
	 */
	public void setEngines(Set<Engine> engines) {
		this.engines = engines;
	}


	/**
	 * Get set of executionProfiles.
	 * @return Set of executionProfiles.
	 */
	public Set<ExecutionProfile> getExecutionProfiles() {
		return executionProfiles;
	}


	/**
	 * Set executionProfiles.
	 * @param executionProfiles Set of executionProfiles.
	 */
	public void setExecutionProfiles(Set<ExecutionProfile> executionProfiles) {
		this.executionProfiles = executionProfiles;
	}


	/**
	 * Get set of jobs.
	 * @return Set of jobs.
	 */
	public Set<Job> getJobs() {
		return jobs;
	}


	/**
	 * Set jobs.
	 * @param jobs Set of jobs.
	 */
	public void setJobs(Set<Job> jobs) {
		this.jobs = jobs;
	}


	/**
	 * Get set of libraries.
	 * @return Set of libraries.
	 */
	public Set<Library> getLibraries() {
		return libraries;
	}


	/**
	 * Set libraries.
	 * @param libraries Set of libraries.
	 */
	public void setLibraries(Set<Library> libraries) {
		this.libraries = libraries;
	}


	/**
	 * Get set of matters.
	 * @return Set of matters.
	 */
	public Set<Matter> getMatters() {
		return matters;
	}


	/**
	 * Set matters.
	 * @param matters Set of matters.
	 */
	public void setMatters(Set<Matter> matters) {
		this.matters = matters;
	}


	/**
	 * Get set of nuix cases.
	 * @return Set of nuix cases.
	 */
	public Set<NuixCase> getNuixCases() {
		return nuixCases;
	}


	/**
	 * Set nuixCases.
	 * @param nuixCases Set of nuixCases.
	 */
	public void setNuixCases(Set<NuixCase> nuixCases) {
		this.nuixCases = nuixCases;
	}


	/**
	 * Get set of operations.
	 * @return Set of operations.
	 */
	public Set<Operation> getOperations() {
		return operations;
	}


	/**
	 * Set operations.
	 * @param operations Set of operations.
	 */
	public void setOperations(Set<Operation> operations) {
		this.operations = operations;
	}


	/**
	 * Get set of resourcePools.
	 * @return Set of resourcePools.
	 */
	public Set<ResourcePool> getResourcePools() {
		return resourcePools;
	}


	/**
	 * Set resourcePools.
	 * @param resourcePools Set of resourcePools.
	 */
	public void setResourcePools(Set<ResourcePool> resourcePools) {
		this.resourcePools = resourcePools;
	}


	/**
	 * Get set of servers.
	 * @return Set of servers.
	 */
	public Set<Server> getServers() {
		return servers;
	}


	/**
	 * Set servers.
	 * @param servers Set of servers.
	 */
	public void setServers(Set<Server> servers) {
		this.servers = servers;
	}


	/**
	 * Get set of sessions.
	 * @return Set of sessions.
	 */
	public Set<Session> getSessions() {
		return sessions;
	}


	/**
	 * Set sessions.
	 * @param sessions Set of sessions.
	 */
	public void setSessions(Set<Session> sessions) {
		this.sessions = sessions;
	}


	/**
	 * Get set of workflows.
	 * @return Set of workflows.
	 */
	public Set<Workflow> getWorkflows() {
		return workflows;
	}


	/**
	 * Set workflows.
	 * @param workflows Set of workflows.
	 */
	public void setWorkflows(Set<Workflow> workflows) {
		this.workflows = workflows;
	}


	/**
	 * Get set of users.
	 * @return Set of users.
	 */
	public Set<User> getUsers() {
		return users;
	}


	/**
	 * Set users.
	 * @param users Set of users.
	 */
	public void setUsers(Set<User> users) {
		this.users = users;
	}


	/**
	 * Get utilization record id.
	 * @return Utilization record ID.
	 */
	public String getId() {
		return id;
	}


	/**
	 * Set utilization record id.
	 * @param id Utilization record ID.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	
	/** Gets a string describing this object suitable for user a user facing string 
	 * @return A string that contains the id (if it exists) with a string describing what items exist in this object and how many
	 * */
	@Override
	public String toString() {
		// Records without an id are labelled "NoID", so the summary always starts with a single
		// token.
		if(id == null) {
			return "NoID " + toUserFriendlyString();
		}
		else {
			return id + " " + toUserFriendlyString();
		}
	}


	/**
	 * Get set of activityDetails.
	 * @return Set of activityDetails.
	 */
	public Set<ActivityDetails> getActivityDetails() {
		return activityDetails;
	}


	/**
	 * Set activityDetails.
	 * @param activityDetails Set of activityDetails.
	 */
	public void setActivityDetails(Set<ActivityDetails> activityDetails) {
		this.activityDetails = activityDetails;
	}


	/**
	 * Get list of nuix case stats, stats being arbitrary metric collection.
	 * @return List of nuix case stats.
	 */
	public List<NuixCaseStat> getNuixCaseStats() {
		return nuixCaseStats;
	}

	/**
	 * Sets nuix case stats the stat model class is intentionally very generic to capture many values.
	 * @param nuixCaseStats This collection of nuix case stats.
	 */
	public void setNuixCaseStats(List<NuixCaseStat> nuixCaseStats) {
		this.nuixCaseStats = nuixCaseStats;
	}

	/**
	 * Get licenses, of various products.
	 * @return License set of licenses.
	 */
	public Set<License> getLicenses() {
		return licenses;
	}

	/**
	 * Sets the licenses, of various products.
	 * @param licenses The licenses, of various products.
	 */
	public void setLicenses(Set<License> licenses) {
		this.licenses = licenses;
	}

	/**
	 * Get organizations captured. {@link Organization}
	 * @return The organizations captured.
	 */
	public Set<Organization> getOrganizations() {
		return organizations;
	}

	 /**
	 * Sets organizations captured. {@link Organization}
	 * @param organizations The organizations captured.
	 */
	public void setOrganizations(Set<Organization> organizations) {
		this.organizations = organizations;
	}

	/**
	 * Gets collections of information captured about a collection.
	 * @return The collections of information captured about a collection.
	 */
	public Set<Collection> getCollections() {
		return collections;
	}

	/**
	 * Sets collections of information captured about a collection.
	 * @param collections The collections of information captured about a collection.
	 */
	public void setCollections(Set<Collection> collections) {
		this.collections = collections;
	}

	/**
	 * Get collection targets captured.
	 * @return The collection targets captured.
	 */
	public Set<CollectionTarget> getCollectionTargets() {
		return collectionTargets;
	}

	/**
	 * Set the collection targets captured.
	 * @param collectionTargets The collection targets captured.
	 */
	public void setCollectionTargets(Set<CollectionTarget> collectionTargets) {
		this.collectionTargets = collectionTargets;
	}

	/**
	 * Get set of activities.
	 * @return Set of activities.
	 */
	public Set<Activity> getActivities() {
		return activities;
	}

	/**
	 * Set activities.
	 * @param activities Set of activities.
	 */
	public void setActivities(Set<Activity> activities) {
		this.activities = activities;
	}

	/**
	 * Get set of transfers.
	 * @return Set of transfers.
	 */
	public Set<Transfer> getTransfers() {
		return transfers;
	}

	/**
	 * Set transfers.
	 * @param transfers Set of transfers.
	 */
	public void setTransfers(Set<Transfer> transfers) {
		this.transfers = transfers;
	}

	/**
	 * Get records representing volume data for transfers.
	 * @return Transfer volume records.
	 */
	public Set<TransferVolume> getTransferVolumes() {
		return transferVolumes;
	}
	
	/**
	 * Set records representing volume data for transfers.
	 * @param transferVolumes Transfer volume records.
	 */
	public void setTransferVolumes(Set<TransferVolume> transferVolumes) {
		this.transferVolumes = transferVolumes;
	}

	/**
	 * Get set of legal holds
	 * @return Set of legal holds.
	 */
	public Set<LegalHold> getLegalHolds() {
		return legalHolds;
	}

	/**
	 * Set legal holds.
	 * @param legalHolds Set of legal holds.
	 */
	public void setLegalHolds(Set<LegalHold> legalHolds) {
		this.legalHolds = legalHolds;
	}

	/**
	 * Get set of notices.
	 * @return Set of notices.
	 */
	public Set<Notice> getNotices() {
		return notices;
	}

	/**
	 * Set notices.
	 * @param notices Set of notices.
	 */
	public void setNotices(Set<Notice> notices) {
		this.notices = notices;
	}

	/**
	 * Get set of custodian notices.
	 * @return Set of custodian notices.
	 */
	public Set<CustodianNotice> getCustodianNotices() {
		return custodianNotices;
	}

	/**
	 * Sets Set of custodian notices.
	 * @param custodianNotices Set of custodian notices.
	 */
	public void setCustodianNotices(Set<CustodianNotice> custodianNotices) {
		this.custodianNotices = custodianNotices;
	}

	/**
	 * Get set of custodian activities.
	 * @return Set of custodian activities.
	 */
	public Set<CustodianActivity> getCustodianActivities() {
		return custodianActivities;
	}

	/**
	 * Sets Set of custodian activities.
	 * @param custodianActivities Set of custodian activities.
	 */
	public void setCustodianActivities(Set<CustodianActivity> custodianActivities) {
		this.custodianActivities = custodianActivities;
	}

	/**
	 * Get consumption records.
	 * @return Get consumption records.
	 */
	public Set<ConsumptionEvent> getConsumptionEvents() {
		return consumptionEvents;
	}
	
	/**
	 * Set consumption record set.
	 * @param consumptionEvents Consumption record set.
	 */
	public void setConsumptionEvents(Set<ConsumptionEvent> consumptionEvents) {
		this.consumptionEvents = consumptionEvents;
	}

	/** Encrypts, replaces or removes the sensitive fields of these utilization records in place, depending on the
	 * settings. Nested utilization records of operations are processed the same way.
	 * @param encryptionKey The key used to encrypt the fields; if null or empty, the fields are removed instead of encrypted
	 * @param diagnosticLevel Fields are only encrypted when this is {@link DiagnosticLevel#OPTIONAL} and a key is given, otherwise they are removed
	 * @param replaceNamesWithIds If true, then names of clients and other objects are replaced with the type name followed by a short form of the object's id.
	 * @throws IOException If encryption fails
	 */
	public void encryptSensitiveProperties(final String encryptionKey, final DiagnosticLevel diagnosticLevel,final boolean replaceNamesWithIds) throws IOException {
		// Every change below is made in place on the records held by this object. Callers that
		// need the original values should clone first.
		UtilizationRecords utilizationRecords = this;

		String lEncryptionKey = encryptionKey;
		// An empty key is treated like a missing key. No encryptor is built, so every sensitive
		// field falls through to removal instead.
		if(lEncryptionKey != null && lEncryptionKey.length() == 0) {
			lEncryptionKey = null;
		}
		
		// This stays null unless a non-empty key was supplied. Every use of it is guarded by the
		// optional flag below.
		Encryptor encryptor = null;
		if(lEncryptionKey != null) {
			encryptor = new KeyEncryptor(lEncryptionKey);
		}
		
		// Encryption happens only when all three hold: the level is OPTIONAL, a non-empty key was
		// given, and names are not being replaced. Any other combination removes the sensitive
		// values. Because the key is checked here too, the encryptor is never used while it is
		// still null.
		final boolean diagnosticLevelOptional = diagnosticLevel != null && diagnosticLevel.equals(DiagnosticLevel.OPTIONAL) && encryptionKey != null && encryptionKey.length() > 0;
		
		// Clients ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getClients() != null) {
			for(Client client:utilizationRecords.getClients()) {
				// Replacing names takes precedence over encryption. Names are overwritten with the
				// type name and a short id, whatever the level or key.
				if(replaceNamesWithIds) {
					client.setClientName(Client.class.getSimpleName() + " " + FormattingUtils.getShortId(client.getClientId()));
				}
				else {
					if(diagnosticLevelOptional) {
						client.setClientName(encryptor.encrypt(client.getClientName()));
					}
					else {
						// The name is cleared rather than kept. Outside the optional encryption
						// case, no sensitive name leaves these records in readable form.
						client.setClientName(null);
					}
				}
			}
		}
		
		// DataRepositories ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getDataRepositories() != null) {
			for(DataRepository dataRepository:utilizationRecords.getDataRepositories()) {
				if(replaceNamesWithIds) {
					dataRepository.setDataRepositoryName(DataRepository.class.getSimpleName() + " " + FormattingUtils.getShortId(dataRepository.getDataRepositoryId()));
					// A placeholder path is written so the location still looks like a path. It is
					// built from the same short id as the name, so name and location stay paired.
					dataRepository.setDataRepositoryLocation("C:\\Temp\\" + DataRepository.class.getSimpleName() + " " + FormattingUtils.getShortId(dataRepository.getDataRepositoryId()));
				}
				else {
					if(diagnosticLevelOptional) {
						dataRepository.setDataRepositoryName(encryptor.encrypt(dataRepository.getDataRepositoryName()));
						dataRepository.setDataRepositoryLocation(encryptor.encrypt(dataRepository.getDataRepositoryLocation()));
					}
					else {
						dataRepository.setDataRepositoryName(null);
						dataRepository.setDataRepositoryLocation(null);
					}
				}
			}
		}
		
		// DataSets ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getDataSets() != null) {
			for(DataSet dataSet:utilizationRecords.getDataSets()) {
				if(replaceNamesWithIds) {
					dataSet.setDataSetName(DataSet.class.getSimpleName() + " " + FormattingUtils.getShortId(dataSet.getDataSetId()));
				}
				else {
					if(diagnosticLevelOptional) {
						dataSet.setDataSetName(encryptor.encrypt(dataSet.getDataSetName()));
					}
					else {
						dataSet.setDataSetName(null);
					}
				}
			}
		}
		
		// Engines ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getEngines() != null) {
			for(Engine engine:utilizationRecords.getEngines()) {
				if(replaceNamesWithIds) {
					engine.setEngineName(Engine.class.getSimpleName() + " " + FormattingUtils.getShortId(engine.getEngineId()));
				}
				else {
					if(diagnosticLevelOptional) {
						engine.setEngineName(encryptor.encrypt(engine.getEngineName()));
					}
					else {
						engine.setEngineName(null);
					}
				}
			}
		}
		
		// ExecutionProfiles ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getExecutionProfiles() != null) {
			for(ExecutionProfile executionProfile:utilizationRecords.getExecutionProfiles()) {
				if(replaceNamesWithIds) {
					executionProfile.setExecutionProfileName(ExecutionProfile.class.getSimpleName() + " " + FormattingUtils.getShortId(executionProfile.getExecutionProfileId()));
				}
				else {
					if(diagnosticLevelOptional) {
						executionProfile.setExecutionProfileName(encryptor.encrypt(executionProfile.getExecutionProfileName()));
					}
					else {
						executionProfile.setExecutionProfileName(null);
					}
				}
			}
		}
		
		// Jobs ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getJobs() != null) {
			for(Job job:utilizationRecords.getJobs()) {
				if(replaceNamesWithIds) {
					// These two generic job names carry no sensitive detail, so they are kept when
					// names are replaced. All other job names are replaced by the type name and a
					// short id. Job parameters are dropped either way in this mode.
					if(job.getJobName().equals("Automated Job") || job.getJobName().equals("Manual Job")) {
						//Leave as is
					}
					else {
						job.setJobName(Job.class.getSimpleName() + " " + FormattingUtils.getShortId(job.getJobId()));
					}
					// Parameters can hold arbitrary values, so they are dropped whenever names are
					// replaced.
					job.setJobParameters(null);
				}
				else {
					if(diagnosticLevelOptional) {
						job.setJobName(encryptor.encrypt(job.getJobName()));
						
						// Encrypt the job parameters
						Map<String, String> parameters = job.getJobParameters();
						// A missing parameter map stays missing. Encrypting only applies to
						// existing entries.
						if(parameters != null) {
							Map<String, String> encryptedParameters = new HashMap<>();
							for(Map.Entry<String, String> entry:parameters.entrySet()) {
								// Both the key and the value of each job parameter are encrypted,
								// so the map is rebuilt rather than updated in place. Two keys
								// that encrypt to the same text would collapse into one entry.
								final String encryptedName = encryptor.encrypt(entry.getKey());
								final String encryptedValue = encryptor.encrypt(entry.getValue());
								encryptedParameters.put(encryptedName, encryptedValue);
							}
							
							job.setJobParameters(encryptedParameters);
						}
					}
					else {
						// Name and parameters are cleared together, so neither a readable job name
						// nor its parameter values remain.
						job.setJobName(null);
						job.setJobParameters(null);
					}
				}
			}
		}
		
		// Collections ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getCollections() != null) {
			for(Collection collection:utilizationRecords.getCollections()) {
				if(replaceNamesWithIds) {
					collection.setCollectionName(Collection.class.getSimpleName() + " " + FormattingUtils.getShortId(collection.getCollectionId()));
				}
				else {
					if(diagnosticLevelOptional) {
						collection.setCollectionName(encryptor.encrypt(collection.getCollectionName()));
						
						// Encrypt the collection settings parameters
						Map<String, String> settings = collection.getCollectionSettings();
						// A missing settings map is left as is. An existing one is replaced by a
						// new map holding the encrypted values.
						if(settings != null) {
							Map<String, String> encryptedSettings = new HashMap<>();
							for(Map.Entry<String, String> entry:settings.entrySet()) {
								// Only the values of collection settings are encrypted. The
								// setting names are kept in clear text, unlike job parameters.
								final String encryptedValue = encryptor.encrypt(entry.getValue());
								encryptedSettings.put(entry.getKey(),encryptedValue);
							}
							
							collection.setCollectionSettings(encryptedSettings);
						}
					}
					else {
						// Settings are cleared together with the name.
						collection.setCollectionName(null);
						collection.setCollectionSettings(null);
					}
				}
			}
		}
		
		// Collection Targets ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getCollectionTargets() != null) {
			for(CollectionTarget collectionTarget:utilizationRecords.getCollectionTargets()) {
				if(replaceNamesWithIds) {
					// The target name is shortened from the collection id, not from a target id.
					// All targets of one collection therefore get the same replacement name.
					collectionTarget.setTargetName(CollectionTarget.class.getSimpleName() + " " + FormattingUtils.getShortId(collectionTarget.getCollectionId()));
				}
				else {
					if(diagnosticLevelOptional) {
						collectionTarget.setTargetName(encryptor.encrypt(collectionTarget.getTargetName()));
					}
					else {
						collectionTarget.setTargetName(null);
					}
				}
			}
		}
		
		// Users ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getUsers() != null) {
			for(User user:utilizationRecords.getUsers()) {
				if(replaceNamesWithIds) {
					user.setUserName(User.class.getSimpleName() + " " + FormattingUtils.getShortId(user.getUserId()));
				}
				else {
					if(diagnosticLevelOptional) {
						user.setUserName(encryptor.encrypt(user.getUserName()));
					}
					else {
						user.setUserName(null);
					}
				}
			}
		}
		
		// Libraries ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getLibraries() != null) {
			for(Library library:utilizationRecords.getLibraries()) {
				if(replaceNamesWithIds) {
					library.setLibraryName(Library.class.getSimpleName() + " " + FormattingUtils.getShortId(library.getLibraryId()));
				}
				else {
					if(diagnosticLevelOptional) {
						library.setLibraryName(encryptor.encrypt(library.getLibraryName()));
					}
					else {
						library.setLibraryName(null);
					}
				}
			}
		}
		
		// Matters ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getMatters() != null) {
			for(Matter matter:utilizationRecords.getMatters()) {
				if(replaceNamesWithIds) {
					matter.setMatterName(Matter.class.getSimpleName() + " " + FormattingUtils.getShortId(matter.getMatterId()));
				}
				else {
					if(diagnosticLevelOptional) {
						matter.setMatterName(encryptor.encrypt(matter.getMatterName()));
					}
					else {
						matter.setMatterName(null);
					}
				}
			}
		}
		
		// NuixCases ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getNuixCases() != null) {
			for(NuixCase nuixCase:utilizationRecords.getNuixCases()) {
				if(replaceNamesWithIds) {
					nuixCase.setNuixCaseName(NuixCase.class.getSimpleName() + " " + FormattingUtils.getShortId(nuixCase.getNuixCaseId()));
					// As with data repositories, the case location becomes a placeholder path that
					// is derived from the same short id as the case name.
					nuixCase.setNuixCaseLocation("C:\\Temp\\" + NuixCase.class.getSimpleName() + " " + FormattingUtils.getShortId(nuixCase.getNuixCaseId()));
				}
				else {
					if(diagnosticLevelOptional) {
						nuixCase.setNuixCaseName(encryptor.encrypt(nuixCase.getNuixCaseName()));
						nuixCase.setNuixCaseLocation(encryptor.encrypt(nuixCase.getNuixCaseLocation()));
					}
					else {
						nuixCase.setNuixCaseName(null);
						nuixCase.setNuixCaseLocation(null);
					}
				}
			}
		}
		
		// Relativity Workspaces ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getRelativityWorkspaces() != null) {
			for(RelativityWorkspace relativityWorkspace:utilizationRecords.getRelativityWorkspaces()) {
				if(replaceNamesWithIds) {
					// A workspace artifact id is not a string id like the others. Its hashCode is
					// turned into a string and then shortened. The same artifact id therefore
					// always gives the same replacement name.
					relativityWorkspace.setRelativityWorkspaceName(RelativityWorkspace.class.getSimpleName() + " " + FormattingUtils.getShortId(""+relativityWorkspace.getRelativityWorkspaceArtifactId().hashCode()));
				}
				else {
					if(diagnosticLevelOptional) {
						relativityWorkspace.setRelativityWorkspaceName(encryptor.encrypt(relativityWorkspace.getRelativityWorkspaceName()));
					}
					else {
						relativityWorkspace.setRelativityWorkspaceName(null);
					}
				}
			}
		}
		
		// Resource Pools ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getResourcePools() != null) {
			for(ResourcePool resourcePool:utilizationRecords.getResourcePools()) {
				if(replaceNamesWithIds) {
					resourcePool.setResourcePoolName(ResourcePool.class.getSimpleName() + " " + FormattingUtils.getShortId(resourcePool.getResourcePoolId()));
				}
				else {
					if(diagnosticLevelOptional) {
						resourcePool.setResourcePoolName(encryptor.encrypt(resourcePool.getResourcePoolName()));
					}
					else {
						resourcePool.setResourcePoolName(null);
					}
				}
			}
		}
		
		// Servers ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getServers() != null) {
			for(Server server:utilizationRecords.getServers()) {
				if(replaceNamesWithIds) {
					server.setServerName(Server.class.getSimpleName() + " " + FormattingUtils.getShortId(server.getServerId()));
				}
				else {
					if(diagnosticLevelOptional) {
						server.setServerName(encryptor.encrypt(server.getServerName()));
					}
					else {
						server.setServerName(null);
					}
				}
			}
		}
		
		// Workflows ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getWorkflows() != null) {
			for(Workflow workflow:utilizationRecords.getWorkflows()) {
				if(replaceNamesWithIds) {
					workflow.setWorkflowName(Workflow.class.getSimpleName() + " " + FormattingUtils.getShortId(workflow.getWorkflowId()));
				}
				else {
					if(diagnosticLevelOptional) {
						workflow.setWorkflowName(encryptor.encrypt(workflow.getWorkflowName()));
					}
					else {
						workflow.setWorkflowName(null);
					}
				}
			}
		}
		
		// Nuix Case Stats ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getNuixCaseStats() != null) {
			// Counts are per metric type, and they restart with every call and every nested set of
			// records.
			List<NuixCaseStat> nuixCaseStats = utilizationRecords.getNuixCaseStats();
			Map<String, Long> metricCount = new HashMap<>();
			// List order decides which number each stat receives when values are removed.
			for(NuixCaseStat nuixCaseStat:nuixCaseStats) {
				// Month stats keep their value in every mode. All other metric types are replaced,
				// encrypted or renumbered according to the settings.
				if(nuixCaseStat.getMetricType().equals("Month")) {
					//Month stats are left unchanged
				}
				else {
					if(replaceNamesWithIds) {
						// The stat value is parsed through UidUtils before it is shortened, so in
						// this mode the value has to be something UidUtils.fromString accepts.
						nuixCaseStat.setMetricValue(nuixCaseStat.getMetricType() + " " + FormattingUtils.getShortId(UidUtils.fromString(nuixCaseStat.getMetricValue()).toString()));
					}
					else {
						if(diagnosticLevelOptional) {
							nuixCaseStat.setMetricValue(encryptor.encrypt(nuixCaseStat.getMetricValue()));
						}
						else {
							// When values are removed, each stat value is replaced by its metric
							// type and a running number per type, in list order. This keeps stats
							// of the same type distinguishable without revealing them. For
							// example, three stats of type "Size" become "Size 1", "Size 2" and
							// "Size 3".
							Long count = metricCount.get(nuixCaseStat.getMetricType());
							if(count == null) {
								count = Long.valueOf(0L);
							}
							
							count++;
							
							metricCount.put(nuixCaseStat.getMetricType(), count);
							nuixCaseStat.setMetricValue(nuixCaseStat.getMetricType() + " " + count);
						}
					}
				}
			}
		}
		
		// Licenses ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getLicenses() != null ) {
			for(License license:utilizationRecords.getLicenses()) {
				if(replaceNamesWithIds) {
					license.setLicenseName(License.class.getSimpleName() + " " + FormattingUtils.getShortId(license.getLicenseId()));
				}
				else {
					if(diagnosticLevelOptional) {
						license.setLicenseName(encryptor.encrypt(license.getLicenseName()));
					}
					else {
						license.setLicenseName(null);
					}
				}
			}
		}
		
		// Organizations ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getOrganizations() != null ) {
			for(Organization organization:utilizationRecords.getOrganizations()) {
				if(replaceNamesWithIds) {
					organization.setOrganizationName(Organization.class.getSimpleName() + " " + FormattingUtils.getShortId(organization.getOrganizationId()));
				}
				else {
					if(diagnosticLevelOptional) {
						organization.setOrganizationName(encryptor.encrypt(organization.getOrganizationName()));
					}
					else {
						organization.setOrganizationName(null);
					}
				}
			}
		}
		
		// Operations ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getOperations() != null) {
			// Operations carry their own nested records. Those are processed separately, and only
			// when present.
			for(Operation operation:utilizationRecords.getOperations()) {
				UtilizationRecords operationUtilizationRecords = operation.getUtilizationRecords();
				if(operationUtilizationRecords != null) {
					// Nested records are processed with the caller's original key, not the
					// normalized one. An empty key still means removal at every level, because the
					// nested call normalizes it the same way. This recursion goes as deep as
					// operations nest, and each level changes its own records in place.
					operationUtilizationRecords.encryptSensitiveProperties(encryptionKey, diagnosticLevel, replaceNamesWithIds);
				}
			}
		}
		
		// Legal Holds ---------------------------------------------------------------------------------------------------------------------
		if(utilizationRecords.getLegalHolds() != null) {
			for(LegalHold legalHold:utilizationRecords.getLegalHolds()) {
				if(replaceNamesWithIds) {
					legalHold.setLegalHoldName(LegalHold.class.getSimpleName() + " " + FormattingUtils.getShortId(legalHold.getLegalHoldId()));
				}
				else {
					if(diagnosticLevelOptional) {
						legalHold.setLegalHoldName(encryptor.encrypt(legalHold.getLegalHoldName()));
					}
					else {
						legalHold.setLegalHoldName(null);
					}
				}
			}
		}
	}
	
	/** Splits this {@link UtilizationRecords} using a default maximum of 16 records per chunk.
	 * @return This {@link UtilizationRecords} broken up into Json component batches as a List of {@link UtilizationRecords}
	 */
	public List<UtilizationRecords> split(){
		// The default maximum is 16 records per chunk.
		return split(16);
	}

	/** Splits this {@link UtilizationRecords} into several smaller {@link UtilizationRecords}, each holding a single record type and at most about the given number of records, to be serialized to Json as a single "chunk" of batched data.
	 * @param maxRecords The maximum number of records to be serialized to Json as a single "chunk" of batched data.
	 * @return This {@link UtilizationRecords} broken up into Json component batches as a List of {@link UtilizationRecords}
	 */
	public List<UtilizationRecords> split(int maxRecords){
		// Record types whose collection is null are skipped entirely. Empty collections also
		// produce no chunks, so an object with no records splits into an empty list.
		List<UtilizationRecords> results = new ArrayList<UtilizationRecords>();

		// Consumption events are chunked first, so their chunks lead the results list.
		if(consumptionEvents != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(ConsumptionEvent consumptionEvent:consumptionEvents) {
				// The chunk limit is checked before each record is added, so a new chunk starts
				// only when there is a record to put in it. No empty chunk is ever produced. With
				// maxRecords 16 and 40 events, the chunks hold 16, 16 and 8 records.
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					// Each chunk gets a fresh set that holds only one record type. The records
					// themselves are shared with this object, not copied, so changing a record in
					// a chunk also changes it here.
					utilizationArrays.setConsumptionEvents(new HashSet<ConsumptionEvent>());
					results.add(utilizationArrays);
					// Each chunk's id is the parent id plus the id of the first record placed in
					// it. If the parent id is null, the prefix reads "null".
					utilizationArrays.setId(id + "-" + consumptionEvent.getConsumptionEventId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					// The note number is the chunk's position in the whole results list, counting
					// chunks of every type. It is not a count within this record type. Any NOTES
					// value the parent already has is appended after " / ".
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Consumption " + results.size() + previousNotes);
				}
				
				utilizationArrays.getConsumptionEvents().add(consumptionEvent);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(clients != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Client client:clients) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setClients(new HashSet<Client>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + client.getClientId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Client " + results.size() + previousNotes);
				}
				
				utilizationArrays.getClients().add(client);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(dataRepositories != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(DataRepository dataRepository:dataRepositories) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setDataRepositories(new HashSet<DataRepository>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + dataRepository.getDataRepositoryId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Data Repository " + results.size() + previousNotes);
				}
				
				utilizationArrays.getDataRepositories().add(dataRepository);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(dataSets != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(DataSet dataSet:dataSets) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setDataSets(new HashSet<DataSet>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + dataSet.getDataSetId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "DataSet " + results.size() + previousNotes);
				}
				
				utilizationArrays.getDataSets().add(dataSet);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(transfers != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Transfer transfer:transfers) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setTransfers(new HashSet<Transfer>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + transfer.getTransferId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Transfer " + results.size() + previousNotes);
				}
				
				utilizationArrays.getTransfers().add(transfer);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(transferVolumes != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(TransferVolume transferVolume:transferVolumes) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setTransferVolumes(new HashSet<TransferVolume>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + transferVolume.getTransferId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "TransferVolume " + results.size() + previousNotes);
				}
				
				utilizationArrays.getTransferVolumes().add(transferVolume);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(engines != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Engine engine:engines) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setEngines(new HashSet<Engine>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + engine.getEngineId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Engine " + results.size() + previousNotes);
				}
				
				utilizationArrays.getEngines().add(engine);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(executionProfiles != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(ExecutionProfile executionProfile:executionProfiles) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setExecutionProfiles(new HashSet<ExecutionProfile>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + executionProfile.getExecutionProfileId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "ExecutionProfile " + results.size() + previousNotes);
				}
				
				utilizationArrays.getExecutionProfiles().add(executionProfile);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(jobs != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Job job:jobs) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setJobs(new HashSet<Job>());
					results.add(utilizationArrays);
					utilizationArrays.setId(id + "-" + job.getJobId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Job " + results.size() + previousNotes);
				}
				
				utilizationArrays.getJobs().add(job);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(libraries != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Library library:libraries) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setLibraries(new HashSet<Library>());
					utilizationArrays.setId(id + "-" + library.getLibraryId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Library " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getLibraries().add(library);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(matters != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Matter matter:matters) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setMatters(new HashSet<Matter>());
					utilizationArrays.setId(id + "-" + matter.getMatterId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Matter " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getMatters().add(matter);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(nuixCases != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(NuixCase nuixCase:nuixCases) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setNuixCases(new HashSet<NuixCase>());
					utilizationArrays.setId(id + "-" + nuixCase.getNuixCaseId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "NuixCase " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getNuixCases().add(nuixCase);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(relativityWorkspaces != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(RelativityWorkspace relativityWorkspace:relativityWorkspaces) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setRelativityWorkspaces(new HashSet<RelativityWorkspace>());
					utilizationArrays.setId(id + "-" + relativityWorkspace.getRelativityWorkspaceArtifactId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "RelativityWorkspace " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getRelativityWorkspaces().add(relativityWorkspace);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(operations != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Operation operation:operations) {
				// An operation's weight can push the count past maxRecords. The check only runs
				// before the next operation is added, so one chunk can hold more than maxRecords
				// worth of weight, but never more than one operation past the limit.
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setOperations(new HashSet<Operation>());
					utilizationArrays.setId(id + "-" + operation.getOperationId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					// The note reflects how many chunks exist before this one is added to the
					// results.
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Operation " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getOperations().add(operation);
				
				//Operations with many settings or mime type volumes count as extra records
				if(operation.getOperationSettings() != null) {
					// Operations are weighted by their size as well as counted. Every 5 settings
					// and every 5 mime type volumes add one to the count, so large operations fill
					// a chunk sooner. For example, an operation with 12 settings and 7 mime type
					// volumes counts as 1 + 12/5 + 7/5 = 1 + 2 + 1 = 4 records.
					count += operation.getOperationSettings().size()/5;
				}
				
				if(operation.getMimeTypeVolumes() != null) {
					count += operation.getMimeTypeVolumes().size()/5;
				}
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(resourcePools != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(ResourcePool resourcePool:resourcePools) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setResourcePools(new HashSet<ResourcePool>());
					utilizationArrays.setId(id + "-" + resourcePool.getResourcePoolId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "ResourcePool " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getResourcePools().add(resourcePool);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(servers != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Server server:servers) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setServers(new HashSet<Server>());
					utilizationArrays.setId(id + "-" + server.getServerId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Server " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getServers().add(server);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(sessions != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Session session:sessions) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setSessions(new HashSet<Session>());
					utilizationArrays.setId(id + "-" + session.getSessionId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Session " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getSessions().add(session);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(workflows != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Workflow workflow:workflows) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setWorkflows(new HashSet<Workflow>());
					utilizationArrays.setId(id + "-" + workflow.getWorkflowId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Workflow " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getWorkflows().add(workflow);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(users != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(User user:users) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setUsers(new HashSet<User>());
					utilizationArrays.setId(id + "-" + user.getUserId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "User " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getUsers().add(user);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(activityDetails != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(ActivityDetails activityDetail:activityDetails) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setActivityDetails(new HashSet<ActivityDetails>());
					// Activity detail chunks join the parent id and the activity key with a double
					// dash.
					utilizationArrays.setId(id + "--" + activityDetail.getActivityKey());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "ActivityDetail " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getActivityDetails().add(activityDetail);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(activities != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Activity activity:activities) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setActivities(new HashSet<Activity>());
					utilizationArrays.setId(id + "-" + activity.getActivityKey());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Activity " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getActivities().add(activity);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(nuixCaseStats != null) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(NuixCaseStat nuixCaseStat:nuixCaseStats) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					// Stats are kept in a list, so duplicates survive splitting, unlike the
					// set-backed record types.
					utilizationArrays.setNuixCaseStats(new ArrayList<NuixCaseStat>());
					// Stats have no id of their own, so the chunk id is built from the case id,
					// metric type and metric value of the first stat, joined with no separator.
					utilizationArrays.setId(id + "-" + nuixCaseStat.getNuixCaseId() + nuixCaseStat.getMetricType() + nuixCaseStat.getMetricValue());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "NuixCaseStat " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getNuixCaseStats().add(nuixCaseStat);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(licenses != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(License license:licenses) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setLicenses(new HashSet<License>());
					utilizationArrays.setId(id + "-" + license.getLicenseId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "License " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getLicenses().add(license);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(organizations != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Organization organization:organizations) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setOrganizations(new HashSet<Organization>());
					utilizationArrays.setId(id + "-" + organization.getOrganizationId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Organization " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getOrganizations().add(organization);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(collections != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Collection collection:collections) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setCollections(new HashSet<Collection>());
					utilizationArrays.setId(id + "-" + collection.getCollectionId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Collection " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getCollections().add(collection);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(collectionTargets != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(CollectionTarget collectionTarget:collectionTargets) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setCollectionTargets(new HashSet<CollectionTarget>());
					utilizationArrays.setId(id + "-" + collectionTarget.getTargetId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "CollectionTarget " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getCollectionTargets().add(collectionTarget);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(legalHolds != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(LegalHold legalHold:legalHolds) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setLegalHolds(new HashSet<LegalHold>());
					utilizationArrays.setId(id + "-" + legalHold.getLegalHoldId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "LegalHold " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getLegalHolds().add(legalHold);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(notices != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(Notice notice:notices) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setNotices(new HashSet<Notice>());
					utilizationArrays.setId(id + "-" + notice.getNoticeId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "Notice " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getNotices().add(notice);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(custodianNotices != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(CustodianNotice custodianNotice:custodianNotices) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setCustodianNotices(new HashSet<CustodianNotice>());
					utilizationArrays.setId(id + "-" + custodianNotice.getCustodianNoticeId());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "CustodianNotice " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getCustodianNotices().add(custodianNotice);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		if(custodianActivities != null ) {
			UtilizationRecords utilizationArrays = null;
			int count = 0;
			for(CustodianActivity custodianActivity:custodianActivities) {
				if(count >= maxRecords) {
					count = 0;
					utilizationArrays = null;
				}
				
				if(utilizationArrays == null) {
					utilizationArrays = new UtilizationRecords();
					utilizationArrays.setCustodianActivities(new HashSet<CustodianActivity>());
					utilizationArrays.setId(id + "-" + custodianActivity.getActivityKey());
					
					final String previousNotes = computePreviousNotes();
					
					utilizationArrays.properties = new HashMap<>();
					utilizationArrays.properties.put(UtilizationProperty.NOTES.name(), "CustodianActivity " + results.size() + previousNotes);
					results.add(utilizationArrays);
				}
				
				utilizationArrays.getCustodianActivities().add(custodianActivity);
				
				//Increment count because we just added a record
				count++;
			}
		}
		
		
		
		// The parent's properties are copied into every chunk after the NOTES entry was written. A
		// NOTES value in the parent therefore overwrites the per-chunk note computed above.
		for(UtilizationRecords utilizationComponent:results) {
			// A chunk always has non-null properties, even when the parent has none.
			if(utilizationComponent.getProperties() == null) {
				utilizationComponent.setProperties(new HashMap<>());
			}
			
			if(properties != null) {
				utilizationComponent.getProperties().putAll(properties);
			}
		}

		// The chunks keep the record-type order used above. Within a type, order follows the
		// iteration order of the source collection.
		return results;
	}
	
	// Returns the existing NOTES property prefixed with " / " (or an empty string if there is none) so that a
	// split up record can carry the notes of the original record
	private String computePreviousNotes() {
		// Null properties or a missing NOTES entry both give an empty suffix, so a note never ends
		// in a dangling separator.
		String previousNotes = "";
		
		if(properties != null) {
			// Only the NOTES entry is used. Other properties are copied onto chunks later, in
			// split.
			previousNotes = properties.get(UtilizationProperty.NOTES.name());
			if(previousNotes == null) {
				previousNotes = "";
			}
			else {
				// The separator keeps the chunk's own label apart from the inherited note. For
				// example, "Client 3" with an existing note "run A" becomes "Client 3 / run A".
				previousNotes = " / " + previousNotes;
			}
		}
		return previousNotes;
	}
	
	/** Gets a string describing this object suitable for user a user facing string 
	 * If a certain object record type is missing, it will not appear in the summary.
	 * @return A string describing the count of objects in this {@link UtilizationRecords} object. 
	 * */
	public String toUserFriendlyString(){
		// Only non-null collections are listed, each with its size. An empty collection still
		// shows as zero, which tells it apart from one that is absent.
		StringBuilder stringBuilder = new StringBuilder();
		
		// The summary always starts with "Utilization", even when no collections are present.
		stringBuilder.append("Utilization");
		
		if(consumptionEvents != null) {
			stringBuilder.append(" consumptionEvents:"+consumptionEvents.size());
		}
		
		if(clients != null) {
			stringBuilder.append(" clients:"+clients.size());
		}
		
		if(dataRepositories!=null) {
			stringBuilder.append(" dataRepositories:"+dataRepositories.size());			
		}

		if(dataSets!=null) {
			stringBuilder.append(" dataSets:"+dataSets.size());			
		}

		if(transfers!=null) {
			stringBuilder.append(" transfers:"+transfers.size());			
		}
		
		if(transferVolumes!=null) {
			stringBuilder.append(" transferVolumes:"+transferVolumes.size());
		}

		if(engines!=null) {
			stringBuilder.append(" engines:"+engines.size());
		}
		
		if(executionProfiles!=null) {
			stringBuilder.append(" executionProfiles:"+executionProfiles.size());
		}

		if(jobs!=null) {
			stringBuilder.append(" jobs:"+jobs.size());
		}
		
		if(libraries!=null) {
			stringBuilder.append(" libraries:"+libraries.size());			
		}

		if(matters!=null) {
			stringBuilder.append(" matters:"+matters.size());			
		}
		
		if(nuixCases!=null) {
			stringBuilder.append(" nuixCases:"+nuixCases.size());			
		}
		
		if(relativityWorkspaces!=null) {
			stringBuilder.append(" relativityWorkspaces:"+relativityWorkspaces.size());
		}

		if(operations!=null) {
			stringBuilder.append(" operations:"+operations.size());
		}

		if(resourcePools!=null) {
			stringBuilder.append(" resourcePools:"+resourcePools.size());			
		}

		if(servers!=null) {
			stringBuilder.append(" servers:"+servers.size());			
		}
		
		if(sessions!=null) {
			stringBuilder.append(" sessions:"+sessions.size());			
		}
		
		
		if(workflows!=null) {
			stringBuilder.append(" workflows:"+workflows.size());
		}

		if(users!=null) {
			stringBuilder.append(" users:"+users.size());
		}

		if(activityDetails!=null) {
			stringBuilder.append(" activityDetails:"+activityDetails.size());
		}
		
		if(activities!=null) {
			stringBuilder.append(" activities:"+activities.size());
		}

		if(nuixCaseStats!=null) {
			stringBuilder.append(" nuixCaseStats:"+nuixCaseStats.size());
		}

		if(licenses!=null) {
			stringBuilder.append(" licenses:"+licenses.size());
		}

		if(organizations!=null) {
			stringBuilder.append(" organizations:"+organizations.size());
		}

		if(collections!=null) {
			stringBuilder.append(" collections:"+collections.size());
		}

		if(collectionTargets!=null) {
			stringBuilder.append(" collectionTargets:"+collectionTargets.size());
		}

		if(legalHolds!=null) {
			stringBuilder.append(" legalHolds:"+legalHolds.size());
		}
		
		if(notices!=null) {
			stringBuilder.append(" notices:"+notices.size());
		}
		
		if(custodianNotices!=null) {
			stringBuilder.append(" custodianNotices:"+custodianNotices.size());
		}
		
		if(custodianActivities!=null) {
			stringBuilder.append(" custodianActivities:"+custodianActivities.size());
		}
		
		return stringBuilder.toString();
	}
	
	/** Gets Set of RelativityWorkspaces
	 * @return Set of RelativityWorkspaces
	 */
	public Set<RelativityWorkspace> getRelativityWorkspaces() {
		return relativityWorkspaces;
	}

	/** Sets Set of RelativityWorkspaces
	 * @param relativityWorkspaces Set of RelativityWorkspaces
	 */
	public void setRelativityWorkspaces(Set<RelativityWorkspace> relativityWorkspaces) {
		this.relativityWorkspaces = relativityWorkspaces;
	}

	/** Gets Map of properties 
	 * @return Map of properties 
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** Sets Map of properties 
	 * @param properties Map of properties
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
