/*
 * Turns a row of synchronized user service objects into the concrete UserServiceObject subtype
 * named by the serviceType column. The object column's JSON is deserialized into that class, and
 * the id and owning user service id then come from their own columns. The switch handles
 * SharePoint sites, unified groups, LDAP computers and four Google object kinds. Any other
 * UserServiceObjectType constant is logged and mapped to null.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.userservice.GoogleChatSpace;
import com.ralravia.automate.utils.models.api.userservice.GoogleDrive;
import com.ralravia.automate.utils.models.api.userservice.GoogleGroup;
import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.api.userservice.LdapComputer;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftSharePointSite;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUnifiedGroup;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class UserServiceObjectMapper implements RowMapper<UserServiceObject> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceObjectMapper.class);

	@Override
	public UserServiceObject map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		// valueOf throws for a serviceType string that names no UserServiceObjectType constant, so
		// only known names reach the switch.
		UserServiceObjectType objectType = UserServiceObjectType.valueOf(resultSet.getString("serviceType"));
		String objectJson = resultSet.getString("object");
		UserServiceObject userServiceObject;

		switch (objectType) {
			case SHARE_POINT_SITE:
				userServiceObject = SerializationUtils.fromJson(objectJson, MicrosoftSharePointSite.class);
				break;
			case UNIFIED_GROUP:
				userServiceObject = SerializationUtils.fromJson(objectJson, MicrosoftUnifiedGroup.class);
				break;
			case COMPUTER:
				userServiceObject = SerializationUtils.fromJson(objectJson, LdapComputer.class);
				break;
			case GOOGLE_GROUP:
				userServiceObject = SerializationUtils.fromJson(objectJson, GoogleGroup.class);
				break;
			case GOOGLE_ORG_UNIT:
				userServiceObject = SerializationUtils.fromJson(objectJson, GoogleOrgUnit.class);
				break;
			case GOOGLE_SHARED_DRIVE:
				userServiceObject = SerializationUtils.fromJson(objectJson, GoogleDrive.class);
				break;
			case GOOGLE_CHAT_SPACE:
				userServiceObject = SerializationUtils.fromJson(objectJson, GoogleChatSpace.class);
				break;
			// Returning null here skips the id assignments below, so callers must handle a null
			// result for such rows.
			default:
				LOGGER.error("Invalid userServiceObject type: " + objectType);
				return null;
		}

		// Column values override any id or userServiceId carried in the JSON.
		userServiceObject.setId(resultSet.getString("id"));
		userServiceObject.setUserServiceId(resultSet.getString("userServiceId"));

		return userServiceObject;
	}
}
