/*
 * Holds the API view of one engine: its identity, the server, licence source and execution profile
 * IDs, worker counts, versions, status, error text and time, the running job's progress, tags and
 * execution modes, plus the user permissions inherited from UserPermissionModel. An instance is
 * built empty for deserialization or copied field by field from an EngineModel. setStatus and
 * setErrorTime work together, so a change to ERROR or WARNING also stamps the error time.
 * appendErrorLine builds up the error text one line at a time under the object's lock.
 * cloneLimited gives a reduced copy in which the raw error text is swapped for a derived code.
 */
package com.ralravia.automate.utils.models.api.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Engine extends UserPermissionModel implements Serializable
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Engine.class);

	@Schema(description = "Engine ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Engine Name", example = "Processing Engine A")
	private String name;

	@Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
	private String serverId;

	@Schema(description = "Nuix License Source ID", example = "11111111-1111-1111-1111-111111111111")
	private String nuixLicenceSourceId;

	@Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;

	@Schema(description = "Engine Target Workers Count", example = "4")
	private Integer targetNuixWorkers;

	@Schema(description = "Engine Minimum Workers Count", example = "2")
	private Integer minNuixWorkers;

	@Schema(description = "Engine Acquired Workers Count", example = "4")
	private Integer acquiredWorkers;

	@Schema(description = "Nuix Version", example = "9.0.0")
	private String nuixVersion;

	@Schema(description = "Java Version", example = "Eclipse Foundation 11.0.12+7 OpenJDK 64-Bit Server VM")
	private String javaVersion;

	@Schema(description = "Nuix License Type", example = "enterprise-workstation")
	private String nuixLicenceType;

	@Schema(description = "Engine Status")
	private EngineStatus status;

	@Schema(description = "Engine Error Message", example = "Sample error message")
	private String error;

	/**
	 * Epoch milliseconds in UTC. It stays 0 until setErrorTime runs, which happens through
	 * setStatus with ERROR or WARNING. No setter takes a value for it.
	 */
	@Schema(description = "Engine Error Timestamp (Epoch)", example = "1641034800000")
	private long errorTime;

	@Schema(description = "Execution Percentage Completion", example = "17.25")
	private Double runningJobPercentageComplete;

	@Schema(description = "Engine Priority")
	private Priority priority;

	@Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
	private String runningJobId;

	@Schema(description = "Log File Location", example = "\\\\Storage\\Logs\\engine-a.log")
	private String logFile;

	@Schema(description = "Is Engine Operating As Remote Workers?", example = "false")
	private boolean workerAgentOnly;

	/**
	 * The constructor fills this with a new HashMap, but setTags stores the caller's map itself
	 * and getTags returns this same map, so a caller who changes the returned map changes this
	 * engine's tags.
	 */
	@Schema(description = "Engine Tags", ref = "#/components/schemas/Tags")
	private Map<String, String> tags;

	@Schema(description = "Engine Current Execution Mode")
	private ExecutionMode currentExecutionMode;

	@Schema(description = "Engine Supported Execution Mode")
	private ExecutionMode supportedExecutionMode;

	public ExecutionMode getSupportedExecutionMode() {
		return supportedExecutionMode;
	}

	public void setSupportedExecutionMode (ExecutionMode supportedExecutionMode) {
		this.supportedExecutionMode = supportedExecutionMode;
	}

	/**
	 * Copies every value the model offers, but errorTime and the user permissions are not taken
	 * from the model. errorTime stays at 0 until a later setStatus or setErrorTime sets it.
	 */
	public Engine(EngineModel copy)
	{
		this.id = copy.getId();
		this.name = copy.getName();
		this.serverId = copy.getServerId();
		this.nuixLicenceSourceId = copy.getNuixLicenceSourceId();
		this.executionProfileId = copy.getExecutionProfileId();
		this.targetNuixWorkers = copy.getTargetNuixWorkers();
		this.minNuixWorkers = copy.getMinNuixWorkers();
		this.acquiredWorkers = copy.getAcquiredWorkers();
		this.nuixVersion = copy.getNuixVersion();
		this.javaVersion = copy.getJavaVersion();
		this.status = copy.getStatus();
		this.priority = copy.getPriority();
		this.error = copy.getError();
		this.nuixLicenceType = copy.getNuixLicenceType();
		this.runningJobPercentageComplete = copy.getRunningJobPercentageComplete();
		this.runningJobId = copy.getRunningJobId();
		this.logFile = copy.getLogFile();
		this.workerAgentOnly = copy.getWorkerAgentOnly();
		// putAll copies the entries into a map this engine owns, so later changes to the model's
		// map do not reach this engine. A null model map leaves an empty map here, never null.
		this.tags = new HashMap<String, String>();
		if(copy.getTags() != null)
			this.tags.putAll(copy.getTags());
		this.currentExecutionMode = copy.getCurrentExecutionMode();
		this.supportedExecutionMode = copy.getSupportedExecutionMode();
	}

	/**
	 * This method defines what moment in UTC time that error {@link Engine#error} has occurred
	 * on this {@link Engine}.
	 * @return Long, representing epoch time at which an {@link Engine#error} has occurred on this {@link Engine}.
	 */
	public long getErrorTime() {
		return errorTime;
	}

	/**
	 * Records the current UTC time as the moment an error occurred on this {@link Engine}.
	 */
	public void setErrorTime() {
		// Takes no argument and reads the clock at the moment of the call. Calling it again, for
		// example through a second setStatus(ERROR), overwrites the earlier stamp.
		this.errorTime = DateTime.now(DateTimeZone.UTC).getMillis();
	}

	public Engine() {}

	public String getNuixLicenceType() {
		return nuixLicenceType;
	}

	public void setNuixLicenceType(String nuixLicenceType) {
		this.nuixLicenceType = nuixLicenceType;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Double getRunningJobPercentageComplete() {
		return runningJobPercentageComplete;
	}

	public void setRunningJobPercentageComplete(Double runningJobPercentageComplete) {
		this.runningJobPercentageComplete = runningJobPercentageComplete;
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	@JsonProperty
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty
	public Integer getTargetNuixWorkers() {
		return targetNuixWorkers;
	}

	@JsonProperty
	public void setTargetNuixWorkers(Integer nuixWorkers) {
		this.targetNuixWorkers = nuixWorkers;
	}

	@JsonProperty
	public Integer getMinNuixWorkers() {
		// Falls back to the target count when no minimum is set. With target 4 and minimum unset
		// this returns 4. With both unset it returns null. The field itself keeps its null.
		if(minNuixWorkers == null)
		{
			return targetNuixWorkers;
		}
		return minNuixWorkers;
	}

	@JsonProperty
	public void setMinNuixWorkers(Integer minNuixWorkers) {
		this.minNuixWorkers = minNuixWorkers;
	}

	@JsonProperty
	public String getNuixVersion() {
		return nuixVersion;
	}

	/**
	 * Writes the same field as setNuixVersion, so JSON input can give the version under either
	 * property name. If both names appear, the one applied last wins.
	 */
	@JsonProperty
	public void setEngineVersion(String nuixVersion) {
		this.nuixVersion = nuixVersion;
	}

	public Integer getAcquiredWorkers() {
		return acquiredWorkers;
	}

	public void setAcquiredWorkers(Integer acquiredWorkers) {
		this.acquiredWorkers = acquiredWorkers;
	}

	@JsonProperty
	public void setNuixVersion(String nuixVersion) {
		this.nuixVersion = nuixVersion;
	}

	public EngineStatus getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * This is thread safe in order to accept an error.
	 * @param line String data.
	 */
	public synchronized void appendErrorLine(String line)
	{
		if(error == null || error.length() == 0)
			this.error = line;
		else
			this.error = error + "\n" + line;
	}

	public void setStatus(EngineStatus status)
	{
		this.status = status;

		// Only ERROR and WARNING stamp the time. Any other status leaves the last error time in
		// place rather than clearing it.
		if(status == EngineStatus.ERROR || status == EngineStatus.WARNING)
			setErrorTime();

	}

	@Override
	public String toString()
	{
		// With name "A", workerAgentOnly true and some status, this gives "Engine A[WorkerOnly] ("
		// followed by whatever LocalizedEnum renders for that status under the "SchedulerText"
		// key, then ")".
		return "Engine "+ this.getName() + (workerAgentOnly?"[WorkerOnly]":"") + " (" + new LocalizedEnum<EngineStatus>("SchedulerText", this.getStatus()) + ")";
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

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public boolean getWorkerAgentOnly() {
		return workerAgentOnly;
	}

	public void setWorkerAgentOnly(boolean workerAgentOnly) {
		this.workerAgentOnly = workerAgentOnly;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public ExecutionMode getCurrentExecutionMode() {
		return currentExecutionMode;
	}

	public void setCurrentExecutionMode(ExecutionMode currentExecutionMode) {
		this.currentExecutionMode = currentExecutionMode;
	}

	/**
	 * The copy carries only id, name, serverId, a derived error, errorTime, permissions, status
	 * and both execution modes. Worker counts, versions, job progress, log file, tags and all
	 * other fields are left at their defaults (null, false or 0).
	 */
	public Engine cloneLimited() {
		Engine limited = new Engine();
		limited.id = this.id;
		limited.name = this.name;
		limited.serverId = this.serverId;
		// The error text itself is never copied. A non-empty error becomes the label formatted
		// from "ERROR", then " Code ", then the short SHA-256 hex value computed over "Status
		// message" plus the error. A null or empty error leaves the copy's error null.
		if(this.error != null && this.error.length() > 0) {
			limited.error = FormattingUtils.constantToCamelCaseFirstUpper("ERROR")
					+ " Code " + SecurityUtils.computeShortSha256Hex("Status message" + this.error);
		}
		limited.errorTime = this.errorTime;
		// Permissions come from the superclass's cloneUserPermissions, not from a field of this
		// class.
		limited.setUserPermissions(this.cloneUserPermissions());
		limited.status = this.status;
		limited.currentExecutionMode = this.currentExecutionMode;
		limited.supportedExecutionMode = this.supportedExecutionMode;
		return limited;
	}
}
