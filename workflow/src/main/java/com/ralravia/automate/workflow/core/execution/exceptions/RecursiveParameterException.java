/*
 * A parameter exception subtype that only carries a message and adds nothing else.
 */
package com.ralravia.automate.workflow.core.execution.exceptions;

import com.ralravia.automate.utils.exceptions.ParameterException;

public class RecursiveParameterException extends ParameterException {
  public RecursiveParameterException(String message) {
    super(message);
  }
}
