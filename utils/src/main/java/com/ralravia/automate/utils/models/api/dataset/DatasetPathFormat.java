/*
 * Lists the two values a Dataset's pathFormat field can take.
 */
package com.ralravia.automate.utils.models.api.dataset;

public enum DatasetPathFormat {
  IDS_FULL,
  IDS_8CHAR,
}
