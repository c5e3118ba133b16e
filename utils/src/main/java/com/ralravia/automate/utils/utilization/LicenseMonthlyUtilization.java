/*
 * Records, for one license and one calendar month, the number of concurrent workers and a license
 * type string; getMonth turns the month-start epoch into a year-month label.
 */
package com.ralravia.automate.utils.utilization;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LicenseMonthlyUtilization {
	/**
	 * Primitive milliseconds since 1970 UTC; left unset it is 0, and getMonth then gives 1970-01.
	 */
	private long monthStartEpoch;
	private String licenseId;
	private int concurrentWorkers;
	private String nuixLicenseType;
	public long getMonthStartEpoch() {
		return monthStartEpoch;
	}
	public void setMonthStartEpoch(long monthStartEpoch) {
		this.monthStartEpoch = monthStartEpoch;
	}
	
	/**
	 * Formats in UTC, not the default zone, so the label follows the UTC calendar wherever the JVM
	 * runs. For example, epoch 0 gives 1970-01, and an instant one hour before a UTC month
	 * boundary still gives the earlier month. A new formatter is built on each call.
	 */
	public String getMonth() {
		// Get formatter
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM");
		
		// Format the month start in UTC
		String month = dateTimeFormatter.print(new DateTime(monthStartEpoch).withZone(DateTimeZone.UTC));
		return month;
	}
	
	public String getLicenseId() {
		return licenseId;
	}
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
	public int getConcurrentWorkers() {
		return concurrentWorkers;
	}
	public void setConcurrentWorkers(int concurrentWorkers) {
		this.concurrentWorkers = concurrentWorkers;
	}
	public String getNuixLicenseType() {
		return nuixLicenseType;
	}
	public void setNuixLicenseType(String nuixLicenseType) {
		this.nuixLicenseType = nuixLicenseType;
	}

	
}
