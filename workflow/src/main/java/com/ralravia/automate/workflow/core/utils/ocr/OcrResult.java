/*
 * Bundles the outcome of one OCR attempt: a status, a message, the usage consumed and a page
 * count. Status, message and consumption have setters and can be replaced after construction,
 * while pages is fixed once built.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

public class OcrResult {

    private OcrStatus status;
    private String message;
    private Consumption consumption;
    private Integer pages;

    public OcrResult(String message, Consumption consumption, OcrStatus status, Integer pages) {
        this.message = message;
        this.consumption = consumption;
        this.status = status;
        this.pages = pages;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Consumption getConsumption() {
        return consumption;
    }

    public void setConsumption(Consumption consumption) {
        this.consumption = consumption;
    }

    public OcrStatus getStatus() {
        return status;
    }

    public Integer getPages() {
        return pages;
    }

    public void setStatus(OcrStatus status) {
        this.status = status;
    }
}
