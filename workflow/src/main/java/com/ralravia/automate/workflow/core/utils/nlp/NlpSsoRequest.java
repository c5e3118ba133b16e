/*
 * Declares three private string fields matching the token form parameters, and no methods.
 */
package com.ralravia.automate.workflow.core.utils.nlp;

public class NlpSsoRequest {
  private String client_id;
  private String client_secret;
  private String grant_type;
}
