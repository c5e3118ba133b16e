/*
 * User service variant that never counts as the same scope as any other service. Its update puts
 * back the synchronize-users and login-link flags after the inherited update runs, so an update
 * never changes them.
 */
package com.ralravia.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ManagedUserService extends UserService {

  @Override
  @JsonIgnore
  public boolean isSameScope(UserService userService) {
    return false;
  }

  @Override
  public ManagedUserService clone() {
    return (ManagedUserService) super.clone();
  }

  @Override
  public void normalize() {
    super.normalize();
  }

  // Synchronize users and login links are kept as they were before the update
  @Override
  public void update(UserService userServiceUpdate) {
    Boolean originalSynchronizeUsers = this.getSynchronizeUsers();
    Boolean originalEnableLoginLinks = this.getEnableLoginLinks();
    
    super.update(userServiceUpdate);
    
    // Restores even a null original, undoing whatever the inherited update set.
    this.setSynchronizeUsers(originalSynchronizeUsers);
    this.setEnableLoginLinks(originalEnableLoginLinks);
  }
}
