/*
 * Holds one statistic row for a case: a metric type and value as strings, plus item, physical and
 * audited counts and physical, audited and digest sizes as plain longs. It carries the same totals
 * as MimeTypeVolume except pages, but keeps them as plain fields with no atomic updates. It does
 * not override equals or hashCode, so instances compare by identity.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class NuixCaseStat  implements Serializable  {
	private String nuixCaseId;
	private String metricType;
	/**
	 * Stored as text whatever the metric type, so callers parse it if they need a number.
	 */
	private String metricValue;
	private long itemsCount;
	private long physicalCount;
	private long physicalSize;
	private long auditedCount;
	private long auditedSize;
	private long digestSize;

	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public String getMetricType() {
		return metricType;
	}
	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	public String getMetricValue() {
		return metricValue;
	}
	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
	public long getItemsCount() {
		return itemsCount;
	}
	public void setItemsCount(long itemsCount) {
		this.itemsCount = itemsCount;
	}
	public long getPhysicalCount() {
		return physicalCount;
	}
	public void setPhysicalCount(long physicalCount) {
		this.physicalCount = physicalCount;
	}
	public long getPhysicalSize() {
		return physicalSize;
	}
	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = physicalSize;
	}
	public long getAuditedCount() {
		return auditedCount;
	}
	public void setAuditedCount(long auditedCount) {
		this.auditedCount = auditedCount;
	}
	public long getAuditedSize() {
		return auditedSize;
	}
	public void setAuditedSize(long auditedSize) {
		this.auditedSize = auditedSize;
	}
	public long getDigestSize() {
		return digestSize;
	}
	public void setDigestSize(long digestSize) {
		this.digestSize = digestSize;
	}
}
