package com.ralravia.automate.scheduler.tus.upload;

import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.exception.UploadLocationNotFoundException;
import com.ralravia.automate.scheduler.tus.exception.UploadNotFoundException;
import com.ralravia.automate.scheduler.tus.upload.concatenation.UploadConcatenationService;
import com.ralravia.automate.scheduler.tus.utils.InputStreamContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stores upload bytes and metadata for the tus protocol; callers are expected to hold the upload's
 * lock from an UploadLockingService around operations that change bytes.
 */
public interface UploadStorageService {

    /**
     * Retrieves the upload information for the specified request
     * URI from the storage service.
     *
     * @param requestURI the requestURI used to identify the upload id in the storage service
     * @return {@link UploadInfo} of the specified upload id if found in the storage service,
     * or null otherwise.
     */
    UploadInfo getUploadInfo(String requestURI, String ownerKey);

    /**
     * Looks up an upload directly by id rather than resolving it from a request URI and owner key.
     */
    UploadInfo getUploadInfo(UploadId id);

    /**
     * Returns the base URI for this {@link UploadStorageService}. The returned URI
     * is allowed to be relative to the servlet context.
     *
     * @return the upload URI for this storage service.
     */
    public String getUploadURI();

    /**
     * Appends the data from the {@link InputStreamContainer} to the storage system.
     * The storage service may implement a double-check approach to ensure that no other
     * process appended/removed bytes from the upload while this operation is locked. If the
     * upload is locked after appending the data, the service must raise a TusException such as
     * {@link com.ralravia.automate.scheduler.tus.exception.UploadAlreadyLockedException}.
     *
     * @param uploadInfo      upload information of the upload being operated.
     * @param inputStreamInfo info of the input stream to read bytes from.
     * @return upload information object filled with information obtained from the storage system.
     * (Ex. how many bytes stored).
     * @throws IOException                                 when I/O throws an exception while appending bytes to the storage system.
     * @throws com.ralravia.automate.scheduler.tus.exception.TusException
     */
    UploadInfo append(UploadInfo uploadInfo, InputStreamContainer inputStreamInfo) throws IOException,
            TusException;

    /**
     * Sets the maximum size allowed for each upload i.e. after which uploads must
     * respond with Tus error 413 (Entity Too Large)
     *
     * @param maxUploadSize the maximum size for uploads.
     */
    void setMaxUploadSize(Long maxUploadSize);

    /**
     * Returns a primitive long, so an implementation must map an unset limit to a number rather
     * than null.
     */
    long getMaxUploadSize();

    /**
     * Creates the empty file in the {@link UploadStorageService} storage system. This
     * method must return fill the resulting {@link UploadInfo} object with the upload ID
     * (either a random or generated upload ID) assigned to the upload as well as the maximum
     * number of bytes allowed to be uploaded.
     *
     * @param uploadInfo info of the file to be uploaded.
     * @return the resulting {@link UploadInfo} object. This object must be filled with the
     * upload ID assigned to it, and max upload size allowed (respectively).
     * @throws IOException when an I/O operation fails while creating the upload in the storage service.
     */
    UploadInfo create(UploadInfo uploadInfo, String ownerKey) throws IOException, UploadLocationNotFoundException;

    /**
     * @param uploadInfo the valid upload information to update in the server.
     * @throws IOException             when an I/O operation fails while updating the upload in the storage service.
     * @throws UploadNotFoundException when the provided upload ID does not match
     *                                 the upload IDs of the storage service.
     */
    void update(UploadInfo uploadInfo)
            throws IOException, UploadNotFoundException;

    /**
     * Retrieves the bytes of the upload file sorted by the upload offset.
     * Caution: the ownerKey, uploadId and uploadInfo
     * must reference the same upload. Otherwise, some validations may always fail.
     *
     *
     * @param ownerKey the owner key of the upload (i.e. dataset ID)
     * @param requestURI the request URI used to identify the upload id in the storage service
     * @return an {@link InputStream} to read the bytes from the upload file.
     * @throws IOException               in case an I/O operation failed while retrieving
     *                                   bytes from the upload storage service.
     * @throws UploadNotFoundException   in case the {@link UploadStorageService} did not
     *                                   find any upload file with the provided upload ID.
     * @throws UploadLocationNotFoundException if the upload with a given URI has already been terminated and location cannot be retrieved
     */
    InputStream getUploadedBytes(String requestURI, String ownerKey)
            throws IOException, UploadNotFoundException, UploadLocationNotFoundException;

