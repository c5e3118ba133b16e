/*
 * Carries one row of a report as a flat serializable bean: a report date, a case id, a global
 * filter and view name, three category name fields and three category value fields, and a count
 * plus audited, file and text size totals. It has no behavior beyond its accessors and does not
 * override equals or hashCode, so two rows holding identical values are still distinct objects.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class ReportLineModel implements Serializable{
	
	/**
	 * Raw long with no date conversion here, unlike the epoch fields on Operation and Session, so
	 * callers must agree on its unit themselves.
	 */
	private long reportDate;
	private String caseId;
	private String globalFilter;
	private String viewName;
	/**
	 * The three N fields and three V fields are independent strings; nothing in this class keeps
	 * them in step.
	 */
	private String cat1N;
	private String cat2N;
	private String cat3N;
	private String cat1V;
	private String cat2V;
	private String cat3V;
	private long count;
	private long auditedSize;
	private long fileSize;
	private long textSize;
	public long getReportDate() {
		return reportDate;
	}
	public void setReportDate(long reportDate) {
		this.reportDate = reportDate;
	}
	public String getCaseId() {
		return caseId;
	}
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	public String getGlobalFilter() {
		return globalFilter;
	}
	public void setGlobalFilter(String globalFilter) {
		this.globalFilter = globalFilter;
	}
	public String getViewName() {
		return viewName;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	public String getCat1N() {
		return cat1N;
	}
	public void setCat1N(String cat1n) {
		cat1N = cat1n;
	}
	public String getCat2N() {
		return cat2N;
	}
	public void setCat2N(String cat2n) {
		cat2N = cat2n;
	}
	public String getCat3N() {
		return cat3N;
	}
	public void setCat3N(String cat3n) {
		cat3N = cat3n;
	}
	public String getCat1V() {
		return cat1V;
	}
	public void setCat1V(String cat1v) {
		cat1V = cat1v;
	}
	public String getCat2V() {
		return cat2V;
	}
	public void setCat2V(String cat2v) {
		cat2V = cat2v;
	}
	public String getCat3V() {
		return cat3V;
	}
	public void setCat3V(String cat3v) {
		cat3V = cat3v;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public long getAuditedSize() {
		return auditedSize;
	}
	public void setAuditedSize(long auditedSize) {
		this.auditedSize = auditedSize;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public long getTextSize() {
		return textSize;
	}
	public void setTextSize(long textSize) {
		this.textSize = textSize;
	}
	
	
}
