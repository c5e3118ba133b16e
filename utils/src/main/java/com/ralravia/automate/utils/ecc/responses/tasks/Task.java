/*
 * Models one task from an ECC response: its number, label, impersonation mode and type, plus
 * optional sections for evidence, file types, date ranges, advanced search, hashes, volatile data,
 * RAM and relocation. Each section key is capitalised in the JSON and named through both Gson and
 * Jackson annotations, so either library gives the same mapping. Each section is null when its key
 * is absent, so callers must null-check before reading it. The scalar fields and the two enums map
 * by their field names.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class Task {
    /**
     * A primitive int, so a missing taskNum reads as 0.
     */
    private int taskNum;
    private String label;
    /**
     * Filled from JSON text such as "Logged on User" through the enum's own annotations.
     */
    private Impersonation impersonation;

    private TaskType taskType;

    @SerializedName("Evidence")
    @JsonProperty("Evidence")
    private Evidence evidence;

    @SerializedName("FileType")
    @JsonProperty("FileType")
    private FileType fileType;

    @SerializedName("DateRange")
    @JsonProperty("DateRange")
    private DateRange dateRange;

    @SerializedName("AdvancedSearch")
    @JsonProperty("AdvancedSearch")
    private AdvancedSearch advancedSearch;

    @SerializedName("Hash")
    @JsonProperty("Hash")
    private Hash hash;

    /**
     * volatile is a Java keyword, so the field gets another name and the annotation restores the
     * "Volatile" key.
     */
    @SerializedName("Volatile")
    @JsonProperty("Volatile")
    private Volatile aVolatile;

    @SerializedName("RAM")
    @JsonProperty("RAM")
    private RAM ram;

    @SerializedName("SmartMover")
    @JsonProperty("SmartMover")
    private SmartMover smartMover;

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public Impersonation getImpersonation() {
        return impersonation;
    }

    public void setImpersonation(Impersonation impersonation) {
        this.impersonation = impersonation;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Evidence getEvidence() {
        return evidence;
    }

    public void setEvidence(Evidence evidence) {
        this.evidence = evidence;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public Volatile getaVolatile() {
        return aVolatile;
    }

    public void setaVolatile(Volatile aVolatile) {
        this.aVolatile = aVolatile;
    }

    public RAM getRam() {
        return ram;
    }

    public void setRam(RAM ram) {
        this.ram = ram;
    }

    public SmartMover getSmartMover() {
        return smartMover;
    }

    public void setSmartMover(SmartMover smartMover) {
        this.smartMover = smartMover;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public AdvancedSearch getAdvancedSearch() {
        return advancedSearch;
    }

    public void setAdvancedSearch(AdvancedSearch advancedSearch) {
        this.advancedSearch = advancedSearch;
    }

    public Hash getHash() {
        return hash;
    }

    public void setHash(Hash hash) {
        this.hash = hash;
    }

    /**
     * Builds a debug string with string concatenation, so null members print as "null". Enums
     * print their constant names through the default Enum.toString, so COLLECT rather than
     * "Collect". Evidence, Volatile, RAM and SmartMover have no toString of their own, so they
     * print as class name plus hash code. dateRange, advancedSearch and hash are not included.
     */
    @Override
    public String toString() {
        return "Task{" +
                "taskNum=" + taskNum +
                ", taskType=" + taskType +
                ", impersonation=" + impersonation +
                ", label='" + label + '\'' +
                ", evidence=" + evidence +
                ", fileType=" + fileType +
                ", aVolatile=" + aVolatile +
                ", ram=" + ram +
                ", smartMover=" + smartMover +
                '}';
    }
}
