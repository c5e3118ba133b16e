/*
 * Describes one session as a serializable bean: the job and license it ran under, product and
 * version details, license details, worker count, remote flag, loaded, exported and OCR volumes,
 * idle times around each export kind, and a diagnostic level. Start and end are stored as epoch
 * milliseconds and turned into ISO 8601 strings in the JVM default zone only when the date getters
 * run; the string setters ignore their input. Operations point back to a session by sessionId,
 * which is also the sole key for equals and hashCode. normalize rewrites productVersion and
 * productName into display form using the shared normalizedProductNames table.
 */
package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.licence.services.Product;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents a Nuix session.
 * <p>
 * Dates are stored as epoch milliseconds (sessionStartEpoch/sessionEndEpoch) and converted to 
 * ISO 8601 date strings in the default time zone when the date getters are called.
 */
public class Session implements Serializable {

	/**
	 * Sole identity key; it must be non-null before the session is hashed or compared, because
	 * hashCode and equals call methods on it.
	 */
	private String sessionId;
	private String jobId;
	private String licenseId;
	/**
	 * Raw product name as reported; normalize may replace it with a display name from
	 * normalizedProductNames.
	 */
	private String productName;
	/**
	 * normalize may prefix this with "via UE " when it ends in -Standalone.
	 */
	private String productVersion;
	private String nuixVersion;
	private String nuixLicenseType;
	private String nuixLicenseId;
	private String nuixLicenseOwner;
	private String nuixLicenseFingerprint;
	private String relativityServiceId;
	/**
	 * Milliseconds since the epoch, 0 when unset.
	 */
	private long sessionStartEpoch;
	private long sessionEndEpoch;
	private int sessionWorkers;
	private boolean remote;
	private long volumeLoaded;
	private long volumeExported;
	private long volumeOcred;
	/**
	 * Idle times are stored exactly as set; nothing in this class fixes their unit.
	 */
	private long sessionIdleTimeBeforeExport;
	private long sessionIdleTimeAfterExport;
	private long sessionIdleTimeBeforeLegalExport;
	private long sessionIdleTimeAfterLegalExport;
	private long sessionIdleTimeBeforeNativeExport;
	private long sessionIdleTimeAfterNativeExport;
	private long sessionIdleTimeBeforeOtherExport;
	private long sessionIdleTimeAfterOtherExport;
	private String diagnosticLevel;

