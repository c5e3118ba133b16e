package com.ralravia.automate.scheduler.tus;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.exception.UploadNotFoundException;
import com.ralravia.automate.scheduler.tus.upload.UploadIdFactory;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.UploadLock;
import com.ralravia.automate.scheduler.tus.upload.UploadStorageService;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerLockingService;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.scheduler.tus.utils.InputStreamContainer;
import com.ralravia.automate.scheduler.tus.utils.Utils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the tus 1.0.0 resumable upload protocol (core, creation, termination and expiration) for
 * the uploads of datasets. Every upload belongs to an owner key (the signed-in user): requests of
 * another owner do not find it. Bytes and upload records are kept by the storage service; the
 * upload is finished separately by {@link #finalizeUpload}, which moves the file into the dataset.
 */
public class TusFileUploadService {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TusFileUploadService.class);

    public static final String TUS_API_VERSION = "1.0.0";
    private static final String OFFSET_OCTET_STREAM = "application/offset+octet-stream";
    /**
     * [^/]+ takes one path segment. find() matches anywhere, e.g. /api/dataset/42/upload/abc gives
     * 42.
     */
    private static final Pattern DATASET_IN_URI = Pattern.compile("/dataset/([^/]+)/upload");

    private final SchedulerApplication schedulerApplication;
    /**
     * One id factory is shared by the locking and storage services, so all of them read upload ids
     * from URIs the same way.
     */
    private final UploadIdFactory idFactory = new UploadIdFactory();
    private final SchedulerLockingService lockingService = new SchedulerLockingService();
    private UploadStorageService storageService;
    private boolean threadLocalCache;

    public TusFileUploadService(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        lockingService.setIdFactory(idFactory);
    }

    /**
     * Must be called before withUploadExpirationPeriod and before any request, since both use the
     * storage service.
     */
    public TusFileUploadService withUploadStorageDao(UploadStorageService storageService) {
        this.storageService = storageService;
        storageService.setIdFactory(idFactory);
        // Only SchedulerStorageService is handed the locking service; other storage services get
        // the id factory alone.
        if (storageService instanceof SchedulerStorageService) {
            ((SchedulerStorageService) storageService).setUploadLockingService(lockingService);
        }
        return this;
    }

    /**
     * The URI (a regular expression) under which uploads are created; an upload's URL is this URI
     * followed by its id.
     */
    public TusFileUploadService withUploadURI(String uploadURI) {
        idFactory.setUploadURI(uploadURI);
        return this;
    }

    /**
     * Accepted for configuration compatibility; the storage services here keep their upload
     * records in memory, so lookups are not cached per request thread.
     */
    public TusFileUploadService withThreadLocalCache(boolean threadLocalCache) {
        this.threadLocalCache = threadLocalCache;
        return this;
    }

    /**
     * Idle uploads expire this many milliseconds after their last change; null keeps them.
     */
    public TusFileUploadService withUploadExpirationPeriod(Long expirationPeriod) {
        // Uses the storage service, so withUploadStorageDao must already have been called.
        storageService.setUploadExpirationPeriod(expirationPeriod);
        return this;
    }

    /**
     * Answers one tus request of the given owner.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws IOException {
        response.setHeader("Tus-Resumable", TUS_API_VERSION);
        response.setHeader("X-Content-Type-Options", "nosniff");
        // A non-blank X-HTTP-Method-Override wins over the request method, so a POST carrying
        // PATCH is handled as PATCH.
        String method = request.getHeader("X-HTTP-Method-Override");
        if (method == null || method.isBlank()) {
            method = request.getMethod();
        }
        // Method names are matched regardless of case, e.g. "patch" is handled as PATCH.
        method = method.toUpperCase();
        try {
            // OPTIONS is exempt, so the version can be discovered without sending it. Every other
            // method needs exactly 1.0.0.
            if (!method.equals("OPTIONS") && !TUS_API_VERSION.equals(Utils.getHeader(request, "Tus-Resumable"))) {
                throw new TusException(HttpServletResponse.SC_PRECONDITION_FAILED, "Unsupported Tus-Resumable version");
            }
            switch (method) {
                case "OPTIONS" -> processOptions(response);
                case "POST" -> processCreation(request, response, ownerKey);
                case "HEAD" -> processHead(request, response, ownerKey);
                case "PATCH" -> processPatch(request, response, ownerKey);
                case "DELETE" -> processDelete(request, response, ownerKey);
                default -> throw new TusException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method " + method + " is not supported");
            }
        } catch (TusException e) {
            // Only TusException is answered here; IOException and runtime exceptions go to the
            // caller.
            LOGGER.warn("Upload request " + method + " " + request.getRequestURI() + " failed: " + e.getMessage());
            sendError(response, e.getStatus(), e.getMessage());
        }
        // Commits the response, so headers set by the handlers reach the client even with an empty
        // body.
        response.flushBuffer();
    }

    private void processOptions(HttpServletResponse response) {
        response.setHeader("Tus-Version", TUS_API_VERSION);
        response.setHeader("Tus-Extension", "creation,termination,expiration");
        long maxUploadSize = storageService.getMaxUploadSize();
        // A size of 0 or below, or Long.MAX_VALUE, is not advertised. Creation still compares
        // lengths against it as it is.
        if (maxUploadSize > 0 && maxUploadSize < Long.MAX_VALUE) {
            response.setHeader("Tus-Max-Size", Long.toString(maxUploadSize));
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private void processCreation(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws IOException, TusException {
        // A POST to an existing upload's URL is refused with 405.
        if (!idFactory.isUploadURI(request.getRequestURI())) {
            throw new TusException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Uploads can only be created at the upload URI");
        }
        Long length = Utils.getLongHeader(request, "Upload-Length");
        // Zero is accepted. A missing length is refused, since creation-defer-length is not among
        // the advertised extensions.
        if (length == null || length < 0) {
            throw new TusException(HttpServletResponse.SC_BAD_REQUEST, "A valid Upload-Length is required");
        }
        if (length > storageService.getMaxUploadSize()) {
            throw new TusException(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "The upload is larger than the maximum upload size");
        }

        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setLength(length);
        // Metadata is stored as sent, still encoded, and returned unchanged by HEAD.
        uploadInfo.setEncodedMetadata(request.getHeader("Upload-Metadata"));
        uploadInfo.setUploadLocation(request.getHeader("Upload-Location"));
        Matcher datasetMatcher = DATASET_IN_URI.matcher(request.getRequestURI());
        if (datasetMatcher.find()) {
            uploadInfo.setLocationIdentifier(datasetMatcher.group(1));
        }
        // A non-blank forwarded header wins over the value of this connection.
        uploadInfo.setClientIpAddresses(headerOr(request, "X-Forwarded-Client-IP", Utils.buildRemoteIpList(request)));
        uploadInfo.setServerIpAddress(headerOr(request, "X-Forwarded-Server-IP", request.getLocalAddr()));
        uploadInfo.setServerName(headerOr(request, "X-Forwarded-Server-Name", request.getServerName()));
        uploadInfo.setServerRole(headerOr(request, "X-Forwarded-Server-Role", schedulerApplication.getConfiguration().getRole().name()));
        // The digests are fixed at creation and fed while the bytes arrive.
        uploadInfo.setDigests(createDigests(request.getHeader("Hash-Algorithm")));

        // Later steps use the record returned by create, which carries the id.
        uploadInfo = storageService.create(uploadInfo, ownerKey);
        storageService.update(uploadInfo);

        String location = request.getRequestURL().toString();
        response.setHeader("Location", (location.endsWith("/") ? location : location + "/") + uploadInfo.getId());
        setExpiresHeader(response, uploadInfo);
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    private void processHead(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws TusException {
        UploadInfo uploadInfo = getUploadInfo(request.getRequestURI(), ownerKey);
        // The offset changes with every PATCH, so a cached answer would report a stale offset.
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Upload-Offset", Long.toString(uploadInfo.getOffset()));
        if (uploadInfo.getLength() != null) {
            response.setHeader("Upload-Length", Long.toString(uploadInfo.getLength()));
        }
        if (uploadInfo.getEncodedMetadata() != null) {
            response.setHeader("Upload-Metadata", uploadInfo.getEncodedMetadata());
        }
        setExpiresHeader(response, uploadInfo);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void processPatch(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws IOException, TusException {
        if (!OFFSET_OCTET_STREAM.equals(Utils.getHeader(request, "Content-Type"))) {
            throw new TusException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "The Content-Type must be " + OFFSET_OCTET_STREAM);
        }
        // The lock is taken before the record is read, so no other locked request on this upload
        // runs between the offset check and the append. A null resource is allowed here; close is
        // then skipped.
        try (UploadLock lock = lockingService.lockUploadByUri(request.getRequestURI())) {
            if (lock == null) {
                throw new UploadNotFoundException("No upload id in " + request.getRequestURI());
            }
            UploadInfo uploadInfo = getUploadInfo(request.getRequestURI(), ownerKey);
            Long offset = Utils.getLongHeader(request, "Upload-Offset");
            // A missing offset is answered as a conflict too, not as a bad request.
            if (offset == null || !offset.equals(uploadInfo.getOffset())) {
                throw new TusException(HttpServletResponse.SC_CONFLICT, "The Upload-Offset does not match the offset of the upload (" + uploadInfo.getOffset() + ")");
            }
            if (!uploadInfo.isUploadInProgress()) {
                throw new TusException(HttpServletResponse.SC_FORBIDDEN, "The upload is already complete");
            }
            // This is -1 when the length is unknown, e.g. chunked transfer, and then passes this
            // check.
            long contentLength = request.getContentLengthLong();
            if (contentLength > uploadInfo.getRemainingLength()) {
                throw new TusException(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "The request carries more bytes than the upload has left");
            }
            uploadInfo = storageService.append(uploadInfo, new InputStreamContainer(request.getInputStream()));
            // The reported offset is taken from the record returned by append.
            response.setHeader("Upload-Offset", Long.toString(uploadInfo.getOffset()));
            setExpiresHeader(response, uploadInfo);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private void processDelete(HttpServletRequest request, HttpServletResponse response, String ownerKey) throws IOException, TusException {
        try (UploadLock lock = lockingService.lockUploadByUri(request.getRequestURI())) {
            if (lock == null) {
                throw new UploadNotFoundException("No upload id in " + request.getRequestURI());
            }
            // Reading the record with the owner key comes first, so another owner's upload is
            // never terminated.
            UploadInfo uploadInfo = getUploadInfo(request.getRequestURI(), ownerKey);
            storageService.terminateUpload(uploadInfo);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Moves the complete upload at the request URI into its dataset. The upload must belong to
     * the owner and the dataset, and all its bytes must have arrived. Without hashes, those
     * computed while receiving the bytes are recorded.
     */
    public void finalizeUpload(String datasetId, String requestURI, String ownerKey, Map<String, String> hashes) throws IOException, TusException {
        try (UploadLock lock = lockingService.lockUploadByUri(requestURI)) {
            if (lock == null) {
                throw new UploadNotFoundException("No upload id in " + requestURI);
            }
            UploadInfo uploadInfo = getUploadInfo(requestURI, ownerKey);
            // A different dataset is answered as not found, the same answer as for another owner's
            // upload.
            if (!datasetId.equals(uploadInfo.getLocationIdentifier())) {
                throw new UploadNotFoundException("The upload does not belong to data set " + datasetId);
            }
            if (uploadInfo.isUploadInProgress()) {
                throw new TusException(HttpServletResponse.SC_CONFLICT, "The upload is not complete");
            }
            storageService.finalizeUpload(uploadInfo, hashes);
        }
    }

    /**
     * True while a request holds the upload (bytes are being received or it is being removed).
     */
    public boolean isLocked(UploadInfo uploadInfo) {
        return lockingService.isLocked(uploadInfo.getId());
    }

    /**
     * Removes the upload and its bytes, waiting briefly for a request that holds it.
     */
    public void deleteUpload(UploadInfo uploadInfo) throws IOException, TusException {
        // Locked by id because the caller holds the record, not a request URI.
        try (UploadLock lock = lockingService.lockUploadById(uploadInfo.getId())) {
            storageService.terminateUpload(uploadInfo);
        }
    }

    /**
     * Removes expired idle uploads and the locks nobody holds any more.
     */
    public void cleanup() throws IOException {
        // Expired uploads are removed first, with the locking service at hand; then unheld locks
        // are dropped.
        storageService.cleanupExpiredUploads(lockingService);
        lockingService.cleanupStaleLocks();
    }

    private UploadInfo getUploadInfo(String requestURI, String ownerKey) throws UploadNotFoundException {
        // Without an id in the URI, the storage service is not asked at all.
        UploadInfo uploadInfo = idFactory.readUploadId(requestURI) == null ? null : storageService.getUploadInfo(requestURI, ownerKey);
        if (uploadInfo == null) {
            throw new UploadNotFoundException("The upload " + requestURI + " was not found");
        }
        return uploadInfo;
    }

    /**
     * Digests for the algorithms of the Hash-Algorithm header, e.g. "[SHA256, MD5]" gives SHA-256
     * under SHA256 and MD5 under MD5; a value naming "none" gives none.
     */
    private static Map<String, MessageDigest> createDigests(String hashAlgorithms) {
        Map<String, MessageDigest> digests = new LinkedHashMap<>();
        // "none" anywhere disables all digests, e.g. "SHA256,none" gives none.
        if (hashAlgorithms == null || hashAlgorithms.isBlank() || hashAlgorithms.toLowerCase().contains("none")) {
            return digests;
        }
        for (String algorithm : hashAlgorithms.split(",")) {
            // e.g. "SHA256" becomes "SHA-256", and "SHA-256" becomes "SHA--256" and then
            // "SHA-256". "MD5" is unchanged.
            String name = algorithm.replace("[", "").replace("]", "").trim()
                    .replace("SHA", "SHA-").replace("--", "-");
            if (name.isEmpty()) {
                continue;
            }
            try {
                // The key drops dashes, so SHA-256 is stored under SHA256. A repeated name
                // replaces the earlier digest but keeps its first position.
                digests.put(name.replace("-", ""), MessageDigest.getInstance(name));
            } catch (NoSuchAlgorithmException e) {
                // An unknown algorithm is only logged and skipped; the upload is still created.
                LOGGER.error("Algorithm " + name + " not supported", e);
            }
        }
        return digests;
    }

    private static String headerOr(HttpServletRequest request, String header, String fallback) {
        String value = request.getHeader(header);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static void setExpiresHeader(HttpServletResponse response, UploadInfo uploadInfo) {
        if (uploadInfo.getExpirationTimestamp() != null) {
            response.setHeader("Upload-Expires", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.Instant.ofEpochMilli(uploadInfo.getExpirationTimestamp()).atZone(java.time.ZoneOffset.UTC)));
        }
    }

    private static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        // Once committed, the status can no longer change and the error is not sent. resetBuffer
        // clears the body but keeps headers such as Tus-Resumable.
        if (!response.isCommitted()) {
            response.resetBuffer();
            response.setStatus(status);
            response.setContentType("text/plain");
            response.getWriter().write(message == null ? "" : message);
        }
    }
}
