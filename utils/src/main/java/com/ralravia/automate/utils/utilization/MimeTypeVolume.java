/*
 * Accumulates volume totals for one MIME type within one operation: items, pages, physical and
 * audited counts, and physical, audited and digest sizes. Each total is an AtomicLong, so add and
 * increment calls from several threads update it without losing counts, and getters return a plain
 * long snapshot. The set methods replace the counter object instead of updating it. Equality and
 * hash code combine operationId and mimeTypeId, so an operation and type pair maps to one entry in
 * a hash-based collection.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class MimeTypeVolume  implements Serializable {

	private String operationId;
	private String mimeTypeId;
	/**
	 * Every counter starts at 0, so add and increment work on a new instance without a prior set
	 * call.
	 */
	private AtomicLong itemsCount = new AtomicLong(0);
	private AtomicLong pagesCount = new AtomicLong(0);
	private AtomicLong physicalCount = new AtomicLong(0);
	private AtomicLong physicalSize = new AtomicLong(0);
	private AtomicLong auditedCount = new AtomicLong(0);
	private AtomicLong auditedSize = new AtomicLong(0);
	private AtomicLong digestSize = new AtomicLong(0);

	public void setItemsCount(long itemsCount) {
		// Overwrites the total instead of adding to it; addItemsCount is the accumulating form.
		this.itemsCount = new AtomicLong(itemsCount);
	}

	public void setPhysicalCount(long physicalCount) {
		this.physicalCount = new AtomicLong(physicalCount);
	}

	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = new AtomicLong(physicalSize);
	}

	public void setAuditedCount(long auditedCount) {
		this.auditedCount = new AtomicLong(auditedCount);
	}

	public void setAuditedSize(long auditedSize) {
		this.auditedSize = new AtomicLong(auditedSize);
	}

	public void setDigestSize(long digestSize) {
		this.digestSize = new AtomicLong(digestSize);
	}

	public String getMimeTypeId() {
		return mimeTypeId;
	}

	public void setMimeTypeId(String mimeTypeId) {
		this.mimeTypeId = mimeTypeId;
	}

	public long getItemsCount() {
		return itemsCount.get();
	}

	public void addItemsCount(long itemsCount) {
		// addAndGet performs the read, add and write as one atomic step; negative arguments lower
		// the total, and a long overflow wraps around.
		this.itemsCount.addAndGet(itemsCount);
	}


	public void incrementItemsCount() {
		itemsCount.incrementAndGet();
	}

	public long getPhysicalCount() {
		return physicalCount.get();
	}

	public void addPhysicalCount(long physicalCount) {
		this.physicalCount.addAndGet(physicalCount);
	}

	public void addPagesCount(long pagesCount) {
		this.pagesCount.addAndGet(pagesCount);
	}

	public void incrementPhysicalCount() {
		physicalCount.incrementAndGet();
	}


	public long getPhysicalSize() {
		return physicalSize.get();
	}

	public void addPhysicalSize(long physicalSize) {
		this.physicalSize.addAndGet(physicalSize);
	}

	public long getAuditedCount() {
		return auditedCount.get();
	}

	public void addAuditedCount(long auditedCount) {
		this.auditedCount.addAndGet(auditedCount);
	}

	public void incrementAuditedCount() {
		auditedCount.incrementAndGet();
	}


	public long getAuditedSize() {
		return auditedSize.get();
	}

	public void addAuditedSize(long auditedSize) {
		this.auditedSize.addAndGet(auditedSize);
	}

	public long getDigestSize() {
		return digestSize.get();
	}

	public void addDigestSize(long digestSize) {
		this.digestSize.addAndGet(digestSize);
	}

	public long getPagesCount() {
		return pagesCount.get();
	}

	public void setPagesCount(long pagesCount) {
		this.pagesCount = new AtomicLong(pagesCount);
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}



	@Override
	public int hashCode() {
		// Combines both key fields; for example, ids "a" and "b" hash to 97*7+98 = 777. Both ids
		// must be set, or this throws NullPointerException.
		return this.operationId.hashCode()*7 + this.mimeTypeId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Both ids must match, in line with hashCode; the counter values are not compared, so two
		// volumes with different totals for the same pair are equal.
		return (operationId.equals(((MimeTypeVolume)obj).operationId)&&mimeTypeId.equals(((MimeTypeVolume)obj).mimeTypeId));
	}

}
