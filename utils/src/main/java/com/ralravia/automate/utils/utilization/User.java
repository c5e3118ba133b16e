package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.general.UidUtils;
import java.io.Serializable;

/**
 * User or automation process. Identity is userId alone.
 */
public class User implements Serializable {

	private String userId;
	@Sensitive
	private String userName;
	private String userTimeZone;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserTimeZone() {
		return userTimeZone;
	}

	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	/**
	 * Id of a user from the user name, the same for every spelling case of the name and salted so that
	 * the name can't be found back from the id without the salt; a null name gives null.
	 */
	public static String getIdFromName(String userName, String salt) {
		if (userName == null) {
			return null;
		}
		// toLowerCase without a locale follows the JVM default locale, so one name can give
		// different ids on machines with different default locales.
		return UidUtils.fromString(userName.toLowerCase(), salt);
	}

	@Override
	public int hashCode() {
		// A null userId throws, so a user must get its id before going into a hash set.
		return userId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return userId.equals(((User) obj).userId);
	}
}
