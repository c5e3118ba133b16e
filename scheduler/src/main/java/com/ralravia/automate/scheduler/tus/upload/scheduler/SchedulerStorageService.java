/*
 * Keeps upload records in a concurrent map keyed by each id's string and stores each upload's
 * bytes in its own in-progress file beneath the upload location. create registers a record and an
 * empty file, and append streams request bytes onto the end of that file while hashing them. A
 * single-thread scheduled pool moves the recorded offset forward as bytes are read. finalizeUpload
 * moves the finished file into the draft tree, stores its file record, fires the webhook and audit
 * event, and then drops the upload through terminateUpload. setIdFactory and
 * setUploadLockingService must be called before ids are read or uploads are terminated.
 */
package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.exception.InvalidUploadOffsetException;
import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.exception.UploadLocationNotFoundException;
import com.ralravia.automate.scheduler.tus.exception.UploadNotFoundException;
import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadIdFactory;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.UploadLockingService;
import com.ralravia.automate.scheduler.tus.upload.UploadStorageService;
import com.ralravia.automate.scheduler.tus.upload.UploadType;
import com.ralravia.automate.scheduler.tus.upload.concatenation.UploadConcatenationService;
import com.ralravia.automate.scheduler.tus.utils.InputStreamContainer;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.general.FilePathUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ThreadPoolUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.internal.dataset.UploadInfoState;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Defines the operations that should be used to manipulate the upload information (including bytes) for the API.
 */
