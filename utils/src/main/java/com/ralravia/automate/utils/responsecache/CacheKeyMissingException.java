package com.ralravia.automate.utils.responsecache;

/**
 * Missing Cache key exception class
 */
public class CacheKeyMissingException extends CacheException {}