	public String getSessionId() {
		return sessionId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	/**
	 * Creates a fresh DateTime per call, so the text follows whatever default zone the JVM has at
	 * that moment.
	 */
	public String getSessionStartDate() {
		return new DateTime(sessionStartEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	/**
	 * Ignores the string; the start changes only through setSessionStartEpoch.
	 */
	public void setSessionStartDate(String date) {
		// Date is read-only, conversion is from epoch millis
	}

	public long getSessionStartEpoch() {
		return sessionStartEpoch;
	}
	public void setSessionStartEpoch(long sessionStartEpoch) {
		this.sessionStartEpoch = sessionStartEpoch;
	}

	public String getSessionEndDate() {
		return new DateTime(sessionEndEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setSessionEndDate(String date) {
		// Date is read-only, conversion is from epoch millis
	}

	public long getSessionEndEpoch() {
		return sessionEndEpoch;
	}

	public void setSessionEndEpoch(long sessionEndEpoch) {
		this.sessionEndEpoch = sessionEndEpoch;
	}

	public int getSessionWorkers() {
		return sessionWorkers;
	}

	public void setSessionWorkers(int sessionWorkers) {
		this.sessionWorkers = sessionWorkers;
	}

	@Override
	public String toString() {
		// Prints raw epoch millis rather than the formatted dates.
		return "Session " + sessionId + " from " + sessionStartEpoch + " to " + sessionEndEpoch + " with " + sessionWorkers + " workers";
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getNuixVersion() {
		return nuixVersion;
	}

	public void setNuixVersion(String nuixVersion) {
		this.nuixVersion = nuixVersion;
	}

	public String getNuixLicenseType() {
		return nuixLicenseType;
	}

	public void setNuixLicenseType(String nuixLicenseType) {
		this.nuixLicenseType = nuixLicenseType;
	}

	public String getNuixLicenseId() {
		return nuixLicenseId;
	}

	public void setNuixLicenseId(String nuixLicenseId) {
		this.nuixLicenseId = nuixLicenseId;
	}

	public String getNuixLicenseOwner() {
		return nuixLicenseOwner;
	}

	public void setNuixLicenseOwner(String nuixLicenseOwner) {
		this.nuixLicenseOwner = nuixLicenseOwner;
	}

	public String getNuixLicenseFingerprint() {
		return nuixLicenseFingerprint;
	}

	public void setNuixLicenseFingerprint(String nuixLicenseFingerprint) {
		this.nuixLicenseFingerprint = nuixLicenseFingerprint;
	}

	public String getRelativityServiceId() {
		return relativityServiceId;
	}

	public void setRelativityServiceId(String relativityServiceId) {
		this.relativityServiceId = relativityServiceId;
	}

	public long getVolumeLoaded() {
		return volumeLoaded;
	}

	public void setVolumeLoaded(long volumeLoaded) {
		this.volumeLoaded = volumeLoaded;
	}

	public long getVolumeExported() {
		return volumeExported;
	}

	public void setVolumeExported(long volumeExported) {
		this.volumeExported = volumeExported;
	}

	public long getVolumeOcred() {
		return volumeOcred;
	}

	public void setVolumeOcred(long volumeOcred) {
		this.volumeOcred = volumeOcred;
	}

	/**
	 * getRemote and isRemote both read the same field, exposing it under either accessor name.
	 */
	public boolean getRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public boolean isRemote() {
		return remote;
	}

	public String getDiagnosticLevel() {
		return diagnosticLevel;
	}

	public void setDiagnosticLevel(String diagnosticLevel) {
		this.diagnosticLevel = diagnosticLevel;
	}

	/**
	 * Stores the constant's name(), so the String getter returns text in the same form the String
	 * overload takes. A null DiagnosticLevel argument throws NullPointerException here, whereas
	 * the String overload stores null as is.
	 */
	public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
		this.diagnosticLevel = diagnosticLevel.name();
	}

	public long getSessionIdleTimeBeforeExport() {
		return sessionIdleTimeBeforeExport;
	}

	public void setSessionIdleTimeBeforeExport(long sessionIdleTimeBeforeExport) {
		this.sessionIdleTimeBeforeExport = sessionIdleTimeBeforeExport;
	}

	public long getSessionIdleTimeBeforeLegalExport() {
		return sessionIdleTimeBeforeLegalExport;
	}

	public void setSessionIdleTimeBeforeLegalExport(long sessionIdleTimeBeforeLegalExport) {
		this.sessionIdleTimeBeforeLegalExport = sessionIdleTimeBeforeLegalExport;
	}

	public long getSessionIdleTimeAfterLegalExport() {
		return sessionIdleTimeAfterLegalExport;
	}

	public void setSessionIdleTimeAfterLegalExport(long sessionIdleTimeAfterLegalExport) {
		this.sessionIdleTimeAfterLegalExport = sessionIdleTimeAfterLegalExport;
	}

	public long getSessionIdleTimeBeforeNativeExport() {
		return sessionIdleTimeBeforeNativeExport;
	}

	public void setSessionIdleTimeBeforeNativeExport(long sessionIdleTimeBeforeNativeExport) {
		this.sessionIdleTimeBeforeNativeExport = sessionIdleTimeBeforeNativeExport;
	}

	public long getSessionIdleTimeAfterNativeExport() {
		return sessionIdleTimeAfterNativeExport;
	}

	public void setSessionIdleTimeAfterNativeExport(long sessionIdleTimeAfterNativeExport) {
		this.sessionIdleTimeAfterNativeExport = sessionIdleTimeAfterNativeExport;
	}

	public long getSessionIdleTimeAfterExport() {
		return sessionIdleTimeAfterExport;
	}

	public void setSessionIdleTimeAfterExport(long sessionIdleTimeAfterExport) {
		this.sessionIdleTimeAfterExport = sessionIdleTimeAfterExport;
	}

	public long getSessionIdleTimeBeforeOtherExport() {
		return sessionIdleTimeBeforeOtherExport;
	}

	public void setSessionIdleTimeBeforeOtherExport(long sessionIdleTimeBeforeOtherExport) {
		this.sessionIdleTimeBeforeOtherExport = sessionIdleTimeBeforeOtherExport;
	}

	public long getSessionIdleTimeAfterOtherExport() {
		return sessionIdleTimeAfterOtherExport;
	}

	public void setSessionIdleTimeAfterOtherExport(long sessionIdleTimeAfterOtherExport) {
		this.sessionIdleTimeAfterOtherExport = sessionIdleTimeAfterOtherExport;
	}

	@Override
	public int hashCode() {
		return sessionId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a Session with the same id.
		if (getClass() != obj.getClass())
			return false;
		Session other = (Session) obj;
		return sessionId.equals(other.sessionId);
	}

	/**
	 * Public, static and mutable, shared by every Session. Keys are raw product names, including
	 * Product constant names, and values are the display names that normalize substitutes.
	 */
	public static Map<String,String> normalizedProductNames = new HashMap<String,String>();
	static {
		normalizedProductNames.put("WORKFLOW", "Automate Workflow");
		normalizedProductNames.put(Product.WORKFLOW.name(), "Automate Workflow");
		normalizedProductNames.put("SCHEDULER", "Automate Scheduler");
		normalizedProductNames.put(Product.SCHEDULER.name(), "Automate Scheduler");
		normalizedProductNames.put("ENGINE", "Automate Engine");
		normalizedProductNames.put(Product.ENGINE.name(), "Automate Engine");
		normalizedProductNames.put("UE-Manual", "Nuix");
		normalizedProductNames.put("UE-Automated", "Automate Workflow");
		normalizedProductNames.put("UE", "Nuix");
	}

	/**
	 * Running it twice gives the same result as running it once: the version check skips text
	 * already starting with "via ", and with the table as built here no display name is itself a
	 * key.
	 */
	public void normalize() {
		// Example: 9.0-Standalone becomes via UE 9.0-Standalone; a null version, one with another
		// ending, or one already prefixed is left unchanged.
		if (productVersion != null && productVersion.endsWith("-Standalone") && !productVersion.startsWith("via ")) {
			productVersion = "via UE " + productVersion;
		}

		// HashMap.get returns null for an unmapped or null productName, and in that case the
		// original name is kept.
		String normalizedProductName = normalizedProductNames.get(productName);
		if (normalizedProductName != null) {
			productName = normalizedProductName;
		}
	}
}
