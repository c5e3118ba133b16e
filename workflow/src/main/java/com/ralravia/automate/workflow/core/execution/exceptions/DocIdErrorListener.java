/*
 * Receives error reports keyed by id, optionally with exception and finish flag.
 */
package com.ralravia.automate.workflow.core.execution.exceptions;

public interface DocIdErrorListener {
  void onError(String id, String message, Throwable exception, boolean trackFinished);

  void onError(String id, String message);
}
