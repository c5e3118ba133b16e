/*
 * Extends the case operation model with the counts and sizes an estimate reports: indexed and
 * unindexed item counts and sizes, plus mailbox and site counts. All six are nullable wrappers, so
 * an absent value stays null rather than becoming zero. equals and hashCode chain to CaseOperation
 * and then compare these six fields, so two estimates match only when both the shared operation
 * state and every figure agree.
 */
package com.ralravia.automate.utils.models.internal.purview.operations;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * An object representing a asynchronous estimate operation.
 */
public class EstimateOperation extends CaseOperation {

	@Schema(description = "Estimate Indexed Item Count", example = "9999")
	private Integer indexedItemCount;

	/**
	 * Sizes are Long while counts are Integer, which leaves room for size totals beyond the int
	 * range.
	 */
	@Schema(description = "Estimate Indexed Items Size", example = "999999")
	private Long indexedItemsSize;

	@Schema(description = "Estimate Unindexed Item Count", example = "9999")
	private Integer unindexedItemCount;

	@Schema(description = "Estimate Unindexed Items Size", example = "999999")
	private Long unindexedItemsSize;

	@Schema(description = "Estimate Mailbox Count", example = "99")
	private Integer mailboxCount;

	@Schema(description = "Estimate Site Count", example = "9")
	private Integer siteCount;

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof EstimateOperation))
			return false;
		EstimateOperation other = (EstimateOperation) o;
		// Compares the inherited state first, then each estimate figure; Objects.equals treats two
		// nulls as equal.
		return super.equals(other) &&
				Objects.equals(indexedItemCount, other.indexedItemCount) &&
				Objects.equals(indexedItemsSize, other.indexedItemsSize) &&
				Objects.equals(unindexedItemCount, other.unindexedItemCount) &&
				Objects.equals(unindexedItemsSize, other.unindexedItemsSize) &&
				Objects.equals(mailboxCount, other.mailboxCount) &&
				Objects.equals(siteCount, other.siteCount);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping the two in step when a field is
		// added.
		return Objects.hash(super.hashCode(), indexedItemCount, indexedItemsSize, unindexedItemCount, unindexedItemsSize, mailboxCount, siteCount);
	}

	public Integer getIndexedItemCount() {
		return indexedItemCount;
	}

	public void setIndexedItemCount(Integer indexedItemCount) {
		this.indexedItemCount = indexedItemCount;
	}

	public Long getIndexedItemsSize() {
		return indexedItemsSize;
	}

	public void setIndexedItemsSize(Long indexedItemsSize) {
		this.indexedItemsSize = indexedItemsSize;
	}

	public Integer getUnindexedItemCount() {
		return unindexedItemCount;
	}

	public void setUnindexedItemCount(Integer unindexedItemCount) {
		this.unindexedItemCount = unindexedItemCount;
	}

	public Long getUnindexedItemsSize() {
		return unindexedItemsSize;
	}

	public void setUnindexedItemsSize(Long unindexedItemsSize) {
		this.unindexedItemsSize = unindexedItemsSize;
	}

	public Integer getMailboxCount() {
		return mailboxCount;
	}

	public void setMailboxCount(Integer mailboxCount) {
		this.mailboxCount = mailboxCount;
	}

	public Integer getSiteCount() {
		return siteCount;
	}

	public void setSiteCount(Integer siteCount) {
		this.siteCount = siteCount;
	}
}
