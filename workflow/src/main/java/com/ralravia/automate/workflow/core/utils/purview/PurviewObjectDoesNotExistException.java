package com.ralravia.automate.workflow.core.utils.purview;

/**
 * Thrown when an object was not found
 */
public class PurviewObjectDoesNotExistException extends IllegalArgumentException {
}
