/*
 * User service variant whose normalize only runs the inherited normalization.
 */
package com.ralravia.automate.utils.models.internal.user;

public class GenericUserService extends UserService {

  @Override
  public void normalize() {
    super.normalize();
  }

}
