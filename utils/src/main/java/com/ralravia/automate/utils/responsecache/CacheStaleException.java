/*
 * Cache exception carrying a lastModified value, either given by the caller or drawn from the
 * inherited shared Random, and returned by the getLastModified override.
 */
package com.ralravia.automate.utils.responsecache;

/**
 * Cache stale exception class with a lastModified field.
 */
public class CacheStaleException extends CacheException {
    private long lastModified;

    public CacheStaleException(long lastModified) {
        this.lastModified = lastModified;
    }

    public CacheStaleException() {
        this.lastModified = random.nextInt();
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
