package com.ralravia.automate.workflow.core.update;

/**
 * Type of the "package" element that the workflow serializer maps; no field of it is read.
 */
public class Package {
}
