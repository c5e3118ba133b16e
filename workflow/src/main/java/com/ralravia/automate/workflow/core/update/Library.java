package com.ralravia.automate.workflow.core.update;

/**
 * Type of the "library" element that the workflow serializer maps; no field of it is read.
 */
public class Library {
}
