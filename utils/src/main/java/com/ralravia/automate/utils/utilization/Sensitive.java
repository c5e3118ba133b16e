package com.ralravia.automate.utils.utilization;

/**
 * Annotation to mark fields in Automate models that contain sensitive information.
 */
public @interface Sensitive {}
