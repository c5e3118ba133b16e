/*
 * Response envelope carrying both a data object, whose UserGroupAssign holds an int error count,
 * and a list of DiscoverError entries. One response can therefore report a result and errors
 * together, and callers may need to check both.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

import com.ralravia.automate.workflow.core.utils.discover.DiscoverError;

import java.util.List;

public class UserGroupAssignResponse  {
	
	private Data data;
	/**
	 * Public as well as reachable through getErrors and setErrors, so code can change it directly.
	 * It stays null until set.
	 */
	public List<DiscoverError> errors;
	
	public class Data {
		private UserGroupAssign userGroupAssign;

		public UserGroupAssign getUserGroupAssign() {
			return userGroupAssign;
		}

		public void setUserGroupAssign(UserGroupAssign userGroupAssign) {
			this.userGroupAssign = userGroupAssign;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public List<DiscoverError> getErrors() {
		return errors;
	}

	public void setErrors(List<DiscoverError> errors) {
		this.errors = errors;
	}
}
