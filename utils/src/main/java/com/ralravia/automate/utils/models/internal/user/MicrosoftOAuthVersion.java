/*
 * Two Microsoft OAuth versions, V1 and V2, as plain enum constants.
 */
package com.ralravia.automate.utils.models.internal.user;

public enum MicrosoftOAuthVersion {
  V1,
  V2
}
