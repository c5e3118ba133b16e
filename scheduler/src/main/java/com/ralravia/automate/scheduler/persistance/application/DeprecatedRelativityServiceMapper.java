/*
 * Converts a legacy Relativity service row into the generic ThirdPartyService model by rewriting
 * its JSON before deserializing. The stored object gains a USER authentication scope, a normalized
 * authentication method, an authenticationServiceId copied from relativityUserServiceId, and a
 * type field naming RelativityService. It is then parsed as ThirdPartyService, with the id from
 * its column and no user credential.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.thirdparty.RelativityService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class DeprecatedRelativityServiceMapper implements RowMapper<ThirdPartyService> {
	@Override
	public ThirdPartyService map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		JsonObject relativityServiceObject = SerializationUtils.fromJson(resultSet.getString("relativityService"), JsonObject.class);

		// add authentication scope parameter to service object
		relativityServiceObject.addProperty("authenticationScope", ThirdPartyAuthenticationScope.USER.name());

		// Change a missing or OAUTH2_CLIENT authentication method to OIDC_SERVICE.
		JsonElement authenticationMethodElement = relativityServiceObject.get("authenticationMethod");
		// For example an object whose authenticationMethod is OAUTH2_CLIENT, or has none at all,
		// leaves this step with OIDC_SERVICE; any other method is kept.
		if (authenticationMethodElement == null || authenticationMethodElement.getAsString().equals("OAUTH2_CLIENT")) {
			relativityServiceObject.addProperty("authenticationMethod", "OIDC_SERVICE");
		}

		// add authenticationServiceId
		JsonElement userServiceIdElement = relativityServiceObject.get("relativityUserServiceId");
		if (userServiceIdElement != null) {
			// addProperty overwrites any existing authenticationServiceId, so the legacy id wins
			// whenever it is present.
			relativityServiceObject.addProperty("authenticationServiceId", userServiceIdElement.getAsString());
		}

		// add type
		relativityServiceObject.addProperty("type", RelativityService.class.getSimpleName());

		// deserialize to ThirdPartyService object
		ThirdPartyService thirdPartyService = SerializationUtils.fromJson(relativityServiceObject.toString(), ThirdPartyService.class);

		// users are not kept on the service
		thirdPartyService.setId(resultSet.getString("id"));
		thirdPartyService.setUserCredential(null);
		return thirdPartyService;
	}
}
