/*
 * Lifecycle states of a Dataset; each Dataset isX check compares against one of these.
 */
package com.ralravia.automate.utils.models.api.dataset;

public enum DatasetState {
  DRAFT,
  FINALIZED,
  HIDDEN,
  ARCHIVED,
  EXPIRED,
  DELETED,
  ACTIVE_COLLECTION
}
