package com.ralravia.automate.utils.utilization;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents a tranche of processing within a Nuix case.
 */
public class Tranche{

	/**
	 * Plain mutable bean with no validation; every field can be set independently, so nothing ties
	 * start and end epochs or the first/last flags together.
	 */
	private String trancheId;
	private String nuixCaseId;
	/**
	 * Epoch milliseconds; zero until set, which renders as the epoch start in the date getters.
	 */
	private long trancheStartEpoch;
	private long trancheEndEpoch;
	private long volumeLoaded;
	private long volumeOcred;
	private long volumeExported;
	/**
	 * Both flags can be true at once for a single-tranche series; the class does not check them
	 * against the position.
	 */
	private boolean trancheIsFirst;
	private boolean trancheIsLast;
	private int tranchePosition;
	/**
	 * May be null until set; no default is assigned.
	 */
	private OperationType trancheEndOperationType;

	/**
	 * @return The unique identifier of the tranche.
	 */
	public String getTrancheId(){
		return trancheId;
	}

	/**
	 * @param trancheId
	 *            The unique identifier of the tranche.
	 */
	public void setTrancheId(String trancheId){
		this.trancheId = trancheId;
    }

	/**
	 * @return The identifier of the case containing the tranche.
	 */
	public String getNuixCaseId(){
		return nuixCaseId;
    }

	/**
	 * @param nuixCaseId
	 *            The identifier of the case containing the tranche.
	 */
	public void setNuixCaseId(String nuixCaseId){
		this.nuixCaseId = nuixCaseId;
    }

	/**
	 * @return The tranche's start time in epoch milliseconds.
	 */
	public long getTrancheStartEpoch(){
		return trancheStartEpoch;
    }

	/**
	 * @param trancheStartEpoch
	 *            The tranche's start time in epoch milliseconds.
	 */
	public void setTrancheStartEpoch(long trancheStartEpoch){
		this.trancheStartEpoch = trancheStartEpoch;
    }

	/**
	 * @return The tranche's end time in epoch milliseconds.
	 */
	public long getTrancheEndEpoch(){
		return trancheEndEpoch;
    }

	/**
	 * @param trancheEndEpoch
	 *            The tranche's end time in epoch milliseconds.
	 */
	public void setTrancheEndEpoch(long trancheEndEpoch){
		this.trancheEndEpoch = trancheEndEpoch;
    }

	/**
	 * @return The total amount of loaded data included in the tranche.
	 */
	public long getVolumeLoaded(){
		return volumeLoaded;
    }

	/**
	 * @param volumeLoaded
	 *            The total amount of loaded data included in the tranche.
	 */
	public void setVolumeLoaded(long volumeLoaded){
		this.volumeLoaded = volumeLoaded;
    }

	/**
	 * @return The total amount of OCRed data included in the tranche.
	 */
	public long getVolumeOcred(){
		return volumeOcred;
    }

	/**
	 * @param volumeOcred
	 *            The total amount of OCRed data included in the tranche.
	 */
	public void setVolumeOcred(long volumeOcred){
		this.volumeOcred = volumeOcred;
    }

	/**
	 * @return The total amount of exported data included in the tranche.
	 */
	public long getVolumeExported(){
		return volumeExported;
    }

	/**
	 * @param volumeExported
	 *            The total amount of exported data included in the tranche.
	 */
	public void setVolumeExported(long volumeExported){
		this.volumeExported = volumeExported;
    }

	/**
	 * @return Whether the tranche is the first in the series.
	 */
	public boolean isTrancheIsFirst(){
		return trancheIsFirst;
    }

	/**
	 * @param trancheIsFirst
	 *            Whether the tranche is the first in the series.
	 */
	public void setTrancheIsFirst(boolean trancheIsFirst){
		this.trancheIsFirst = trancheIsFirst;
    }

	/**
	 * @return Whether the tranche is the last in the series.
	 */
	public boolean isTrancheIsLast(){
		return trancheIsLast;
    }

	/**
	 * @param trancheIsLast
	 *            Whether the tranche is the last in the series.
	 */
	public void setTrancheIsLast(boolean trancheIsLast){
		this.trancheIsLast = trancheIsLast;
    }

	/**
	 * @return The tranche's position within the series.
	 */
	public int getTranchePosition(){
		return tranchePosition;
    }

	/**
	 * @param tranchePosition
	 *            The tranche's position within the series.
	 */
	public void setTranchePosition(int tranchePosition){
		this.tranchePosition = tranchePosition;
    }

	/**
	 * @return The <code>OperationType</code> associated with the tranche's end.
	 */
	public OperationType getTrancheEndOperationType(){
		return trancheEndOperationType;
		}

	/**
	 * @param trancheEndOperationType
	 *            The <code>OperationType</code> associated with the tranche's end.
	 */
	public void setTrancheEndOperationType(OperationType trancheEndOperationType){
		this.trancheEndOperationType = trancheEndOperationType;
    }

	/**
	 * @return Human-readable date/time representation of {@link #trancheStartEpoch}
	 *         in the default time zone.
	 */
	public String getTrancheStartDate(){
		// Formats in the JVM default zone, so the same epoch yields different strings on hosts
		// with different zone settings. Output is the Joda ISO form with offset.
		return new DateTime(trancheStartEpoch).withZone(DateTimeZone.getDefault()).toString();
    }

	/**
	 * @param date
	 *            Human-readable date/time representation of {@link #trancheStartEpoch}.
	 *            (No-op.)
	 */
	public void setTrancheStartDate(String date){
		// No-op as the date time value is retrieved from the timestamp.
    }

	/**
	 * @return Human-readable date/time representation of {@link #trancheEndEpoch}
	 *         in the default time zone.
	 */
	public String getTrancheEndDate(){
		// Same zone dependence as the start date; a tranche whose end was never set reports the
		// epoch start rather than an empty value.
		return new DateTime(trancheEndEpoch).withZone(DateTimeZone.getDefault()).toString();
    }

	/**
	 * @param date
	 *            Human-readable date/time representation of {@link #trancheEndEpoch}.
	 *            (No-op.)
	 */
	public void setTrancheEndDate(String date){
		// No-op as the date time value is retrieved from the timestamp.
    }

}
