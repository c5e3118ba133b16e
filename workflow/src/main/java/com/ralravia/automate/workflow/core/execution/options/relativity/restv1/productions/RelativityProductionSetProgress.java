/*
 * Receives the progress report of a production set, read from JSON by Gson through the
 * SerializedName key on each field. There is no explicit constructor, so Gson uses the implicit
 * no-argument one, and any key missing from the response leaves its field null. The counts are
 * wrapper Integers and the size a Float, so a null tells "not reported" apart from zero. Times,
 * dates and Bates values stay raw strings, with no parsing or format check in this class.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;

public class RelativityProductionSetProgress {

	/**
	 * Kept as the raw string that was sent; nothing maps it to an enum here.
	 */
	@SerializedName(value="Status") private String status;
	@SerializedName(value="StartTime") private String startTime;
	/**
	 * The current and total queue lengths come as separate counts. A caller wanting a fraction
	 * divides them itself and must guard against a null or zero total; for example, 30 of 120
	 * gives 0.25.
	 */
	@SerializedName(value="CurrentBrandingQueueLength") private Integer currentBrandingQueueLength;
	@SerializedName(value="TotalBrandingQueueLength") private Integer totalBrandingQueueLength;
	/**
	 * TotalImages, ImagesToBeBranded, ImagesBranded and ImagesWithErrors are each copied as
	 * reported. Nothing here checks that they add up.
	 */
	@SerializedName(value="TotalImages") private Integer totalImages;
	@SerializedName(value="ImagesToBeBranded") private Integer imagesToBeBranded;
	@SerializedName(value="ImagesBranded") private Integer imagesBranded;
	@SerializedName(value="ImagesWithErrors") private Integer imagesWithErrors;
	/**
	 * The document counts by kind are independent fields; no relation between them and
	 * TotalDocuments is enforced.
	 */
	@SerializedName(value="TotalDocuments") private Integer totalDocuments;
	@SerializedName(value="DocumentsWithImages") private Integer documentsWithImages;
	@SerializedName(value="DocumentsWithPlaceHolders") private Integer documentsWithPlaceHolders;
	@SerializedName(value="DocumentsWithRedactions") private Integer documentsWithRedactions;
	@SerializedName(value="DocumentsWithNatives") private Integer documentsWithNatives;
	/**
	 * A Float, so a fractional size such as 1.5 is kept; the field is null when the key is absent.
	 */
	@SerializedName(value="ImageSizeInGb") private Float imageSizeInGb;
	@SerializedName(value="ProductionRunDate") private String productionRunDate;
	/**
	 * Both Bates values are strings, so leading zeros and any text around the number stay exactly
	 * as received.
	 */
	@SerializedName(value="BeginBates") private String beginBates;
	@SerializedName(value="EndBates") private String endBates;
	
	/**
	 * Getters return the wrapper values directly. Unboxing a null Integer or Float into a
	 * primitive throws a NullPointerException, so callers check for null first.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public Integer getCurrentBrandingQueueLength() {
		return currentBrandingQueueLength;
	}
	public void setCurrentBrandingQueueLength(Integer currentBrandingQueueLength) {
		this.currentBrandingQueueLength = currentBrandingQueueLength;
	}
	public Integer getTotalBrandingQueueLength() {
		return totalBrandingQueueLength;
	}
	public void setTotalBrandingQueueLength(Integer totalBrandingQueueLength) {
		this.totalBrandingQueueLength = totalBrandingQueueLength;
	}
	public Integer getTotalImages() {
		return totalImages;
	}
	public void setTotalImages(Integer totalImages) {
		this.totalImages = totalImages;
	}
	public Integer getImagesToBeBranded() {
		return imagesToBeBranded;
	}
	public void setImagesToBeBranded(Integer imagesToBeBranded) {
		this.imagesToBeBranded = imagesToBeBranded;
	}
	public Integer getImagesBranded() {
		return imagesBranded;
	}
	public void setImagesBranded(Integer imagesBranded) {
		this.imagesBranded = imagesBranded;
	}
	public Integer getImagesWithErrors() {
		return imagesWithErrors;
	}
	public void setImagesWithErrors(Integer imagesWithErrors) {
		this.imagesWithErrors = imagesWithErrors;
	}
	public Integer getTotalDocuments() {
		return totalDocuments;
	}
	public void setTotalDocuments(Integer totalDocuments) {
		this.totalDocuments = totalDocuments;
	}
	public Integer getDocumentsWithImages() {
		return documentsWithImages;
	}
	public void setDocumentsWithImages(Integer documentsWithImages) {
		this.documentsWithImages = documentsWithImages;
	}
	public Integer getDocumentsWithPlaceHolders() {
		return documentsWithPlaceHolders;
	}
	public void setDocumentsWithPlaceHolders(Integer documentsWithPlaceHolders) {
		this.documentsWithPlaceHolders = documentsWithPlaceHolders;
	}
	public Integer getDocumentsWithRedactions() {
		return documentsWithRedactions;
	}
	public void setDocumentsWithRedactions(Integer documentsWithRedactions) {
		this.documentsWithRedactions = documentsWithRedactions;
	}
	public Integer getDocumentsWithNatives() {
		return documentsWithNatives;
	}
	public void setDocumentsWithNatives(Integer documentsWithNatives) {
		this.documentsWithNatives = documentsWithNatives;
	}
	public Float getImageSizeInGb() {
		return imageSizeInGb;
	}
	public void setImageSizeInGb(Float imageSizeInGb) {
		this.imageSizeInGb = imageSizeInGb;
	}
	public String getProductionRunDate() {
		return productionRunDate;
	}
	public void setProductionRunDate(String productionRunDate) {
		this.productionRunDate = productionRunDate;
	}
	public String getBeginBates() {
		return beginBates;
	}
	public void setBeginBates(String beginBates) {
		this.beginBates = beginBates;
	}
	public String getEndBates() {
		return endBates;
	}
	public void setEndBates(String endBates) {
		this.endBates = endBates;
	}
}
