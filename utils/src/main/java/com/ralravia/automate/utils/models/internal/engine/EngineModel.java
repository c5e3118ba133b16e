/*
 * Holds the state of one engine as a serializable model: its identity, server, licence, worker
 * counts, versions, status with error text and time, running or bootstrapping job, tags, priority
 * and execution modes. setStatus stamps the error time whenever the status becomes ERROR or
 * WARNING, and appendErrorLine builds up multi-line error text under the object's lock. The copy
 * constructor duplicates most fields and gives the copy its own tag map. compareTo sorts engines
 * by name and id, toString builds a one-line label, and a counter tracks consecutive failed starts
 * of a single job.
 */
package com.ralravia.automate.utils.models.internal.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EngineModel extends UserPermissionModel implements Comparable<EngineModel>, Serializable 
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineModel.class);

	private String id;
	private String name;
	private String serverId;
	private String nuixLicenceSourceId;
	private String executionProfileId;
	private Integer targetNuixWorkers;
	private Integer minNuixWorkers;
	private Integer acquiredWorkers;

	private String nuixVersion;
	private String javaVersion;
	private String nuixLicenceType;

	private EngineStatus status;
	private String error;
	/**
	 * Milliseconds since the epoch, set only by setErrorTime; it stays 0 until the status first
	 * becomes ERROR or WARNING and keeps its last value after later status changes.
	 */
	private long errorTime;
	private Double runningJobPercentageComplete;
	
	private Map<String, String> tags;
	private Priority priority;

	private String runningJobId;
	private String bootstrappingJobId;	// if status is Pending, indicates which job is bootstrapping the engine

	private String logFile;
	private boolean workerAgentOnly;
	
	private ExecutionMode currentExecutionMode;
	private ExecutionMode supportedExecutionMode; // Defaults to AUTOMATE_NUIX when not set
	
	private String licenseSessionId;

	/**
	 * Works with jobInitFailureJobId: it goes up only while the same job keeps failing and is 0
	 * after resetJobInitFailureCount.
	 */
	private int jobInitFailureCount;
	private String jobInitFailureJobId;	// the job whose starts failed jobInitFailureCount times in a row
	
	/**
	 * Orders engines by name and id, ignoring case; engines without a name sort first, by id
	 */
	@Override
	public int compareTo(final EngineModel o) 
	{

		// An engine with a null name sorts before any named engine; two such engines are ordered
		// by id.
		if (o.getName() == null || name == null)
		{
			if (name != null)
			{
				return 1;
			}
			if (o.getName() != null)
			{
				return -1;
			}
			// String.valueOf turns a null id into the text "null", so two unnamed engines compare
			// without a NullPointerException; ids "B2" and "a1" order "a1" first once lowercased.
			return String.valueOf(id).toLowerCase().compareTo(String.valueOf(o.id).toLowerCase());
		}
		// Name and id are joined before comparing, so engines with the same name are ordered by
		// id: "Alpha"+"7" against "alpha"+"3" gives "alpha7" > "alpha3", and the second engine
		// sorts first.
		return (name + id).toLowerCase().compareTo((o.name + o.id).toLowerCase());
	}

	/**
	 * Copies only the fields assigned below; error time, bootstrapping job, supported execution
	 * mode, licence session and job-start failure fields keep their defaults in the new object.
	 */
	public EngineModel(EngineModel copy) 
	{
		this.id = copy.id;
		this.name = copy.name;
		this.serverId = copy.serverId;
		this.nuixLicenceSourceId = copy.nuixLicenceSourceId;
		this.executionProfileId = copy.executionProfileId;
		this.targetNuixWorkers = copy.targetNuixWorkers;
		this.minNuixWorkers = copy.minNuixWorkers;
		this.acquiredWorkers = copy.acquiredWorkers;
		this.nuixVersion = copy.nuixVersion;
		this.javaVersion = copy.javaVersion;
		this.status = copy.status;
		this.priority = copy.priority;
		this.error = copy.error;
		this.nuixLicenceType = copy.nuixLicenceType;
		this.runningJobPercentageComplete =copy.runningJobPercentageComplete;

		// The copy gets a fresh HashMap even when the source has no tags, so its tags are never
		// null and adding or removing entries does not change the source's map.
		this.tags = new HashMap<>();
		if (copy.tags != null)
		{
			this.tags.putAll(copy.tags);
		}
		this.runningJobId = copy.runningJobId;
		this.logFile = copy.logFile;
		this.workerAgentOnly = copy.workerAgentOnly;
		
		this.currentExecutionMode = copy.currentExecutionMode;
	}


	public int getJobInitFailureCount()
	{
		return jobInitFailureCount;
	}

	/**
	 * Counts the failed starts of one job in a row; a failure of another job starts the count again
	 * at 1.
	 */
	public void incrementJobInitFailureCount(String jobId)
	{
		// A null jobId throws a NullPointerException here. Calls with "A", "A", "B" leave the
		// count at 1, then 2, then 1 for "B", because the first call finds no stored job and takes
		// the else branch.
		if (jobId.equals(jobInitFailureJobId))
		{
			jobInitFailureCount++;
		}
		else
		{
			jobInitFailureJobId = jobId;
			jobInitFailureCount = 1;
		}
	}

	public void resetJobInitFailureCount()
	{
		jobInitFailureCount = 0;
		jobInitFailureJobId = null;
	}

	public long getErrorTime() 
	{
		return errorTime;
	}

	public void setErrorTime() 
	{
		// Epoch milliseconds do not depend on the time zone, so UTC only fixes the zone of the
		// DateTime object itself.
		this.errorTime = DateTime.now(DateTimeZone.UTC).getMillis();
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public EngineModel() 
	{
	}

	public String getNuixLicenceType() 
	{
		return nuixLicenceType;
	}

	public void setNuixLicenceType(String nuixLicenceType) 
	{
		this.nuixLicenceType = nuixLicenceType;
	}

	public String getServerId() 
	{
		return serverId;
	}

	public void setServerId(String serverId) 
	{
		this.serverId = serverId;
	}

	public String getId() 
	{
		return id;
	}

	public void setId(String id) 
	{
		this.id = id;
	}

	public Double getRunningJobPercentageComplete() 
	{
		return runningJobPercentageComplete;
	}

	public void setRunningJobPercentageComplete(Double runningJobPercentageComplete) 
	{
		this.runningJobPercentageComplete = runningJobPercentageComplete;
	}

	@JsonProperty
	public String getName() 
	{
		return name;
	}

	@JsonProperty
	public void setName(final String name) 
	{
		this.name = name;
	}

	@JsonProperty
	public Integer getTargetNuixWorkers() 
	{
		return targetNuixWorkers;
	}

	@JsonProperty
	public void setTargetNuixWorkers(final Integer targetNuixWorkers) 
	{
		this.targetNuixWorkers = targetNuixWorkers;
	}

	@JsonProperty
	public Integer getMinNuixWorkers() 
	{
		// When no minimum is set, the target count stands in for it: target 4 with no minimum
		// returns 4, and with both unset the result is null.
		if(minNuixWorkers == null)
		{
			return targetNuixWorkers;
		}
		return minNuixWorkers;
	}

	@JsonProperty
	public void setMinNuixWorkers(final Integer minNuixWorkers) 
	{
		this.minNuixWorkers = minNuixWorkers;
	}

	@JsonProperty
	public String getNuixVersion() 
	{
		return nuixVersion;
	}

	@JsonProperty
	public void setEngineVersion(final String nuixVersion) 
	{
		this.nuixVersion = nuixVersion;
	}

	public Integer getAcquiredWorkers() 
	{
		return acquiredWorkers;
	}

	public void setAcquiredWorkers(final Integer acquiredWorkers) 
	{
		this.acquiredWorkers = acquiredWorkers;
	}

	@JsonProperty
	public void setNuixVersion(final String nuixVersion) 
	{
		this.nuixVersion = nuixVersion;
	}

	public EngineStatus getStatus() 
	{
		return status;
	}

	public String getError() 
	{
		return error;
	}

	public void setError(final String error) 
	{
		this.error = error;
	}

	public synchronized void appendErrorLine(String line)
	{
		// A null or empty error is replaced instead of joined, so no leading newline appears;
		// appending "a" and then "b" gives "a\nb".
		if(error == null || error.length() == 0 )
		{	
			this.error = line;
		}	
		else
		{
			this.error = error + "\n" + line;
		}	
	}

	public void setStatus(final EngineStatus status) 
	{
		this.status = status;
		// Only these two statuses refresh the error time; moving to any other status leaves the
		// last stamp in place.
		if (status == EngineStatus.ERROR || status == EngineStatus.WARNING)
		{
			setErrorTime();
		}
	}

	@Override
	public String toString() 
	{
		// The id is shortened through FormattingUtils.getShortId with a length of 8, and the
		// WorkerOnly marker is added only for worker-agent-only engines.
		String engineString = "Engine " + getName() + " (" + FormattingUtils.getShortId(id, 8) + ")" + (workerAgentOnly?" [WorkerOnly]":"");

		if (status != null)
		{
			// The status text is localized through the "SchedulerText" bundle; the bootstrapping
			// job is shown only when the status is PENDING and the job id is non-empty.
			engineString += " [" + new LocalizedEnum<EngineStatus>("SchedulerText", status) + "]" + 
					(EngineStatus.PENDING.equals(status) && bootstrappingJobId != null && bootstrappingJobId.length() > 0?" [Bootstrapping:" + bootstrappingJobId + "]":"");
		}

		return engineString;
	}

	public String getNuixLicenceSourceId() {
		return nuixLicenceSourceId;
	}

	public void setNuixLicenceSourceId(String nuixLicenceSourceId) {
		this.nuixLicenceSourceId = nuixLicenceSourceId;
	}

	public String getExecutionProfileId() {
		return executionProfileId;
	}

	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public String getRunningJobId() {
		return runningJobId;
	}

	public void setRunningJobId(String runningJobId) {
		this.runningJobId = runningJobId;
	}

	public String getBootstrappingJobId() {
		return bootstrappingJobId;
	}

	public void setBootstrappingJobId(String bootstrappingJobId) {
		this.bootstrappingJobId = bootstrappingJobId;
	}

	public String getLogFile()
	{
		return logFile;
	}

	public void setLogFile(String logFile)
	{
		this.logFile = logFile;
	}

	public boolean getWorkerAgentOnly() {
		return workerAgentOnly;
	}

	public void setWorkerAgentOnly(boolean workerAgentOnly) {
		this.workerAgentOnly = workerAgentOnly;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion)
	{
		this.javaVersion = javaVersion;
	}

	public ExecutionMode getCurrentExecutionMode() {
		return currentExecutionMode;
	}

	public void setCurrentExecutionMode(ExecutionMode currentExecutionMode) {
		this.currentExecutionMode = currentExecutionMode;
	}

	public ExecutionMode getSupportedExecutionMode() {
		if (supportedExecutionMode == null) return ExecutionMode.AUTOMATE_NUIX;
		return supportedExecutionMode;
	}

	/**
	 * Setting null restores the AUTOMATE_NUIX default that the getter returns.
	 */
	public void setSupportedExecutionMode(ExecutionMode supportedExecutionMode) {
		this.supportedExecutionMode = supportedExecutionMode;
	}


	public String getLicenseSessionId() {
		return licenseSessionId;
	}


	public void setLicenseSessionId(String licenseSessionId) {
		this.licenseSessionId = licenseSessionId;
	}

}
