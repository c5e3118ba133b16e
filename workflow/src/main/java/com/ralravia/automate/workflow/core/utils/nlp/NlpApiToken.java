package com.ralravia.automate.workflow.core.utils.nlp;

/**
 * Content of an NLP API token (Base64 JSON): the API it is for and the client credentials to trade
 * at the token URL for an access token.
 */
public class NlpApiToken {
  /**
   * There are no setters or constructor arguments; these fields get their values when the token
   * JSON is parsed into this class.
   */
  private String apiUrl;
  private String tokenUrl;
  private String clientId;
  private String clientSecret;

  public String getApiUrl() {
    return apiUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }
}
