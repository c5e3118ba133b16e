/*
 * Stores one organization's settings as a plain bean: setters assign, getters return, and the
 * inherited VeritoneObject handles the timestamp fields.
 */
package com.ralravia.automate.utils.models.internal.veritone;

/**
 * <p>
 * This class represents a Veritone Organization
 * </p>
 */
public class OrganizationDetail extends VeritoneObject{
private String name;
private String organizationID;
private String applicationID;
private String coreID;
/**
 * Kept as raw JSON text; nothing in this class parses or validates it, so any structure must be
 * read by the caller.
 */
private String kvpJSON;
/**
 * The types are mixed: organizationID is a String but coreOrganizationID is an Integer, so the two
 * cannot be compared directly.
 */
private Integer coreOrganizationID;
/**
 * These settings are boxed Integers, so null means absent and unboxing an unset value throws a
 * NullPointerException.
 */
private Integer basePriority;
private Integer defaultRetries;
private Integer defaultSLASeconds;
private Integer nfsShard;
private Integer taskPriorityAdjustmentStarted;

/**
 * Setters overwrite without checks, accepting null or any number, including negatives.
 */
public void setName(String name) {
	this.name = name;
}
public void setOrganizationID(String organizationID) {
	this.organizationID = organizationID;
}
public void setApplicationID(String applicationID) {
	this.applicationID = applicationID;
}
public void setCoreID(String coreID) {
	this.coreID = coreID;
}
public void setKvpJSON(String kvpJSON) {
	this.kvpJSON = kvpJSON;
}
public void setCoreOrganizationID(Integer coreOrganizationID) {
	this.coreOrganizationID = coreOrganizationID;
}
public void setBasePriority(Integer basePriority) {
	this.basePriority = basePriority;
}
public void setDefaultRetries(Integer defaultRetries) {
	this.defaultRetries = defaultRetries;
}
public void setDefaultSLASeconds(Integer defaultSLASeconds) {
	this.defaultSLASeconds = defaultSLASeconds;
}
public void setNfsShard(Integer nfsShard) {
	this.nfsShard = nfsShard;
}
public void setTaskPriorityAdjustmentStarted(Integer taskPriorityAdjustmentStarted) {
	this.taskPriorityAdjustmentStarted = taskPriorityAdjustmentStarted;
}

public String getName() {
	return name;
}
public String getOrganizationID() {
	return organizationID;
}
public String getApplicationID() {
	return applicationID;
}
public String getCoreID() {
	return coreID;
}
public String getKvpJSON() {
	return kvpJSON;
}
public Integer getCoreOrganizationID() {
	return coreOrganizationID;
}
public Integer getBasePriority() {
	return basePriority;
}
public Integer getDefaultRetries() {
	return defaultRetries;
}
public Integer getDefaultSLASeconds() {
	return defaultSLASeconds;
}
public Integer getNfsShard() {
	return nfsShard;
}
public Integer getTaskPriorityAdjustmentStarted() {
	return taskPriorityAdjustmentStarted;
}

}
