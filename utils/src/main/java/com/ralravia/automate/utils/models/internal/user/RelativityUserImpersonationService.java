/*
 * User service variant adding a single secret string with plain accessors; normalize only runs the
 * inherited normalization.
 */
package com.ralravia.automate.utils.models.internal.user;

public class RelativityUserImpersonationService extends UserService {

  private String secret;

  @Override
  public void normalize() {
    super.normalize();
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }
}
