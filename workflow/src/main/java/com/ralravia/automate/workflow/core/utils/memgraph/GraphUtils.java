/*
 * Contract for acquiring a lock as an Integer and releasing it; a service-backed and a no-op
 * subclass implement it.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

public abstract class GraphUtils {

  public abstract Integer getLock();
  
  public abstract void releaseLock();
  
}
