/*
 * Serves an existing list of responses in order, reporting the list's length as size.
 */
package com.ralravia.automate.workflow.core.execution.genai;

import java.util.Iterator;
import java.util.List;

public class StringListContentProvider extends ContentProvider {
  int size;
  private Iterator<WrappedResponse> iterator;

  public StringListContentProvider(List<WrappedResponse> stringList) {
    this.iterator = stringList.iterator();
    // Fixed at construction; it does not shrink as next() is called.
    this.size = stringList.size();
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public WrappedResponse next() {
    return iterator.next();
  }

  @Override
  public int size() {
    return size;
  }
}
