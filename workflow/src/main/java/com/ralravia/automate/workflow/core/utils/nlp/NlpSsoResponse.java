package com.ralravia.automate.workflow.core.utils.nlp;

/**
 * Field names follow the OAuth token response.
 */
public class NlpSsoResponse {
  /**
   * Renaming this field breaks its match with the response key.
   */
  private String access_token;

  public String getAccess_token() {
    return access_token;
  }
}
