package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.general.UidUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * One event of a licence session (start, metrics, ping, end); each event gets its own id when made.
 */
public class EventInfo implements Serializable {
	private String id;
	private long date;
	private String sessionId;
	private String subSessionId;
	private Type type;
	private Map<String, Object> properties;

	/**
	 * There is no setter for the id, so apart from deserialisation, which sets fields directly, it
	 * keeps the random value drawn here.
	 */
	public EventInfo() {
		this.id = UidUtils.getRandom();
	}

	public String getId() {
		return id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSubSessionId() {
		return subSessionId;
	}

	public void setSubSessionId(String subSessionId) {
		this.subSessionId = subSessionId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * The map is stored as given, not copied, and stays null until set.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
