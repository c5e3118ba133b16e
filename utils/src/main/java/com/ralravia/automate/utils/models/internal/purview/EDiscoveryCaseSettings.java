/*
 * Groups the redundancy detection, topic modeling and OCR settings of a case into one object. Each
 * section is null until set. Nothing here runs the sections' own checks, so validation happens
 * only where a caller invokes each section's isInvalid.
 */
package com.ralravia.automate.utils.models.internal.purview;

public class EDiscoveryCaseSettings {
    private EDiscoveryCaseRedundancyDetectionSettings redundancyDetection;
    private EDiscoveryCaseTopicModelingSettings topicModeling;
    private EDiscoveryCaseOcrSettings ocr;

    // Region: Gets & Sets

    public EDiscoveryCaseRedundancyDetectionSettings getRedundancyDetection() {
        return redundancyDetection;
    }

    public void setRedundancyDetection(EDiscoveryCaseRedundancyDetectionSettings redundancyDetection) {
        this.redundancyDetection = redundancyDetection;
    }

    public EDiscoveryCaseTopicModelingSettings getTopicModeling() {
        return topicModeling;
    }

    public void setTopicModeling(EDiscoveryCaseTopicModelingSettings topicModeling) {
        this.topicModeling = topicModeling;
    }

    public EDiscoveryCaseOcrSettings getOcr() {
        return ocr;
    }

    public void setOcr(EDiscoveryCaseOcrSettings ocr) {
        this.ocr = ocr;
    }
}
