package com.ralravia.automate.utils.responsecache;

/**
 * Cache disabled exception class
 */
public class CachDisabledException extends CacheException {}
