package com.ralravia.automate.utils.models.internal.cache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Cached Object Map and Methods
 * @param <T>  the type of objects being cached
 */
public class CachedObjectMap<T> {


    /**
     * Uses a concurrent map so that get, put and remove can be called from several threads without
     * external locking.
     */
    private final Map<String, CachedObject<T>> cachedObjectMap = new ConcurrentHashMap<>();
    /**
     * A null limit turns trim into a no-op, so the map can grow without bound.
     */
    private Integer limit;
    private int clearInterval;
    private long lastClearMillis;
    private long expireInMs;

    /**
     * Creates and initializes the cached object map.
     *
     * @param expireInMs time, in milliseconds, until cached object expires.
     * @param limit maximum number of objects cacheable in the map
     */
    public CachedObjectMap(final long expireInMs, final Integer limit) {
        this.limit = limit;
        // Trims are attempted at most once every 30 seconds by default.
        this.clearInterval = 30;
        this.expireInMs = expireInMs;
    }

    /**
     * Overload constructor method providing a single argument for Cache Object.
     *
     * @param expireInMs time, in milliseconds, until cached object expires.
     */
    public CachedObjectMap(final long expireInMs) {
        this(expireInMs, null);
    }

    /**
     * Overload constructor method with empty arguments
     */
    public CachedObjectMap() {
        // By default, entries expire 10000 ms (10 seconds) after they are put.
        this(10000);
    }

    /**
     * Overload method for retrieving CachedObject based on argument key
     *
     * @param key reference point to retrieve object
     * @return cached object, or null if absent or expired
     */
    public T get(final String key) {
        return get(key, false);
    }

    /**
     * Gets an object from the cached map. If it has expired, nothing is returned.
     *
     * @param key                 key for the object to be retrieved.
     * @param disregardExpiration when true, will ignore expiration times, reset the expiry and return values.
     * @return cached object.
     */
    public T get(final String key, final boolean disregardExpiration) {
        final CachedObject<T> cachedObject = cachedObjectMap.get(key);
        if (cachedObject == null) {
            return null;
        }
        if (disregardExpiration) {
            // This revives an entry that has already expired and returns its value instead of
            // null.
            cachedObject.resetExpiry();
        } else if (cachedObject.isExpired()) {
            return null;
        }
        return cachedObject.getObject();
    }

    /**
     * Adds an object to the Cache Object Map, using the object itself as its key,
     * with an expiration time of expireInMs milliseconds.
     *
     * @param object   object being cached.
     */
    public CachedObject<T> put(final T object) {
        // The object is cast to String to serve as its own key. A non-String object throws
        // ClassCastException here.
        return this.put((String) object, object);
    }


    /**
     * Adds an object to the cache with the identifier {@param key} and
     * lasts for a length of expireInMs milliseconds.
     *
     * @param key      identifier of the object.
     * @param object   object being cached.
     */
    public CachedObject<T> put(final String key, final T object) {
        // Trimming runs before the insert, so the new entry is never a candidate for removal in
        // this call.
        this.trim();

        // Returns the entry previously stored under the key, or null if there was none. The
        // returned value is not the new entry.
        return cachedObjectMap.put(key, new CachedObject<T>(object, this.expireInMs));
    }


    /**
     * Removes an object from the cache with {@param key} as its identifier.
     *
     * @param key key of cached object to remove.
     */
    public void remove(final String key) {
        if (key != null) {
            cachedObjectMap.remove(key);
        }
    }

    /**
     * resets the expiration time of an object in the cache with the identifier {@param key}.
     *
     * @param key key of cached object.
     */
    public void resetExpiry(final String key) {
        if (key != null && cachedObjectMap.containsKey(key)) {
            cachedObjectMap.get(key).resetExpiry();
        }
    }

    /**
     * Removes all expired objects from the cache.
     */
    public void clearExpired() {
        // removeIf on the values view removes the whole map entry for each expired object.
        cachedObjectMap.values().removeIf(CachedObject::isExpired);
    }

    /**
     * Clears the entire cache.
     */
    public void clear() {
        cachedObjectMap.clear();
    }

    /**
     * If the size of the map has reached the limit and the map hasn't been trimmed within the past
     * {@link #clearInterval} seconds, this method will remove objects that are expired and keep at most
     * 90% of the limit, preferring the objects that expire latest, to minimize re-trimming in the near future.
     */
    public void trim() {
        // All three conditions must hold: a limit is set, the size has reached it, and
        // clearInterval seconds have passed since the last trim.
        if (this.limit != null && this.cachedObjectMap.size() >= this.limit && DateTime.now(DateTimeZone.UTC).getMillis() > this.lastClearMillis + (this.clearInterval * 1000L)) {
            // The timestamp is set before taking the lock, which stops other callers from starting
            // another trim during this interval.
            this.lastClearMillis = DateTime.now(DateTimeZone.UTC).getMillis();
            synchronized (this) {
                ArrayList<Map.Entry<String, CachedObject<T>>> cacheEntries = new ArrayList<>(this.cachedObjectMap.entrySet());
                // The entries are sorted from the latest expiry to the earliest, so the entries
                // removed by index are the ones closest to expiring.
                cacheEntries.sort((e1, e2) -> Long.compare(e2.getValue().getExpirationMs(), e1.getValue().getExpirationMs()));
                for (int i = 0; i < cacheEntries.size(); ++i) {
                    // With a limit of 100, indexes 0 to 90 survive unless they are expired, so up
                    // to 91 entries remain.
                    if (i > (this.limit * 0.9) || cacheEntries.get(i).getValue().isExpired()) {
                        this.cachedObjectMap.remove(cacheEntries.get(i).getKey());
                    }
                }
            }
        }
    }

    /**
     * Compute and return the object from the cache, using a mapping function if not present.
     *
     * @param key             Cached object key.
     * @param mappingFunction Function to provide an object if key is not present in the cache.
     * @return The current (existing or computed) value associated with the specified key, or null if the computed value is null.
     */
    public T computeIfAbsent(final String key, final Function<String, T> mappingFunction) {
        // An expired entry is replaced by a newly computed one. A null computed value is still
        // stored, wrapped in a CachedObject.
        return cachedObjectMap.compute(key, (k, v) -> (v == null || v.isExpired()) ? new CachedObject<T>(mappingFunction.apply(k), this.expireInMs) : v).getObject();
    }

    /**
     * Sets the expireInMs value for the Cache Object.
     *
     * @param expireInMs  time, in milliseconds, until cached object expires.
     */
    public void setExpireInMs(final long expireInMs) {
        this.expireInMs = expireInMs;
    }

    /**
     * Set the limit for the cached object map.
     *
     * @param limit maximum number of objects cacheable in the map.
     */
    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    /**
     * Set the clear interval for the cached object map.
     *
     * @param intervalSeconds seconds to wait before trying to trim the map.
     */
    public void setClearInterval(final int intervalSeconds) {
        this.clearInterval = intervalSeconds;
    }

    /**
     * Get the underlying map.
     *
     * @return The map which this object operates on directly.
     */
    public Map<String, CachedObject<T>> getUnderlyingMap() {
        return cachedObjectMap;
    }
}
