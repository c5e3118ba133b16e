/*
 * Holds the description of one engine as plain fields that callers fill through setters and read
 * back through getters, with no checks or conversions between them. It extends VeritoneObject, so
 * its timestamp fields arrive as text and are kept as epoch milliseconds by the parent class,
 * while everything declared here is stored exactly as given.
 */
package com.ralravia.automate.utils.models.internal.veritone;

/**
 * <p>
 * This class represents a Veritone Engine
 * </p>
 */
public class EngineDetail extends VeritoneObject {
	
	/**
	 * Every field below uses a boxed type, so null stands for a value that was never set and
	 * getters may return null; unboxing a result such as getCpuShares into an int throws when it
	 * is absent.
	 */
	private Integer edge_version;
	private String engineCategoryID;
	private String engineID;
	private String engineName;
	private String replacementEngineID;
	/**
	 * Output type and engine type share the EngineType enum but are set and read independently;
	 * nothing here ties one to the other.
	 */
	private EngineType engineOutputType;
	private EngineState engineState;
	private EngineType engineType;
	private String internalOrganizationID;
	private String internalApplicationID;
	private Integer cpuShares;
	private Long cpuResource;
	private Integer maxRunning;
	private Long memoryResource;
	private Long storageResource;
	private Boolean preload;
	/**
	 * Held as a String rather than a Boolean, so callers receive whatever text was set and must
	 * interpret it themselves.
	 */
	private String gpuSupported;
	private Integer idleTimeout;
	
	
	/**
	 * Setters store the argument as given, null included, and overwrite any earlier value.
	 */
	public void setEdge_version(Integer edge_version) {
		this.edge_version = edge_version;
	}
	public void setEngineCategoryID(String engineCategoryID) {
		this.engineCategoryID = engineCategoryID;
	}
	public void setEngineID(String engineID) {
		this.engineID = engineID;
	}
	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	public void setReplacementEngineID(String replacementEngineID) {
		this.replacementEngineID = replacementEngineID;
	}
	public void setEngineOutputType(EngineType engineOutputType) {
		this.engineOutputType = engineOutputType;
	}
	public void setEngineState(EngineState engineState) {
		this.engineState = engineState;
	}
	public void setEngineType(EngineType engineType) {
		this.engineType = engineType;
	}
	public void setInternalOrganizationID(String internalOrganizationID) {
		this.internalOrganizationID = internalOrganizationID;
	}
	public void setInternalApplicationID(String internalApplicationID) {
		this.internalApplicationID = internalApplicationID;
	}
	public void setCpuShares(Integer cpuShares) {
		this.cpuShares = cpuShares;
	}
	public void setCpuResource(Long cpuResource) {
		this.cpuResource = cpuResource;
	}
	public void setMaxRunning(Integer maxRunning) {
		this.maxRunning = maxRunning;
	}
	public void setMemoryResource(Long memoryResource) {
		this.memoryResource = memoryResource;
	}
	public void setStorageResource(Long storageResource) {
		this.storageResource = storageResource;
	}
	public void setPreload(Boolean preload) {
		this.preload = preload;
	}
	public void setGpuSupported(String gpuSupported) {
		this.gpuSupported = gpuSupported;
	}
	public void setIdleTimeout(Integer idleTimeout) {
		this.idleTimeout = idleTimeout;
	}
	
	/**
	 * Getters return the stored reference or boxed value unchanged.
	 */
	public Integer getEdge_version() {
		return edge_version;
	}
	public String getEngineCategoryID() {
		return engineCategoryID;
	}
	public String getEngineID() {
		return engineID;
	}
	public String getEngineName() {
		return engineName;
	}
	public String getReplacementEngineID() {
		return replacementEngineID;
	}
	public EngineType getEngineOutputType() {
		return engineOutputType;
	}
	public EngineState getEngineState() {
		return engineState;
	}
	public EngineType getEngineType() {
		return engineType;
	}
	public String getInternalOrganizationID() {
		return internalOrganizationID;
	}
	public String getInternalApplicationID() {
		return internalApplicationID;
	}
	public Integer getCpuShares() {
		return cpuShares;
	}
	public Long getCpuResource() {
		return cpuResource;
	}
	public Integer getMaxRunning() {
		return maxRunning;
	}
	public Long getMemoryResource() {
		return memoryResource;
	}
	public Long getStorageResource() {
		return storageResource;
	}
	public Boolean getPreload() {
		return preload;
	}
	public String getGpuSupported() {
		return gpuSupported;
	}
	public Integer getIdleTimeout() {
		return idleTimeout;
	}

}
