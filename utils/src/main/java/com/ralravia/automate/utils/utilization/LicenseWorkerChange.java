/*
 * Holds one worker-count change: a timestamp, an int delta and the worker type it applies to.
 * These are plain values with no checks; timestamp and delta default to 0.
 */
package com.ralravia.automate.utils.utilization;

public class LicenseWorkerChange {
	private long timestamp;
	private int workerChangeDelta;
	private String workerType;
	public int getWorkerChangeDelta() {
		return workerChangeDelta;
	}
	public void setWorkerChangeDelta(int workerChangeDelta) {
		this.workerChangeDelta = workerChangeDelta;
	}
	public String getWorkerType() {
		return workerType;
	}
	public void setWorkerType(String workerType) {
		this.workerType = workerType;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
