/*
 * Holds per-batch, per-MIME-type tallies of items, pages, physical and audited counts and sizes,
 * keyed by the pair of batchId and mimeTypeId. Each tally sits in its own AtomicLong, so the add
 * and increment methods can be called from several threads on a shared instance without losing
 * updates. The Long setters swap in a fresh counter, and the getters unbox the current value.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class BatchMimeTypesUtilizationModel implements Serializable {

    private String mimeTypeId;
    private String batchId;
    /**
     * Every counter starts at 0, so a new model can be added to straight away; for example
     * addItemsCount(5L) then incrementItemsCount() makes getItemsCount() return 6.
     */
    private AtomicLong itemsCount = new AtomicLong(0);
    private AtomicLong pagesCount = new AtomicLong(0);
    private AtomicLong physicalCount = new AtomicLong(0);
    private AtomicLong physicalSize = new AtomicLong(0);
    private AtomicLong auditedCount = new AtomicLong(0);
    private AtomicLong auditedSize = new AtomicLong(0);

    /**
     * Replaces the counter with a new one holding the given total rather than adding to it; a null
     * argument throws NullPointerException on unboxing, so callers must pass a value.
     */
    public void setItemsCount(Long itemsCount){
        this.itemsCount = new AtomicLong(itemsCount);
    }

    public void setPhysicalCount(Long physicalCount){
        this.physicalCount = new AtomicLong(physicalCount);
    }

    public void setPhysicalSize(Long physicalSize){
        this.physicalSize = new AtomicLong(physicalSize);
    }

    public void setAuditedCount(Long auditedCount){
        this.auditedCount = new AtomicLong(auditedCount);
    }

    public void setAuditedSize(Long auditedSize){
        this.auditedSize = new AtomicLong(auditedSize);
    }

    public String getMimeTypeId() {
        return mimeTypeId;
    }

    public void setMimeTypeId(String mimeTypeId) {
        this.mimeTypeId = mimeTypeId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Long getItemsCount() {
        return itemsCount.get();
    }

    /**
     * Adds through addAndGet, so concurrent calls all count; a negative amount lowers the total.
     */
    public void addItemsCount(Long itemsCount) {
        this.itemsCount.addAndGet(itemsCount);
    }

    public void incrementItemsCount() {
        this.itemsCount.incrementAndGet();
    }

    public Long getPhysicalCount() {
        return physicalCount.get();
    }

    public void addPhysicalCount(Long physicalCount) {
        this.physicalCount.addAndGet(physicalCount);
    }

    public void addPagesCount(Long pagesCount) {
        this.pagesCount.addAndGet(pagesCount);
    }

    public void incrementPhysicalCount() {
        this.physicalCount.incrementAndGet();
    }

    public Long getPhysicalSize() {
        return physicalSize.get();
    }

    public void addPhysicalSize(Long physicalSize) {
        this.physicalSize.addAndGet(physicalSize);
    }

    public Long getAuditedCount() {
        return auditedCount.get();
    }

    public void addAuditedCount(Long auditedCount) {
        this.auditedCount.addAndGet(auditedCount);
    }

    public void incrementAuditedCount() {
        this.auditedCount.incrementAndGet();
    }

    public Long getAuditedSize() {
        return auditedSize.get();
    }

    public void addAuditedSize(Long auditedSize) {
        this.auditedSize.addAndGet(auditedSize);
    }

    public Long getPagesCount() {
        return pagesCount.get();
    }

    /**
     * Unlike the other setters, a null here resets the page counter to 0 instead of failing on
     * unboxing.
     */
    public void setPagesCount(Long pagesCount) {
        if(pagesCount == null) this.pagesCount = new AtomicLong(0); else
        this.pagesCount = new AtomicLong(pagesCount);
    }
}