@SuppressWarnings("Duplicates")
public class SchedulerStorageService implements UploadStorageService {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerStorageService.class);

	/**
	 * Resolves the localized lines written into the audit event details in finalizeUpload.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * While null, update leaves each upload's expiration unchanged; once set, every update pushes
	 * the expiration forward by this period.
	 */
	private Long uploadExpirationPeriod = null;

	// Dependencies
	private final SchedulerApplication schedulerApplication;
	/**
	 * Keyed by UploadId.toString(), so lookups, updates and removals must all use that same string
	 * form of the id.
	 */
	private final Map<String, UploadInfo> uploadInfos;
	/**
	 * Assigned only through setIdFactory; lookups by URL and id creation fail until it is set.
	 */
	private UploadIdFactory idFactory;
	private UploadConcatenationService uploadConcatenationService;
	/**
	 * Used by terminateUpload to release an upload's lock, so it must be set before any upload is
	 * terminated or finalized.
	 */
	private SchedulerLockingService uploadLockingService;
	/**
	 * One thread shared by every concurrent append, so the offset observers of all active uploads
	 * run one after another on it.
	 */
	private final ScheduledThreadPoolExecutor uploadObserverThreadPool;

	public SchedulerStorageService(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		// A single worker is enough because each observer run only reads a counter and updates a
		// record.
		this.uploadObserverThreadPool = ThreadPoolUtils.createScheduledThreadPoolExecutor("UploadObserver", 1);
		this.uploadInfos = new ConcurrentHashMap<>();
	}

	/**
	 * Returns the map's live values view rather than a copy, so it reflects uploads added or
	 * removed later.
	 */
	public Collection<UploadInfo> getUploadInfos() {
		return this.uploadInfos.values();
	}

	public void addUploadInfo(UploadInfo uploadInfo) {
		this.uploadInfos.put(uploadInfo.getId().toString(), uploadInfo);
	}

	private void removeUploadInfo(UploadId id) {
		this.uploadInfos.remove(id.toString());
	}

	/**
	 * Builds a new list of the uploads whose location identifier equals the dataset id; with no
	 * matches the list is empty.
	 */
	public List<UploadInfo> getDatasetUploadInfos(String datasetId) {
		return this.uploadInfos.values()
			.stream()
			.filter(uploadInfo -> datasetId.equals(uploadInfo.getLocationIdentifier()))
			.collect(Collectors.toList());
	}

	@Override
	public void setIdFactory(UploadIdFactory idFactory) {
		Validate.notNull(idFactory, "The IdFactory cannot be null");
		this.idFactory = idFactory;
	}

	@Override
	public void setMaxUploadSize(Long maxUploadSize) {
		// The upload size is not limited
	}

	@Override
	public long getMaxUploadSize() {
		return Long.MAX_VALUE;
	}

	@Override
	public UploadInfo getUploadInfo(final String uploadUrl, final String ownerKey) {
		// An unknown id and a record owned by someone else both produce null, so callers cannot
		// tell the two cases apart.
		final UploadId id = this.idFactory.readUploadId(uploadUrl);

		// Retrieve the information from the internal collection
		final UploadInfo uploadInfo = this.getUploadInfo(id);
		// Check that the upload owner is the one requesting the upload
		if (uploadInfo != null && uploadInfo.getOwnerKey().equals(ownerKey)) {
			return uploadInfo;
		} else {
			return null;
		}
	}

	@Override
	public UploadInfo getUploadInfo(UploadId id) {
		return this.uploadInfos.get(id.toString());
	}

	@Override
	public String getUploadURI() {
		return this.idFactory.getUploadURI();
	}

	@Override
	public UploadInfo create(UploadInfo uploadInfo, String ownerKey) throws IOException, UploadLocationNotFoundException {
		// Computed before any state changes, so a bad relative path fails here before an id is
		// generated or the record is registered.
		final Path filePath = getDraftFileLocation(uploadInfo);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("File will be stored at " + filePath.toString());
		}
		// Generate an id for the upload
		final UploadId id = this.createNewId();
		// createNewId retries until the id is not already a key in the map.
		uploadInfo.setId(id);

		// Initialize the upload
		uploadInfo.setOffset(0L);
		uploadInfo.setOwnerKey(ownerKey);

		// Save the upload information in the repository
		this.addUploadInfo(uploadInfo);

		// Create the correct folder structure if it is not created yet
		final Path bytesPath = this.getBytesPath(uploadInfo);
		final Path bytesTempFolder = bytesPath.getParent();
		if (!Files.exists(bytesTempFolder)) {
			Files.createDirectories(bytesTempFolder);
		}

		// Files.createFile fails if the in-progress file already exists, so each id gets a fresh,
		// empty file whose size matches the offset of 0 set above.
		Files.createFile(bytesPath);

		return uploadInfo;
	}

	@Override
	public void update(UploadInfo uploadInfo) {
		// Only records that are already registered are refreshed; an update for an upload removed
		// by terminateUpload is ignored and does not add it back.
		if (this.uploadInfos.containsKey(uploadInfo.getId().toString())) {
			// Sync with repositories
			this.uploadInfos.put(uploadInfo.getId().toString(), uploadInfo);
			if (uploadExpirationPeriod != null) {
				uploadInfo.updateExpiration(uploadExpirationPeriod);
			}
			// Clears the cached upload listings so the next request sees the new offset and state.
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, uploadInfo.getLocationIdentifier());
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");
		}
	}

	@Override
	public UploadInfo append(final UploadInfo uploadInfo, final InputStreamContainer inputStreamContainer)
			throws IOException, TusException {
		UploadInfo info = uploadInfo;
		if (info != null) {
			// Marked ACTIVE for the whole transfer; cleanupExpiredUploads only removes uploads
			// that are IDLE.
			info.setState(UploadInfoState.ACTIVE);

			// Turns the container's running byte count into offset updates while the transfer is
			// under way, so clients polling the offset see progress before the request ends.
			final Runnable uploadObserver = new Runnable() {

				long lastObservedDate = DateTime.now(DateTimeZone.UTC).getMillis();
				long lastRead;

				@Override
				public void run() {
					final long read = inputStreamContainer.getBytesRead();
					// The gap since the previous run; for example, counts of 10,000 then 25,000
					// give 15,000 new bytes, added to the offset below.
					long transferred = read - lastRead;
					lastRead = read;

					// no new data available
					if (transferred <= 0) {
						return;
					}

					// Locks this Runnable, not the service, so a scheduled run cannot overlap the
					// final direct run() call made after the data is flushed.
					synchronized (this) {
						long currentDate = DateTime.now(DateTimeZone.UTC).getMillis();
						long millisElapsed = currentDate - lastObservedDate;
						long newOffset = info.getOffset() + transferred;

						// Transfer info
						info.setOffset(newOffset);
						// The rate sample is refreshed on the first run or after at least five
						// seconds, so lastTransferred and transferInterval describe one consistent
						// window.
						if (info.getLastTransferred() == 0 || millisElapsed >= 5 * 1000) {
							info.setLastTransferred(transferred);
							info.setTransferInterval(millisElapsed);
							this.lastObservedDate = currentDate;
						}
						info.syncUploadDurationWithStopWatch();
						update(info);
					}
				}
			};

			// First runs five seconds after the transfer starts and then five seconds after each
			// run ends; it is cancelled in the finally block.
			ScheduledFuture<?> scheduledUploadObserverTask = uploadObserverThreadPool.scheduleWithFixedDelay(uploadObserver, 5, 5,
					TimeUnit.SECONDS);

			final Path bytesPath = getBytesPathExists(info);
			// Captured before any observer run moves it, so it still names the position this
			// append started from when checked and logged.
			final Long offset = info.getOffset();

			try (
					ReadableByteChannel uploadedByteChannel = Channels.newChannel(inputStreamContainer.getContentInputStream());
					FileChannel fileChannel = FileChannel.open(bytesPath, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
			) {
				info.startStopWatch();
				update(info);

				try {
					// Takes an exclusive lock on the whole file, held until the channel is closed
					// by the try-with-resources.
					fileChannel.lock();
					// Appending is allowed only when the recorded offset equals the file's current
					// size; otherwise InvalidUploadOffsetException is thrown and nothing is
					// written.
					if (offset.equals(fileChannel.size())) {
						// 64K
						final int minSizeForParallelWrite = 64 * 1024;
						int bufferCapacity;
						int bufferNumber = 2;

						// Sizes the buffers; for example, 100 MB remaining with the default cap of
						// 8192 KB gives min(50 MB, 8 MB) = 8,388,608 bytes, while 1,003 bytes
						// remaining gives 1,003, rounded down to 1,000 below.
						final long remaining = info.getRemainingLength();
						if (remaining < minSizeForParallelWrite) {
							bufferCapacity = (int) remaining;
						} else {
							Integer uploadBufferSizeMax = this.schedulerApplication.getConfiguration().getUploadBufferMaxSize();
							// A missing or non-positive setting falls back to 8 * 1024, a value in
							// kilobytes, since it is multiplied by 1024 next.
							if (uploadBufferSizeMax == null || uploadBufferSizeMax <= 0) {
								uploadBufferSizeMax = 8 * 1024;
							}

							// Capped at Integer.MAX_VALUE so the narrowing cast to int below
							// cannot overflow.
							final long bufferCapacityMax = Math.min((long) uploadBufferSizeMax * 1024L, (long) Integer.MAX_VALUE);
							bufferCapacity = (int) Math.min(remaining / bufferNumber, bufferCapacityMax);
						}

						// A remaining length of 0 to 7 bytes would give a zero or tiny buffer, so
						// eight bytes is the floor.
						if (bufferCapacity < 8) {
							bufferCapacity = 8;
						}
						// Multiple of 8
						bufferCapacity = (bufferCapacity / 8) * 8;

						if (this.schedulerApplication.getConfiguration().getUploadWithNullWriter()) {
							LOGGER.warn("Uploading with NULL Writer");
							// Reads and discards the stream with no hashing or file write; the
							// offset still grows because the observer counts bytes read, not bytes
							// written.
							final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferCapacity);
							while (fullReadIntoBuffer(uploadedByteChannel, buffer) != -1) {
								buffer.clear();
							}
						} else if (remaining > minSizeForParallelWrite &&
								this.schedulerApplication.getConfiguration().getUploadWithSeparateWriteThread()) {
							LOGGER.info("Uploading with Parallel Write Thread");
							uploadWithSeparateWriteThread(fileChannel, uploadedByteChannel, bufferCapacity, info.getDigests().values());
						} else {
							LOGGER.info("Uploading with Single Thread Sequentially");
							// Write + Hash Sequentially
							final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferCapacity);

							// Staging array for digest updates, never larger than 8 KB whatever
							// the buffer size.
							final byte[] digestBuffer = new byte[Math.min(bufferCapacity, 8 * 1024)];
							while (fullReadIntoBuffer(uploadedByteChannel, buffer) != -1) {
								buffer.flip();
								if (info.getDigests().size() > 0) {
									// Hashing a read-only view leaves the buffer's own position
									// where it is, so the write loop below still sees every byte.
									updateDigestsWithByteBuffer(info.getDigests().values(), buffer.asReadOnlyBuffer(),
											digestBuffer);
								}

								// FileChannel.write may write only part of the buffer, so it
								// repeats until nothing remains.
								while (buffer.hasRemaining()) {
									fileChannel.write(buffer);
								}
								// The buffer is fully written at this point, so compact simply
								// empties it for the next read.
								buffer.compact();
							}
						}
					} else {
						throw new InvalidUploadOffsetException("The upload offset does not correspond to the written bytes. You can only append to the end of an upload");
					}
					// Forces the data to disk before the last observer run, so the final offset
					// covers every byte read.
					fileChannel.force(true);
					uploadObserver.run();
				} catch (Exception ex) {
					LOGGER.error("Exception thrown while uploading", ex);
					// Force flush before computing fileChannel Size
					fileChannel.force(true);
					// Force Refresh in case we flush
					info.setOffset(fileChannel.size());
					throw ex;
				}
			} finally {
				info.stopStopWatch();
				// Cancels without interrupting a run that is already in progress.
				scheduledUploadObserverTask.cancel(false);

				final long newOffset = info.getOffset();
				final long uploadSize = (newOffset - offset);
				// Bytes divided by the stopwatch time; the log line divides that time by 1000 to
				// show seconds, so this ratio is printed as the KB/s figure.
				final double uploadSpeed = (double) uploadSize / (double) info.getStopWatchTime();
				final double overallUploadSpeed = (double) newOffset / (double) info.getUploadDuration();

				LOGGER.info("Upload " + info.getId() + " transferred " + uploadSize + " bytes" +
						" for " + (info.getStopWatchTime() / 1000L) + " s at " +
						Math.floor(uploadSpeed) + " KB/s. Overall size " + newOffset + " bytes at " +
						Math.floor(overallUploadSpeed) + " KB/s");

				// An upload that still reports being in progress after the stream ended is counted
				// as interrupted.
				if (info.isUploadInProgress()) {
					info.incrementInterruptedCount();
				}

				// Back to IDLE and synced, so the upload becomes eligible for expiry cleanup
				// again.
				info.setState(UploadInfoState.IDLE);
				update(info);
			}
		}

		return info;
	}

	/**
	 * Splits the transfer over three threads: the caller reads into buffers, a write thread writes
	 * them to the file, and a hash thread feeds the digests. Two buffers circulate through an
	 * Exchanger, so one can be filled while the other is written and hashed. A zero-capacity
	 * buffer signals the end, and a write error is rethrown here as an IOException.
	 */
	public static void uploadWithSeparateWriteThread(final FileChannel fileChannel, final ReadableByteChannel readableByteChannel,
													 final int bufferCapacity, final Collection<MessageDigest> digests)
			throws IOException {
		// A SynchronousQueue hands each buffer straight to the hash thread; put blocks until the
		// hash thread takes it.
		final BlockingQueue<ByteBuffer> hashQueue = new SynchronousQueue<>();
		// Two parties, the write thread and the hash thread; each round the writer waits until
		// hashing of the same buffer has arrived.
		final Phaser phaser = new Phaser(2);
		final Thread hashThread = new Thread(new Runnable() {
			private final byte[] digestBuffer = new byte[Math.min(bufferCapacity, 8 * 1024)];

			@Override
			public void run() {
				try {
					for (; ; ) {
						final ByteBuffer buffer = hashQueue.take();
						// The zero-capacity end marker forwarded by the write thread stops the
						// hash thread.
						if (buffer.capacity() == 0) {
							return;
						}

						if (digests.size() > 0) {
							updateDigestsWithByteBuffer(digests, buffer, this.digestBuffer);
						}

						// Arrives without waiting so the writer, blocked in arriveAndAwaitAdvance,
						// can hand the buffer back to the reader.
						phaser.arrive();
					}
				} catch (InterruptedException e) {
					LOGGER.error("Error updating digest", e);
				}
			}
		});

		hashThread.setName("Automate Upload Hash Thread");
		hashThread.start();

		final Exchanger<ByteBuffer> bufferExchanger = new Exchanger<>();
		final AtomicReference<Exception> writeFailure = new AtomicReference<>();
		final Thread writeThread = new Thread(() -> {
			// Starts as null, so the first exchange hands the reader null and makes it allocate
			// the second buffer.
			ByteBuffer writeBuffer = null;
			try {
				for (; ; ) {
					writeBuffer = bufferExchanger.exchange(writeBuffer);
					// Passes a read-only view so the digest update moves its own position and
					// leaves the write position of writeBuffer alone.
					hashQueue.put(writeBuffer.asReadOnlyBuffer());

					if (writeBuffer.capacity() == 0) {
						return;
					}

					while (writeBuffer.hasRemaining()) {
						fileChannel.write(writeBuffer);
					}
					// Holds the buffer until it is hashed; returning it earlier would let the
					// reader overwrite bytes not yet digested.
					phaser.arriveAndAwaitAdvance();
				}
			} catch (IOException | InterruptedException e) {
				LOGGER.error("Error writing to file channel", e);
				// Recorded for the reader thread, which checks it after each exchange and stops
				// reading.
				writeFailure.set(e);
				try {
					FileUtils.drainAfterWriteError(bufferExchanger, hashQueue, writeBuffer);
				} catch (InterruptedException ie) {
					LOGGER.error("Error writing to file channel", ie);
				}
			}
		});
		writeThread.setName("Automate Upload Write Thread");
		writeThread.start();

		int read;
		try {
			// Starts as null so the first pass allocates one buffer; the first exchange returns
			// the writer's null and a second buffer is allocated.
			ByteBuffer buffer = null;
			do {
				if (buffer == null) {
					buffer = ByteBuffer.allocateDirect(bufferCapacity);
				}
				buffer.clear();
				read = fullReadIntoBuffer(readableByteChannel, buffer);
				buffer.flip();
				// Hands the filled buffer to the writer and takes back the one it has finished, or
				// null on the first round.
				buffer = bufferExchanger.exchange(buffer);
			} while (read != -1 && writeFailure.get() == null);
		} catch (InterruptedException e) {
			LOGGER.error(e);
		} finally {
			try {
				// Sends the zero-capacity end marker and waits for the write thread, which
				// forwards the marker to the hash thread before it exits.
				bufferExchanger.exchange(ByteBuffer.allocate(0));
				writeThread.join();
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
		}

		if (writeFailure.get() != null) {
			throw new IOException("Error writing to file channel", writeFailure.get());
		}
	}

	private static void updateDigestsWithByteBuffer(final Collection<MessageDigest> digests,
													final ByteBuffer buffer,
													final byte[] tempArray) {
		// Copies the remaining bytes through the array in chunks; for example, 20,000 bytes with
		// an 8,192-byte array give 8,192, 8,192 and 3,616. The buffer's position moves to its
		// limit.
		for (int len = buffer.remaining(); len > 0; ) {
			final int chunk = Math.min(len, tempArray.length);
			buffer.get(tempArray, 0, chunk);
			for (final MessageDigest digest : digests) {
				digest.update(tempArray, 0, chunk);
			}
			len -= chunk;
		}
	}

	/**
	 * Keeps reading until the buffer is full or the stream ends, and treats an EOFException as the
	 * end. It returns -1 only when the end comes before any byte is read in this call; otherwise
	 * it returns the count read.
	 */
	private static int fullReadIntoBuffer(final ReadableByteChannel readableByteChannel, final ByteBuffer buffer)
			throws IOException {
		int currentRead;
		int read = 0;
		do {
			try {
				currentRead = readableByteChannel.read(buffer);
			} catch (EOFException ex) {
				currentRead = -1;
			}

			// A -1 after some bytes were read is not added, so the partial count is returned and
			// the next call reports -1.
			if (currentRead > 0 || read == 0) {
				read += currentRead;
			}

		} while (currentRead != -1 && buffer.hasRemaining());
		return read;
	}

	@Override
	public void removeLastNumberOfBytes(UploadInfo uploadInfo, long byteCount) throws IOException, UploadLocationNotFoundException {
		// A null upload or a non-positive count changes nothing.
		if (uploadInfo != null && byteCount > 0) {
			final Path bytesPath = getBytesPathExists(uploadInfo);
			try (FileChannel file = FileChannel.open(bytesPath, StandardOpenOption.WRITE)) {
				file.lock();
				// FileChannel.truncate rejects a negative size, so byteCount must not exceed the
				// file size; for example, 1,000 bytes minus 200 leaves an offset of 800.
				file.truncate(file.size() - byteCount);
				file.force(true);
				final long newOffset = file.size();
				uploadInfo.setOffset(newOffset);
			}
		}
	}

	@Override
	public void terminateUpload(UploadInfo uploadInfo) throws IOException {
		if (uploadInfo != null) {
			try {
				final Path bytesPath = getBytesPath(uploadInfo);
				FileUtils.deleteRecursively(bytesPath);
			} catch (UploadLocationNotFoundException e) {
				// A missing location skips the delete, but the finally block still releases the
				// lock, removes the record and clears the cache.
				return;
			} finally {
				uploadLockingService.terminateLock(uploadInfo.getId());
				removeUploadInfo(uploadInfo.getId());
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, uploadInfo.getLocationIdentifier());
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");
			}
		}
	}

	public void setUploadLockingService(SchedulerLockingService schedulerLockingService) {
		uploadLockingService = schedulerLockingService;
	}

	@Override
	public Long getUploadExpirationPeriod() {
		return uploadExpirationPeriod;
	}

	@Override
	public void setUploadExpirationPeriod(Long uploadExpirationPeriod) {
		this.uploadExpirationPeriod = uploadExpirationPeriod;
	}

	@Override
	public void setUploadConcatenationService(UploadConcatenationService concatenationService) {
		Validate.notNull(concatenationService);
		uploadConcatenationService = concatenationService;
	}

	@Override
	public UploadConcatenationService getUploadConcatenationService() {
		return uploadConcatenationService;
	}

	@Override
	public InputStream getUploadedBytes(String uploadURI, String ownerKey)
			throws IOException, UploadNotFoundException, UploadLocationNotFoundException {
		final UploadId id = this.idFactory.readUploadId(uploadURI);
		// Checks ownership first; the byte read below is done by id alone.
		UploadInfo uploadInfo = getUploadInfo(uploadURI, ownerKey);
		if (uploadInfo == null) {
			throw new UploadNotFoundException("The upload with id " + id + " could not be found for owner " + ownerKey);
		}
		return this.getUploadedBytes(id);
	}

	@Override
	public InputStream getUploadedBytes(UploadId id) throws IOException, UploadLocationNotFoundException, UploadNotFoundException {
		final UploadInfo info = this.getUploadInfo(id);
		final InputStream inputStream;
		if (UploadType.CONCATENATED == info.getUploadType() && this.uploadConcatenationService != null) {
			inputStream = this.uploadConcatenationService.getConcatenatedBytes(info);
		} else {
			final Path bytesPath = getBytesPathExists(info);
			// The caller owns the returned stream, and closing it closes the underlying file
			// channel.
			inputStream = Channels.newInputStream(FileChannel.open(bytesPath, StandardOpenOption.READ));
		}
		return inputStream;
	}

	@Override
	public void copyUploadTo(UploadInfo uploadInfo, OutputStream outputStream)
			throws IOException, UploadLocationNotFoundException, UploadNotFoundException {
		// For a concatenated upload this merges first and then copies each partial upload in
		// order.
		List<UploadInfo> uploads = this.getUploads(uploadInfo);
		try (final WritableByteChannel outputChannel = Channels.newChannel(outputStream)) {
			for (final UploadInfo upload : uploads) {
				if (upload == null) {
					LOGGER.warn("We cannot copy the bytes of an upload that does not exist");
					continue;
				}
				// Skipped uploads leave gaps in the output rather than stopping the copy.
				if (upload.isUploadInProgress()) {
					LOGGER.warn("We cannot copy the bytes of upload " + upload.getId() + " because it is still in progress");
					continue;
				}

				final Path bytesPath = this.getBytesPathExists(upload);
				try (FileChannel file = FileChannel.open(bytesPath, StandardOpenOption.READ)) {
					// Copies exactly the declared length from the start of the file, not the
					// file's current size.
					file.transferTo(0, upload.getLength(), outputChannel);
				}
			}
		}
	}

	@Override
	public void cleanupExpiredUploads(UploadLockingService uploadLockingService) throws IOException {
		List<UploadInfo> expiredUploads = new ArrayList<>();
		for (UploadInfo uploadInfo : this.uploadInfos.values()) {
			// Candidates must be expired, IDLE and not locked in the locking service passed in, so
			// an upload in the middle of an append is never chosen.
			if (uploadInfo.isExpired() && uploadInfo.getState() == UploadInfoState.IDLE && !uploadLockingService.isLocked(uploadInfo.getId())) {
				expiredUploads.add(uploadInfo);
			}
		}

		// Terminated only after the scan ends, so the map is not changed while it is being
		// iterated.
		for (UploadInfo expiredUpload : expiredUploads) {
			this.terminateUpload(expiredUpload);
		}
	}

	@Override
	public void finalizeUpload(UploadInfo uploadInfo, Map<String, String> hashes) throws UploadLocationNotFoundException, IOException {

		final Path bytesPath = this.getBytesPathExists(uploadInfo);
		final Path filePath = getDraftFileLocation(uploadInfo);

		final Map<String, String> metadata = uploadInfo.getMetadata();

		// Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
		// false.
		final boolean overwrite = Boolean.parseBoolean(metadata.get("overwrite"));
		final boolean overwriteExisting = overwrite && Files.exists(filePath);
		final EventType.Type eventType;
		if (overwriteExisting) {
			eventType = EventType.Type.DATA_SET_FILE_OVERWROTE;
			Files.move(bytesPath, filePath, StandardCopyOption.REPLACE_EXISTING);
		} else {
			eventType = EventType.Type.DATA_SET_FILE_UPLOADED;
			Files.createDirectories(filePath.getParent());
			// Without REPLACE_EXISTING the move fails if a file is already at the draft path.
			Files.move(bytesPath, filePath);
		}

		final String fileName = uploadInfo.getFileName(metadata);
		final String relativePath = uploadInfo.getRelativePath(metadata);
		final FileInfo fileInfo = new FileInfo(fileName);
		fileInfo.setRelativePath(relativePath, true);

		fileInfo.setAddedBy(uploadInfo.getOwnerKey());
		fileInfo.setClientIpAddresses(uploadInfo.getClientIpAddresses());
		fileInfo.setServerIpAddress(uploadInfo.getServerIpAddress());
		fileInfo.setServerName(uploadInfo.getServerName());
		fileInfo.setServerRole(uploadInfo.getServerRole());
		fileInfo.setUploadDuration(uploadInfo.getUploadDuration());
		fileInfo.setSize(uploadInfo.getLength());
		fileInfo.incrementFileCount();

		final String datasetId = uploadInfo.getLocationIdentifier();
		fileInfo.setDatasetId(datasetId);
		// The id is computed after the dataset id and relative path are set; the root-file and
		// database steps below rely on it.
		fileInfo.computeId();

		if (hashes == null) {
			// Fills in hashes from the running digests as uppercase hex; digest() also resets each
			// digest.
			hashes = uploadInfo.getDigests().entrySet().stream()
				.collect(Collectors.toMap(
					Map.Entry::getKey,
					entry -> DatatypeConverter.printHexBinary(entry.getValue().digest())
				));
		}

		fileInfo.setHashes(hashes);

		final StringBuilder eventDetails = new StringBuilder();
		eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Name", fileName));
		eventDetails.append("\n");
		eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", relativePath));
		eventDetails.append("\n");
		eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Size", FormattingUtils.sizeToDisplaySize(uploadInfo.getLength())));

		for (final String hashAlgorithm : hashes.keySet()) {
			final String hash = hashes.get(hashAlgorithm);
			eventDetails.append("\n");
			eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Hash",
					new String[]{hashAlgorithm, hash}));
		}

		// Notifies webhooks before the audit event and the database records are written.
		this.schedulerApplication.getWebhookWorker().triggerEvent(eventType, fileInfo, uploadInfo.getOwnerKey());

		this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(),
				uploadInfo.getLocationIdentifier(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				uploadInfo.getOwnerKey(),
				eventType,
				eventDetails.toString(),
				uploadInfo.getClientIpAddresses().toString()));

		// Read before the metadata lastModified is applied further down, so the added date comes
		// from the moved file itself.
		final long lastModified = Files.getLastModifiedTime(filePath).toMillis();
		fileInfo.setAddedDate(lastModified);
		if (!fileInfo.isRoot()) {
			// The root entry is found from the first segment of the relative path in the same
			// dataset.
			final String rootFileRelativePath = FilePathUtils.getRelativePathSplit(fileInfo.getRelativePath())[0];
			final String rootFileId = FileInfo.computeId(fileInfo.getDatasetId(), rootFileRelativePath);
			fileInfo.setRootFileId(rootFileId);

			// Serializes root-file changes within this service, since the root's size and file
			// count are read, changed and written back.
			synchronized (this) {
				final FileInfo rootFileInfo = DatasetUtils.getDatasetUtils(this.schedulerApplication).updateAndGetRootFileInfo(fileInfo);
				if (overwriteExisting) {
					final FileInfo oldFileInfo = this.schedulerApplication.getClientMatterDao().getFileInfo(fileInfo.getId());
					if (oldFileInfo != null) {
						// On overwrite the old file's size and one count are taken off the root's
						// totals, using the record read before the new one is stored.
						rootFileInfo.setSize(rootFileInfo.getSize() - oldFileInfo.getSize());
						rootFileInfo.decrementFileCount();
					}
				}

				// A zero row count from the update means no root record exists yet, so it is
				// inserted instead.
				if (this.schedulerApplication.getClientMatterDao().updateFileInfo(rootFileInfo) == 0) {
					this.schedulerApplication.getClientMatterDao().addFileInfo(rootFileInfo);
				}
			}
		}

		if (overwriteExisting) {
			// An overwrite updates the existing record, inserting only when no row was updated.
			if (this.schedulerApplication.getClientMatterDao().updateFileInfo(fileInfo) == 0) {
				this.schedulerApplication.getClientMatterDao().addFileInfo(fileInfo);
			}
		} else {
			this.schedulerApplication.getClientMatterDao().addFileInfo(fileInfo);
		}

		// Set last modified date to the metadata lastModified if it was set
		final String fileLastModified = metadata.get("lastModified");
		if (fileLastModified != null) {
			// Long.parseLong throws NumberFormatException if the metadata value is not a whole
			// number of milliseconds.
			Files.setLastModifiedTime(filePath, FileTime.fromMillis(Long.parseLong(fileLastModified)));
		}

		// Remove upload information. So that no one can access it afterwards
		terminateUpload(uploadInfo);

		// Marks the dataset as modified and clears the cached dataset and file listings so clients
		// see the new file.
		final Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(datasetId);
		dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
		this.schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

		ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
		ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
		ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
	}

	private List<UploadInfo> getUploads(final UploadInfo info) throws IOException, UploadNotFoundException {
		final List<UploadInfo> uploads;
		// Merges the concatenated upload before listing the partial uploads it was built from.
		if (info != null && UploadType.CONCATENATED == info.getUploadType() && this.uploadConcatenationService != null) {
			this.uploadConcatenationService.merge(info);
			// Retrieve the list of uploads that have been used to create this concatenation.
			uploads = this.uploadConcatenationService.getPartialUploads(info);
		} else {
			// Also used when info is null, giving a one-element list holding null, which
			// copyUploadTo skips.
			uploads = Collections.singletonList(info);
		}
		return uploads;
	}

	public static Path getTempFileLocation(UploadInfo uploadInfo) throws FileTraversalException {
		// The in-progress file is the upload location, then InProgress, then the upload id.
		return FileUtils.safePathAppend(uploadInfo.getUploadLocation(), "InProgress", uploadInfo.getId().toString());
	}

	public static Path getDraftFileLocation(UploadInfo uploadInfo) throws FileTraversalException {
		// The finished file goes under the Draft folder of the upload location at the upload's
		// relative path.
		return FileUtils.safeResolveParent(uploadInfo.getUploadLocation(), "Draft", uploadInfo.getRelativePath());
	}

	private Path getBytesPath(UploadInfo uploadInfo) throws UploadLocationNotFoundException, FileTraversalException {
		// A null record or a blank upload location raises UploadLocationNotFoundException instead
		// of building a path.
		if (uploadInfo != null && StringUtils.isNotBlank(uploadInfo.getUploadLocation())) {
			return getTempFileLocation(uploadInfo);
		} else {
			throw new UploadLocationNotFoundException("The upload info does not have an upload location.");
		}
	}

	private Path getBytesPathExists(UploadInfo uploadInfo) throws UploadLocationNotFoundException, FileTraversalException {
		final Path bytesPath = getBytesPath(uploadInfo);
		// Used wherever the bytes must already exist; only create calls getBytesPath directly,
		// because it makes the file.
		if (Files.exists(bytesPath)) {
			return bytesPath;
		} else {
			throw new UploadLocationNotFoundException("The upload location was not found.");
		}
	}

	/**
	 * Synchronized so that two concurrent creates cannot both check the same fresh id before
	 * either is registered.
	 */
	private synchronized UploadId createNewId() {
		UploadId id;
		do {
			id = this.idFactory.createId();
		} while (this.getUploadInfo(id) != null);
		return id;
	}
}
