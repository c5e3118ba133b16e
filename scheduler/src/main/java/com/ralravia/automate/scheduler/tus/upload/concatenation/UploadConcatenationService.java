package com.ralravia.automate.scheduler.tus.upload.concatenation;

import com.ralravia.automate.scheduler.tus.exception.UploadNotFoundException;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Combines partial uploads into one final upload; the order of the parts decides the byte order of
 * the result.
 */
public interface UploadConcatenationService {

    /**
     * Merges the specified partial uploads in the {@link UploadInfo}
     * object with their respective order to form a single final upload.
     *
     * @param uploadInfo the final upload containing the partial
     *                   uploads to be merged.
     * @throws IOException             in case an I/O operation fails.
     * @throws UploadNotFoundException in case any of the partial uploads is not found.
     */
    void merge(UploadInfo uploadInfo) throws IOException, UploadNotFoundException;

    /**
     * Returns an {@link InputStream} of the concatenated upload to read the
     * bytes from the upload file of the provided ID sorted by the upload file.
     *
     * @param uploadInfo the final upload containing the partial
     *                   uploads to be concatenated.
     * @return an {@link InputStream} of the merged final upload.
     * @throws IOException             in case an I/O operation failed while retrieving
     *                                 bytes from the upload storage service.
     * @throws UploadNotFoundException in case any of the partial uploads is not found.
     */
    InputStream getConcatenatedBytes(UploadInfo uploadInfo) throws IOException, UploadNotFoundException;

    /**
     * Returns a list of the partial uploads associated with the final upload represented by the specified
     * {@link UploadInfo} object ordered by offset.
     *
     * @param uploadInfo the final upload whose partial uploads to be retrieved and returned.
     * @return a list of partial uploads ordered by offset.
     * @throws IOException             in case an I/O operation failed while retrieving
     *                                 partial uploads from the upload storage service.
     * @throws UploadNotFoundException in case an upload is not found.
     */
    List<UploadInfo> getPartialUploads(UploadInfo uploadInfo) throws IOException, UploadNotFoundException;
}
