/*
 * Records how much of a batch fell on one day: the day's epoch, the batch, the ratio of the day
 * completed and the license worker days. A yyyy-MM-dd label is derived from the epoch.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DayInfoUtilizationModel implements Serializable {

    private Long dateEpoch;
    private String batchId;
    private Double dayRatioCompleted;
    private Double licenseWorkerDays;

    public Long getDateEpoch() {
        return dateEpoch;
    }

    public void setDateEpoch(Long dateEpoch) {
        this.dateEpoch = dateEpoch;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Double getDayRatioCompleted() {
        return dayRatioCompleted;
    }

    public void setDayRatioCompleted(Double dayRatioCompleted) {
        this.dayRatioCompleted = dayRatioCompleted;
    }

    /**
     * Builds the label by rendering dateEpoch in the JVM default zone, so an epoch near midnight
     * can print as a different calendar day on machines set to different zones.
     */
    public String getDate(){
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        return dateTimeFormatter.print(new DateTime(dateEpoch).withZone(DateTimeZone.getDefault()));
    }

    public Double getLicenseWorkerDays() {
        return licenseWorkerDays;
    }

    public void setLicenseWorkerDays(Double licenseWorkerDays) {
        this.licenseWorkerDays = licenseWorkerDays;
    }
}
