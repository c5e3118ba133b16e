package com.ralravia.automate.utils.utilization;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents the number and type of files transferred (i.e., exported or collected).
 */
public class TransferVolume implements Serializable{

	/**
	 * Together with the extension this forms the identity used by equals and hashCode.
	 */
	private String transferId; // The identifier for the associated transfer.
	private String fileExtension; // The file extension.
	/**
	 * AtomicLong lets concurrent callers add counts without external locking.
	 */
	private AtomicLong filesCount; // The number of files.
	private AtomicLong filesSize; // The cumulative number of bytes represented by the files.

	/**
	 * Initializes {@link #filesCount} and {@link #filesSize} to
	 * <code>new AtomicLong(0L)</code> so that {@link #getFilesCount()} and
	 * {@link #getFilesSize()} return zero by default rather than failing on <code>null</code>.
	 */
	public TransferVolume(){
		// Starts counters at zero so the add and increment methods work on a fresh instance.
		this.filesCount = new AtomicLong(0L);
		this.filesSize = new AtomicLong(0L);
	}

	/**
	 * @param filesCount
	 *            The number of files.
	 */
	public void setFilesCount(long filesCount){
		// Replaces the counter object; increments racing with this call on the old object are
		// lost.
		this.filesCount = new AtomicLong(filesCount);
    }

	/**
	 * @param filesSize
	 *            The cumulative number of bytes represented by the files.
	 */
	public void setFilesSize(long filesSize){
		this.filesSize = new AtomicLong(filesSize);
    }

	/**
	 * @return The file extension.
	 */
	public String getFileExtension(){
		return fileExtension;
    }

	/**
	 * @param fileExtension
	 *            The file extension.
	 */
	public void setFileExtension(String fileExtension){
		this.fileExtension = fileExtension;
    }

	/**
	 * @return The number of files.
	 */
	public long getFilesCount(){
		return filesCount.get();
    }

	/**
	 * @param itemsCount
	 *            The value to be added to {@link #filesCount}.
	 */
	public void addItemsCount(long itemsCount){
		filesCount.addAndGet(itemsCount);
    }

	/**
	 * Increment {@link #filesCount} by one.
	 */
	public void incrementItemsCount(){
		filesCount.incrementAndGet();
    }

	/**
	 * @return The cumulative number of bytes represented by the files.
	 */
	public long getFilesSize(){
		return filesSize.get();
    }

	/**
	 * @param auditedSize
	 *            The item's audited size.
	 */
	public void addFileSize(long auditedSize){
		filesSize.addAndGet(auditedSize);
    }

	/**
	 * @return The identifier for the associated transfer.
	 */
	public String getTransferId(){
		return transferId;
    }

	/**
	 * @param transferId
	 *            The identifier for the associated transfer.
	 */
	public void setTransferId(String transferId){
		this.transferId = transferId;
    }

	/**
	 * @param filesCount
	 *            The number of files.
	 */
	public void setFilesCount(AtomicLong filesCount){
		// Stores the given object itself, so a counter shared with another instance would
		// accumulate for both; a null here makes the getters and adders throw.
		this.filesCount = filesCount;
    }

	/**
	 * @param filesSize
	 *            The cumulative number of bytes represented by the files.
	 */
	public void setFilesSize(AtomicLong filesSize){
		this.filesSize = filesSize;
    }

	@Override
	public int hashCode(){
		// Requires both transfer id and extension to be non-null, else NullPointerException.
		// Example: id hash 10 and extension hash 3 give 73.
		return (transferId.hashCode() * 7) + fileExtension.hashCode();
    }

	@Override
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Must stay consistent with hashCode: both compare id and extension only, ignoring count
		// and size.
		return transferId.equals(((TransferVolume)obj).transferId) && fileExtension.equals(((TransferVolume)obj).fileExtension);
	}
}
