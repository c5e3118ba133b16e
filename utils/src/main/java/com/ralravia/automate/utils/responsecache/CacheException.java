/*
 * Checked cache exception base whose getLastModified draws from a static shared Random.
 */
package com.ralravia.automate.utils.responsecache;

import java.util.Random;

public class CacheException extends Exception {
    protected static Random random = new Random();

    public long getLastModified() {
        return random.nextInt();
    }
}
