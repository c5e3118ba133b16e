package com.ralravia.automate.utils.models.internal.user;

/**
 * All users with a user service.
 */
public interface UserServiceUser{

	/**
	 * Get the id of the user service this user is assigned to.
	 */
	public String getUserServiceId();

}
