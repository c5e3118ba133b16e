package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents a data upload, collection or export transfer.
 */
public class Transfer implements Serializable{

	/**
	 * Identity of the transfer: hashCode and equals use only this field, so two transfers with the
	 * same id are equal whatever their other values.
	 */
	private String transferId; // The unique identifier for the transfer.
	private String dataSetId; // The identifier of the data set that was loaded.
	private String licenseId; // The license identifier
	private TransferType transferType; // The type of transfer.
	private long transferStartEpoch; // The start of the transfer in epoch milliseconds.
	private long transferEndEpoch; // The end of the transfer in epoch milliseconds.
	private long transferVolume; // Total transfer volume in bytes.
	/**
	 * Stored as given; nothing here derives it from volume and duration.
	 */
	private double transferSpeed; // The transfer speed.
	private long filesCount; // The number of files transferred.
	private String activityKey; // The activity key

	/**
	 * @return The unique identifier of the transfer.
	 */
	public String getTransferId(){
		return transferId;
    }

	/**
	 * @return The identifier of the data set that was loaded.
	 */
	public String getDataSetId(){
		return dataSetId;
    }

	/**
	 * @param dataSetId
	 *            The identifier of the data set that was loaded.
	 */
	public void setDataSetId(String dataSetId){
		this.dataSetId = dataSetId;
	}

	/**
	 * @param transferId
	 *            The unique identifier of the transfer.
	 */
	public void setTransferId(String transferId){
		this.transferId = transferId;
    }

	/**
	 * @return The type of transfer.
	 */
	public TransferType getTransferType(){
		return transferType;
    }

	/**
	 * @param transferType
	 *            The type of transfer.
	 */
	public void setTransferType(TransferType transferType){
		this.transferType = transferType;
    }

	/**
	 * @return The license identifier
	 */
	public String getLicenseId(){
		return licenseId;
	}

	/**
	 * @param licenseId
	 *            The license identifier
	 */
	public void setLicenseId(String licenseId){
		this.licenseId = licenseId;
    }

	/**
	 * @return Human-readable date/time representation of {@link #transferStartEpoch}
	 *         in the default time zone.
	 */
	public String getTransferStartDate(){
		// Uses the JVM default zone, so the text depends on host settings; an unset epoch of zero
		// formats as the epoch start.
		return new DateTime(transferStartEpoch).withZone(DateTimeZone.getDefault()).toString();
    }

	/**
	 * @param date
	 *            Human-readable date/time representation of {@link #transferStartEpoch}.
	 *            (No-op.)
	 */
	public void setTransferStartDate(String date){
		// No-op as the date time value is retrieved from the timestamp.
    }

	/**
	 * @return The start of the transfer in epoch milliseconds.
	 */
	public long getTransferStartEpoch(){
		return transferStartEpoch;
    }

	/**
	 * @param transferStartEpoch
	 *            The start of the transfer in epoch milliseconds.
	 */
	public void setTransferStartEpoch(long transferStartEpoch){
		this.transferStartEpoch = transferStartEpoch;
    }

	/**
	 * @return Human-readable date/time representation of {@link #transferEndEpoch}
	 *         in the default time zone.
	 */
	public String getTransferEndDate(){
		// Same zone dependence as the start date; the setter for this text does nothing, so
		// round-tripping keeps the epoch.
		return new DateTime(transferEndEpoch).withZone(DateTimeZone.getDefault()).toString();
    }

	/**
	 * @param date
	 *            Human-readable date/time representation of {@link #transferEndEpoch}.
	 *            (No-op.)
	 */
	public void setTransferEndDate(String date){
		// No-op as the date time value is retrieved from the timestamp.
    }

	/**
	 * @return The end of the transfer in epoch milliseconds.
	 */
	public long getTransferEndEpoch(){
		return transferEndEpoch;
    }

	/**
	 * @param transferEndEpoch
	 *            The end of the transfer in epoch milliseconds.
	 */
	public void setTransferEndEpoch(long transferEndEpoch){
		this.transferEndEpoch = transferEndEpoch;
    }

	/**
	 * @return Total transfer volume in bytes.
	 */
	public long getTransferVolume(){
		return transferVolume;
    }

	/**
	 * @param transferVolume
	 *            Total transfer volume in bytes.
	 */
	public void setTransferVolume(long transferVolume){
		this.transferVolume = transferVolume;
    }

	/**
	 * @return The number of files transferred.
	 */
	public long getFilesCount(){
		return filesCount;
    }

	/**
	 * @param filesCount
	 *            The number of files transferred.
	 */
	public void setFilesCount(long filesCount){
		this.filesCount = filesCount;
    }

	/**
	 * @return The transfer speed.
	 */
	public double getTransferSpeed(){
		return transferSpeed;
    }

	/**
	 * @param transferSpeed
	 *            The transfer speed.
	 */
	public void setTransferSpeed(double transferSpeed){
		this.transferSpeed = transferSpeed;
    }

	/**
	 * @param activityKey
	 * 		  The activity key
	 */
	public void setActivityKey(String activityKey){
		this.activityKey=activityKey;
	}
	/**
	 * @return activity key, or the transfer identifier when none is set
	 */
	public String getActivityKey(){
		// Falls back to the transfer id, so callers always get a key once the id is set; an
		// explicit key wins even if it is empty.
		if (this.activityKey==null)return this.transferId;
		return this.activityKey;
	}

	@Override
	public int hashCode(){
		// Throws NullPointerException if the id is unset, so a transfer must have its id before it
		// is put into a hash-based collection. Changing the id afterwards loses it in such a
		// collection.
		return transferId.hashCode();
    }

	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance is never equal to a Transfer with the same id.
		if (getClass() != obj.getClass())
			return false;
		// Throws NullPointerException when this transfer's id is null; the other's null id yields
		// false.
		return transferId.equals(((Transfer)obj).transferId);
    }

}
