/*
 * Abstract iterator-style source of wrapped content that also reports a size.
 */
package com.ralravia.automate.workflow.core.execution.genai;

public abstract class ContentProvider {
  public abstract boolean hasNext();

  public abstract WrappedContent next();

  public abstract int size();
}
