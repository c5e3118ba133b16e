/*
 * Holds one metered usage record: its start and end times, the platform, the kind of consumption,
 * how many units of which unit type, and the resource and sub-resource it is charged to.
 * Consumption builds events by cloning a template and overwriting the id, sub-resource id and unit
 * count for each partition, so the copies share every other field. The date getters derive
 * readable text from the epoch fields, and the matching setters discard their input.
 */
package com.ralravia.automate.utils.utilization.consumption;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements Cloneable so that the inherited Object.clone used in clone() copies the fields
 * instead of throwing.
 */
public class ConsumptionEvent implements Serializable, Cloneable{
    /**
     * Consumption.getId reports the id of the first event, and Consumption.addConsumptionEvents
     * gives each copy a fresh random uid, so copies never keep the template's id.
     */
    private String consumptionEventId ;
    private String licenseId; 
    private long consumptionStartEpoch; 
    private long consumptionEndEpoch ;
    private ConsumptionPlatformType platformType; 
    private String platformId;
    private ConsumptionType consumptionType; 
    private ConsumptionSubType consumptionSubType; 
    private UnitType unitType; 
    /**
     * In Consumption.addConsumptionEvents this is the number of ids in the event's partition, from
     * 1 up to 1000.
     */
    private long units; 
    private long cumulativeUnits;
    private ResourceType resourceType; 
    private String resourceId; 
    private ResourceSubType resourceSubType; 
    /**
     * In Consumption.addConsumptionEvents this holds a whole partition of ids serialized to JSON
     * rather than a single id.
     */
    private String resourceSubId; 
    private String jobId;  


    /**
     * Leaves every field at its default, null references and zero numbers, so both date getters
     * print the epoch start until the epoch fields are set.
     */
    public ConsumptionEvent(){
      }

    @Override
    public ConsumptionEvent clone(){
        try {
            // Shallow copy; the fields are Strings, enums and primitives, none changeable in
            // place, so edits to the copy leave the template as it was.
            return (ConsumptionEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable, since Object.clone only throws for
            // classes that don't.
            return null;
        }
    }

    /**
     * @return Human-readable date/time representation of {@link #consumptionStartEpoch}
     *         in the default time zone.
     */
    public String getConsumptionStartDate(){
        // Reads the value as UTC epoch milliseconds and renders it as ISO-8601 with the JVM
        // default zone's offset; epoch 0 under a UTC default gives 1970-01-01T00:00:00.000Z.
        return new DateTime(consumptionStartEpoch).withZone(DateTimeZone.getDefault()).toString();
    }


    /**
     * @param date
     *            Human-readable date/time representation of {@link #consumptionStartEpoch}.
     *            (No-op.)
     */
    public void setConsumptionStartDate(String date){
        // No-op as the date time value is retrieved from the timestamp.
    }

    /**
     * @return Human-readable date/time representation of {@link #consumptionEndEpoch}
     *         in the default time zone.
     */
    public String getConsumptionEndDate(){
        // Same conversion as the start date, so changing the JVM default zone changes the text but
        // not the instant.
        return new DateTime(consumptionEndEpoch).withZone(DateTimeZone.getDefault()).toString();
    }

    /**
     * @param date
     *        Human-readable date/time representation of {@link #consumptionEndEpoch}.
     *        (No-op.)
     */
    public void setConsumptionEndDate(String date){
        // No-op as the date time value is retrieved from the timestamp.
    }

    public String getConsumptionEventId() {
        return consumptionEventId;
    }

    public void setConsumptionEventId(String consumptionEventId) {
        this.consumptionEventId = consumptionEventId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public long getConsumptionStartEpoch() {
        return consumptionStartEpoch;
    }

    public void setConsumptionStartEpoch(long consumptionStartEpoch) {
        this.consumptionStartEpoch = consumptionStartEpoch;
    }

    public long getConsumptionEndEpoch() {
        return consumptionEndEpoch;
    }

    public void setConsumptionEndEpoch(long consumptionEndEpoch) {
        this.consumptionEndEpoch = consumptionEndEpoch;
    }

    public ConsumptionPlatformType getPlatformType() {
        return platformType;
    }

    public void setPlatformType(ConsumptionPlatformType platformType) {
        this.platformType = platformType;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public ConsumptionType getConsumptionType() {
        return consumptionType;
    }

    public void setConsumptionType(ConsumptionType consumptionType) {
        this.consumptionType = consumptionType;
    }

    public ConsumptionSubType getConsumptionSubType() {
        return consumptionSubType;
    }

    public void setConsumptionSubType(ConsumptionSubType consumptionSubType) {
        this.consumptionSubType = consumptionSubType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public long getUnits() {
        return units;
    }

    public void setUnits(long units) {
        this.units = units;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public ResourceSubType getResourceSubType() {
        return resourceSubType;
    }

    public void setResourceSubType(ResourceSubType resourceSubType) {
        this.resourceSubType = resourceSubType;
    }

    public String getResourceSubId() {
        return resourceSubId;
    }

    public void setResourceSubId(String resourceSubId) {
        this.resourceSubId = resourceSubId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public long getCumulativeUnits(){
        return cumulativeUnits;
    }

    public void setCumulativeUnits(long cumulativeUnits){
        this.cumulativeUnits=cumulativeUnits;
    }

    @Override
    public String toString(){
        // Starts with the end epoch rather than the id; String fields are wrapped in single
        // quotes, so a null id prints as 'null', while enums and numbers appear bare.
        return "ConsumptionEvent{" +
        "consumptionEndEpoch=" + consumptionEndEpoch +
        ", consumptionEventId='" + consumptionEventId + '\'' +
        ", licenseId='" + licenseId + '\'' +
        ", consumptionStartEpoch=" + consumptionStartEpoch +
        ", platformType=" + platformType +
        ", platformId='" + platformId + '\'' +
        ", consumptionType=" + consumptionType +
        ", consumptionSubType=" + consumptionSubType +
        ", unitType=" + unitType +
        ", units=" + units +
        ", cumulativeUnits=" + cumulativeUnits +
        ", resourceType=" + resourceType +
        ", resourceId='" + resourceId + '\'' +
        ", resourceSubType=" + resourceSubType +
        ", resourceSubId='" + resourceSubId + '\'' +
        ", jobId='" + jobId + '\'' +
        '}';
    }
}
