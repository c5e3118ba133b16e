package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

/** A class to store the status of an OCR job.
 */
public class OcrSetJobStatus {

    // Status of the OCR job.
    private String status;
    /**
     * Set only through setActive; a primitive, so it reads false until a caller sets it.
     */
    private boolean isActive;
    private String submitDate;
    /**
     * The count fields are boxed Integers, so each stays null until set and callers must check
     * before unboxing.
     */
    private Integer totalImageCount;
    private Integer imagesWithErrorCount;
    private Integer imagesUnprocessedCount;
    private Integer imagesRecognizedCount;
    /**
     * Document counts sit beside the image counts; nothing in this class checks that the parts add
     * up to the totals.
     */
    private Integer totalDocumentCount;
    private Integer documentsImportedCount;
    private Integer documentsNotImportedCount;
    private Integer documentsWithImportErrorCount;

    /**
     * Status(As understood by the API) of the job.
     * @return a string containing the approx. status of a job.
     */
    public String getStatus() {
        // May be null when no status was set; the value is kept exactly as the API gave it.
        return status;
    }

    /**
     * Sets the status(As understood by the API) of ongoing job.
     * @param status Status of the ongoing job.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Whether or not the job/session is active.
     * @return Returns true if the job is active.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Sets the value for if the job and/or session is active.
     * @param active True if the job and/or session is active.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Returns the date the job was submitted.
     * @return Date the job was submitted.
     */
    public String getSubmitDate() {
        // Kept as the raw string received; no date parsing or format check happens here.
        return submitDate;
    }

    /**
     * Sets the date the job was submitted.
     * @param submitDate Date job was submitted.
     */
    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    /**
     * Total number of images in the set.
     * @return Integer representing number of images
     */
    public Integer getTotalImageCount() {
        // Returns null rather than zero when the total was never set, so unboxing it directly can
        // throw.
        return totalImageCount;
    }

    /**
     * Sets total number of images in the set.
     * @param totalImageCount Total number of images.
     */
    public void setTotalImageCount(Integer totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    /**
     * Number of images with error.
     * @return Integer representing number of images with error.
     */
    public Integer getImagesWithErrorCount() {
        return imagesWithErrorCount;
    }
    /**
     * Sets the number of images with error.
     * @param imagesWithErrorCount The number of images with error in the set.
     */
    public void setImagesWithErrorCount(Integer imagesWithErrorCount) {
        this.imagesWithErrorCount = imagesWithErrorCount;
    }

    /**
     * Returns the number of images that are unprocessed.
     * @return Integer representing number of unprocessed images.
     */
    public Integer getImagesUnprocessedCount() {
        return imagesUnprocessedCount;
    }

    /**
     * Sets the number of number of images that are unprocessed.
     * @param imagesUnprocessedCount Integer representing number of unprocessed images.
     */
    public void setImagesUnprocessedCount(Integer imagesUnprocessedCount) {
        this.imagesUnprocessedCount = imagesUnprocessedCount;
    }

    /**
     * Returns number of images that were recognized.
     * @return Integer representing number of images that were recognized.
     */
    public Integer getImagesRecognizedCount() {
        return imagesRecognizedCount;
    }

    /**
     * Sets the number of images that were recognized.
     * @param imagesRecognizedCount Integer representing number of images that were recognized.
     */
    public void setImagesRecognizedCount(Integer imagesRecognizedCount) {
        this.imagesRecognizedCount = imagesRecognizedCount;
    }

    /**
     * Returns total number of documents in the set.
     * @return Integer representing total number of documents.
     */
    public Integer getTotalDocumentCount() {
        return totalDocumentCount;
    }

    /**
     * Sets total number of documents in the set.
     * @param totalDocumentCount Integer representing how many documents are in the set.
     */
    public void setTotalDocumentCount(Integer totalDocumentCount) {
        this.totalDocumentCount = totalDocumentCount;
    }

    /**
     * Returns the number of documents that were successfully imported.
     * @return Integer representing the number of documents that were successfully imported.
     */
    public Integer getDocumentsImportedCount() {
        return documentsImportedCount;
    }

    /**
     * Sets the number of documents that were successfully imported.
     * @param documentsImportedCount Integer representing the number of documents that were successfully imported.
     */
    public void setDocumentsImportedCount(Integer documentsImportedCount) {
        this.documentsImportedCount = documentsImportedCount;
    }

    /**
     * Returns the number of documents that were not imported.
     * @return Integer representing the number of documents that were not imported.
     */
    public Integer getDocumentsNotImportedCount() {
        return documentsNotImportedCount;
    }

    /**
     * Sets the number of documents that were not imported.
     * @param documentsNotImportedCount Number of documents that were not imported.
     */
    public void setDocumentsNotImportedCount(Integer documentsNotImportedCount) {
        this.documentsNotImportedCount = documentsNotImportedCount;
    }

    /**
     * Number of documents that encountered an error when importing.
     * @return Integer representing the number of documents that encountered an error when importing.
     */
    public Integer getDocumentsWithImportErrorCount() {
        return documentsWithImportErrorCount;
    }

    /**
     * Sets the number of documents that encountered an error when importing.
     * @param documentsWithImportErrorCount Number of documents that encountered an error when importing.
     */
    public void setDocumentsWithImportErrorCount(Integer documentsWithImportErrorCount) {
        this.documentsWithImportErrorCount = documentsWithImportErrorCount;
    }
}
