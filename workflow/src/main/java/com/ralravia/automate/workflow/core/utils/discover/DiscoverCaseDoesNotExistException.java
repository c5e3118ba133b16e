/*
 * Checked exception with no fields or message, so callers must declare or catch it.
 */
package com.ralravia.automate.workflow.core.utils.discover;

public class DiscoverCaseDoesNotExistException extends Exception {
}
