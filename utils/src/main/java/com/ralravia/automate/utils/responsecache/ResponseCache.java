package com.ralravia.automate.utils.responsecache;

import com.ralravia.automate.utils.api.internal.configuration.CacheConfiguration;
import com.ralravia.automate.utils.general.HashingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import io.dropwizard.jackson.Jackson;

/**
 * Conditional GET support. Each cache key (and object id) has a last-modified stamp that changes
 * when the data behind it changes (resetKeyId) or when it is older than its maximum validity; the
 * stamp goes into the ETag of a response, and a request that sends back the current ETag in
 * If-None-Match gets a 304 Not Modified instead of a fresh response.
 */
public class ResponseCache {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResponseCache.class);
    /**
     * Replaced by each initialize call. The old instance's stamps go with it, so no ETag handed
     * out earlier matches again.
     */
    private static ResponseCache instance;

    private final CacheConfiguration cacheConfiguration;
    /**
     * Keyed by key name, colon and id. compute is atomic per key, so concurrent renewals of one
     * stamp do not interleave.
     */
    private final Map<String, Timestamp> timestamps = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper = Jackson.newObjectMapper();

    private ResponseCache(CacheConfiguration cacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
    }

    public static synchronized void initialize(CacheConfiguration cacheConfiguration) {
        instance = new ResponseCache(cacheConfiguration);
    }

    /**
     * The cache set up by initialize, or one with the default settings when none was.
     */
    public static synchronized ResponseCache getInstance() {
        if (instance == null) {
            // A later initialize replaces this default instance and its stamps.
            instance = new ResponseCache(new CacheConfiguration());
        }
        return instance;
    }

    /**
     * The stamp of a key as a whole (a global response), valid for the global maximum validity.
     */
    public long getLastModified(CacheKey cacheKey) {
        // Shares its entry with getLastModified(key, "") and resetKeyId(key). Only the validity
        // applied differs.
        return getLastModified(cacheKey, "", cacheConfiguration.getGlobalResponseCacheMaxValidity());
    }

    /**
     * The stamp of one object of a key ("" for the key's list), valid for the normal maximum validity.
     */
    public long getLastModified(CacheKey cacheKey, String id) {
        return getLastModified(cacheKey, id, cacheConfiguration.getResponseCacheMaxValidity());
    }

    /**
     * The stamp of one object of a key; a stamp older than maxValidity milliseconds (0 for no limit)
     * is renewed.
     */
    public long getLastModified(CacheKey cacheKey, String id, long maxValidity) {
        long now = System.currentTimeMillis();
        Timestamp timestamp = timestamps.compute(getEntryName(cacheKey, id), (name, current) -> {
            // With maxValidity 60000, stamp 1000 and now 62000, the age 61000 is over 60000, so
            // the stamp renews to 62000. A maxValidity of zero or below never renews.
            if (current == null || (maxValidity > 0 && now - current.getTime() > maxValidity)) {
                return new Timestamp(nextTime(current, now));
            }
            return current;
        });
        return timestamp.getTime();
    }

    /**
     * Marks the data of one object of a key as changed, so its next responses are built afresh.
     */
    public void resetKeyId(CacheKey cacheKey, String id) {
        long now = System.currentTimeMillis();
        // Creates the entry when it is absent, so resetting a key that nobody has read yet still
        // takes effect.
        timestamps.compute(getEntryName(cacheKey, id), (name, current) -> new Timestamp(nextTime(current, now)));
    }

    public void resetKeyId(CacheKey cacheKey) {
        resetKeyId(cacheKey, "");
    }

    /**
     * Marks every key as changed.
     */
    public void resetAll() {
        long now = System.currentTimeMillis();
        for (String name : timestamps.keySet()) {
            timestamps.compute(name, (entryName, current) -> new Timestamp(nextTime(current, now)));
        }
    }

    /**
     * A 304 response when the request's If-None-Match is the ETag made of the stamp and session id
     * ("stamp-session"); otherwise it throws, and the caller builds the full response.
     */
    public Response getResponse(long lastModified, HttpServletRequest request, String sessionId) throws CacheException {
        // Stamp 1700 and session s1 give the ETag "1700-s1", so two sessions get different tags
        // for the same stamp.
        return getResponse(lastModified + "-" + sessionId, request);
    }

    public Response getResponse(long lastModified, HttpServletRequest request) throws CacheException {
        return getResponse(String.valueOf(lastModified), request);
    }

    /**
     * A 304 response when the request's If-None-Match is this ETag; otherwise it throws
     * (cache disabled, no ETag sent, or another ETag sent).
     */
    public Response getResponse(String eTag, HttpServletRequest request) throws CacheException {
        if (cacheConfiguration.getDisableResponseCache()) {
            throw new CachDisabledException();
        }
        // A null request reads the same as sending no header.
        String ifNoneMatch = request == null ? null : request.getHeader(HttpHeaders.IF_NONE_MATCH);
        if (ifNoneMatch == null || ifNoneMatch.trim().isEmpty()) {
            throw new CacheKeyMissingException();
        }
        String sentETag = ifNoneMatch.trim();
        // Weak and quoted forms compare as the bare tag, so W/"1700-s1", "1700-s1" and 1700-s1 all
        // match 1700-s1.
        if (sentETag.startsWith("W/")) {
            sentETag = sentETag.substring(2);
        }
        if (sentETag.length() >= 2 && sentETag.startsWith("\"") && sentETag.endsWith("\"")) {
            sentETag = sentETag.substring(1, sentETag.length() - 1);
        }
        // The header is compared as a single value, so a list of several tags or * does not match.
        if (!sentETag.equals(eTag)) {
            throw new CacheKeyDifferentException();
        }
        return Response.notModified().header(HttpHeaders.ETAG, eTag).build();
    }

    /**
     * A hash of the object's JSON form, for an ETag that changes whenever the content does.
     */
    public String hashObject(Object object) {
        try {
            return HashingUtils.digestAsHex(objectMapper.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            // An object that cannot be written gets a one-off hash, so it is never answered from cache
            LOGGER.warn("Cannot hash " + (object == null ? null : object.getClass().getSimpleName()), e);
            return UidUtils.getRandom();
        }
    }

    private static String getEntryName(CacheKey cacheKey, String id) {
        // A null id and "" give the same entry: the key name followed by a colon.
        return cacheKey.name() + ":" + (id == null ? "" : id);
    }

    /**
     * Now, or one more than the current stamp when that is not older, so a new stamp always differs.
     */
    private static long nextTime(Timestamp current, long now) {
        // Stamp 5000 at now 5000 gives 5001, and stamp 4000 at now 5000 gives 5000. Two resets
        // within one millisecond still yield different stamps.
        if (current != null && current.getTime() >= now) {
            return current.getTime() + 1;
        }
        return now;
    }
}
