/*
 * Carries the data behind a login link: user, legal hold, scope, an optional redirect URL, a
 * creation time in epoch milliseconds and a random nonce. Both constructors stamp the current time
 * and draw a new nonce, so even a copy differs from its source in those two fields.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.security.SecurityUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Login link payload holding the user, legal hold, scope and redirect URL, with a creation time and a random nonce.
 */
public class LoginLinkPayload {
  private String userId;
  private String legalHoldId;
  private String redirectUrl;
  private LoginLinkScope scope;
  private long createdDate;
  /**
   * Final with no setter, so only a constructor ever sets it.
   */
  private final int nonce;


  /**
   * Takes user, legal hold, scope and redirect URL from the source; createdDate and nonce come
   * from the moment of copying.
   */
  public LoginLinkPayload(LoginLinkPayload linkPayload) {
    this.userId = linkPayload.getUserId();
    this.legalHoldId = linkPayload.getLegalHoldId();
    this.scope = linkPayload.getScope();
    // getMillis gives epoch milliseconds, which don't depend on the zone chosen.
    this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    this.nonce = SecurityUtils.getSecureRandomInt();
    this.redirectUrl = linkPayload.getRedirectUrl();
  }

  /**
   * redirectUrl stays null here until setRedirectUrl is called.
   */
  public LoginLinkPayload(String userId, String legalHoldId, LoginLinkScope scope) {
    this.userId = userId;
    this.legalHoldId = legalHoldId;
    this.scope = scope;
    this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    this.nonce = SecurityUtils.getSecureRandomInt();
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getLegalHoldId() {
    return legalHoldId;
  }

  public void setLegalHoldId(String legalHoldId) {
    this.legalHoldId = legalHoldId;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public void setRedirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl;
  }

  public LoginLinkScope getScope() {
    return scope;
  }

  public void setScope(LoginLinkScope scope) {
    this.scope = scope;
  }

  public long getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(long createdDate) {
    this.createdDate = createdDate;
  }

  public int getNonce() {
    return nonce;
  }

}
