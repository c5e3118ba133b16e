/*
 * Lock provider that never contacts a service: getLock always returns 0 and releaseLock does
 * nothing.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

public class DummyGraphUtils extends GraphUtils {

  public Integer getLock() {
    return 0;
  }

  public void releaseLock() {
    // Do nothing
  }

}