    /**
     * Same as the URI variant, but identifies the upload by id, so no owner key is needed to match
     * it.
     */
    InputStream getUploadedBytes(UploadId id)
            throws IOException, UploadNotFoundException, UploadLocationNotFoundException;

    /**
     * Copies the bytes of the upload file sorted by the upload offset to the
     * {@link OutputStream} specified. This is useful when an upload needs to be combined
     * quickly.
     *
     *
     * @param uploadInfo   info of the upload.
     * @param outputStream stream to copy the bytes to.
     * @throws UploadNotFoundException   in case the upload identified with the provided ID does not exist or cannot be located
     * @throws IOException               in case an I/O operation failed while retrieving
     *                                   bytes from the upload storage service.
     * @throws UploadLocationNotFoundException if the upload with a given URI has already been terminated and location cannot be retrieved
     */
    void copyUploadTo(UploadInfo uploadInfo, OutputStream outputStream)
            throws UploadNotFoundException, IOException, UploadLocationNotFoundException;

    /**
     * Cleanup all expired uploads which are not marked as
     * expired and update the {@link UploadInfo} of the upload with isExpired=true.
     * This is mainly used by storage services implementation in the removeExpiredFiles scheduler methods.
     *
     * @param uploadLockingService the locking service used to lock uploads that are expired
     * @throws IOException in case I/O failed while cleaning up expired uploads.
     */
    void cleanupExpiredUploads(UploadLockingService uploadLockingService) throws IOException;

    /**
     * Removes the last numberOfBytes of the uploaded file
     *
     *
     * @param numberOfBytes       number of bytes to remove from the end of the uploaded file.
     * @param uploadInfo          info of the upload to truncate.
     * @throws UploadNotFoundException   in case the upload identified with the provided ID does not exist.
     * @throws IOException               in case an I/O operation failed while retrieving
     *                                   bytes from the upload storage service.
     * @throws UploadLocationNotFoundException if the upload with a given URI has already been terminated and location cannot be retrieved
     */
    void removeLastNumberOfBytes(UploadInfo uploadInfo, long numberOfBytes)
            throws UploadNotFoundException, IOException, UploadLocationNotFoundException;

    /**
     * Gracefully remove all possible information regarding this upload. After calling this
     * method, the upload if downloaded must return a <code>404 NOT FOUND</code> response.
     *
     *
     * @param uploadInfo the upload information to terminate.
     * @throws UploadNotFoundException in case the upload associated with the provided ID does not exist
     * @throws IOException             in case an I/O operation failed while retrieving
     *                                 bytes from the upload storage service.
     */
    void terminateUpload(UploadInfo uploadInfo)
            throws UploadNotFoundException, IOException;

    /**
     * Retrieves the expiration period of uploads.
     *
     * @return the upload expiration period.
     */
    Long getUploadExpirationPeriod();

    /**
     * Sets the upload expiration period of uploads
     *
     * @param expirationPeriod the expiration period.
     */
    void setUploadExpirationPeriod(Long expirationPeriod);

    /**
     * Sets the concatenation service provider for concatenating uploads.
     *
     * @param concatenationService the service to use to concatenate uploads.
     */
    void setUploadConcatenationService(UploadConcatenationService concatenationService);

    /**
     * @return the upload concatenation service to use for concatenating uploads,
     * or null if not set.
     */
    UploadConcatenationService getUploadConcatenationService();

    /**
     * The factory turns request URIs into upload ids; URI-based lookups depend on it being set.
     */
    void setIdFactory(UploadIdFactory idFactory);

    /**
     * @param uploadInfo info of the upload which has completed uploading.
     * @param hashes     the hashes computed for the upload, keyed by algorithm.
     * @throws IOException                    if an I/O operation fails.
     * @throws UploadLocationNotFoundException if the upload with a given URI has already been terminated and location cannot be retrieved
     */
    void finalizeUpload(UploadInfo uploadInfo, Map<String, String> hashes)
            throws UploadLocationNotFoundException, IOException;
}
