/*
 * Kinds of Dataset; setDefaults assigns MANAGED when no type is set.
 */
package com.ralravia.automate.utils.models.api.dataset;

public enum DatasetType {
  MANAGED,
  ECC,
  AZURE_STORAGE_ACCOUNT,
  IN_PLACE
}
