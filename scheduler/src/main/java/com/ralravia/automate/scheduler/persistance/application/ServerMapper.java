/*
 * Maps a server row column by column and parses two JSON columns into a fingerprint set and a tag
 * map.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.server.Server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class ServerMapper implements RowMapper<Server> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerMapper.class);

    @Override
    public Server map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
        Server server = new Server();
        server.setId(resultSet.getString("id"));
        server.setName(resultSet.getString("name"));
        server.setDescription(resultSet.getString("description"));
        server.setUrl(resultSet.getString("url"));
        // Fingerprints are stored as a JSON array, parsed into a raw Set, and passed through
        // FormattingUtils.normalizeCertificateFingerprints, the same step the legacy resource pool
        // mapper uses.
        server.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(SerializationUtils
                .fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));
        // Tags are a JSON object parsed into a raw Map, so no key or value types are checked here.
        server.setTags(SerializationUtils.fromJson(resultSet.getString("tags"), Map.class));
        return server;
    }
}
