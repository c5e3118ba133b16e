package com.ralravia.automate.utils.responsecache;

/**
 * Different Cache key exception class
 */
public class CacheKeyDifferentException extends CacheException {}
