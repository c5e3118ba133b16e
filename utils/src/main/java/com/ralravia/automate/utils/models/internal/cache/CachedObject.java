package com.ralravia.automate.utils.models.internal.cache;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * CachedObject class and methods
 * @param <T> The type of object being cached.
 */
public class CachedObject<T> implements Serializable {
    private T object;
    /**
     * Absolute expiry time in UTC epoch milliseconds. This is not a duration.
     */
    private long expirationMs;
    /**
     * Duration that resetExpiry adds to the current time to get a new expirationMs.
     */
    private long expireInMs;

    /**
     * Default empty constructor.
     */
    public CachedObject() {
    }

    /**
     * Creates an object to cache that doesn't have a value yet.
     *
     * @param expireInMs time, in milliseconds, until cached object expires
     */
    public CachedObject(final long expireInMs) {
        // The duration is kept so that resetExpiry can later extend the lifetime by the same
        // amount.
        this.expireInMs = expireInMs;
        updateExpiry(expireInMs);
    }

    /**
     * Creates an object to cache.
     *
     * @param object     Object being cached
     * @param expireInMs time, in milliseconds, until cached object expires
     */
    public CachedObject(final T object, final long expireInMs) {
        this.object = object;
        this.expireInMs = expireInMs;
        updateExpiry(expireInMs);
    }

    /**
     * Sets the expiration time for the object by expireInMs milliseconds
     */
    public void resetExpiry() {
        updateExpiry(this.expireInMs);
    }

    /**
     * Updates the expiration time for the object by the passed variable.
     *
     * @param expireInMs time, in milliseconds, until cached object expires
     */
    public void updateExpiry(final long expireInMs) {
        // For example, a current time of 1000 plus an expireInMs of 500 gives an expirationMs of
        // 1500.
        this.expirationMs = DateTime.now(DateTimeZone.UTC).getMillis() + expireInMs;
    }

    /**
     * Gets whether the item has expired
     *
     * @return true if the current time is greater than the item's expiration time
     */
    public boolean isExpired() {
        // The comparison is strict, so at exactly expirationMs the object still counts as live.
        return DateTime.now(DateTimeZone.UTC).getMillis() > getExpirationMs();
    }

    /**
     * Gets the object being cached
     *
     * @return Object that is being cached
     */
    public T getObject() {
        return object;
    }

    /**
     * Sets the object being cached.
     *
     * @param object Object that is being cached
     */
    public void setObject(final T object) {
        this.object = object;
    }

    /**
     * Gets the time of expiration in Milliseconds
     *
     * @return Time of expiration in milliseconds
     */
    public long getExpirationMs() {
        return expirationMs;
    }

    /**
     * Sets the expiration time of the object in milliseconds.
     *
     * @param expirationMs expiration time in milliseconds.
     */
    public void setExpirationMs(final long expirationMs) {
        this.expirationMs = expirationMs;
    }

}
