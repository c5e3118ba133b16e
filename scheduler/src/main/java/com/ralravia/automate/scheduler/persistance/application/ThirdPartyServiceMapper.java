/*
 * Maps a third-party service row in four steps: it rewrites fixed strings in the stored JSON,
 * deserializes the result with the database variant of the JSON reader, sets the id from its own
 * column, and clears the user credential.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ThirdPartyServiceMapper implements RowMapper<ThirdPartyService> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyServiceMapper.class);

    @Override
    public ThirdPartyService map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String serviceJson = resultSet.getString("service");
        // These are plain substring replacements on the raw text before parsing. The first one
        // matches its value anywhere in the JSON; the second matches only a type property written
        // exactly with no spaces.
        serviceJson = serviceJson.replace("OIDC_SERVICE", "OIDC_AUTHORIZATION_CODE");
        serviceJson = serviceJson.replace("\"type\":\"MemgraphService\"", "\"type\":\"GraphService\"");
        try {
            ThirdPartyService thirdPartyService = SerializationUtils.fromDbJson(serviceJson, ThirdPartyService.class);
            thirdPartyService.setId(resultSet.getString("id"));
            // The user credential is cleared on every service this mapper returns, so callers
            // never receive it from here.
            thirdPartyService.setUserCredential(null);
            return thirdPartyService;
        } catch (Exception e) {
            LOGGER.error("Cannot deserialize service", e);
            return null;
        }
    }
}
