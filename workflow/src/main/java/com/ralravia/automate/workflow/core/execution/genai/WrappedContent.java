/*
 * Base for anything that yields its text through getContent.
 */
package com.ralravia.automate.workflow.core.execution.genai;

public abstract class WrappedContent {
  public abstract String getContent();
}
