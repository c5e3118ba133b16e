package com.ralravia.automate.utils.general;

import java.io.Serializable;

/**
 * A log line with the epoch millis at which it was written.
 */
public class TimestampedString implements Serializable {

	private long timestamp;
	private String string;

	/**
	 * This leaves the timestamp at 0 and the string null until the setters run.
	 */
	public TimestampedString() {
	}

	public TimestampedString(long timestamp, String string) {
		this.timestamp = timestamp;
		this.string = string;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}
}
