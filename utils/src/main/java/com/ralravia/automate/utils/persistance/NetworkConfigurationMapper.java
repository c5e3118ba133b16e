/*
 * Builds a NetworkConfiguration by parsing the JSON in the config column and then taking its id
 * from the separate id column.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class NetworkConfigurationMapper implements RowMapper<NetworkConfiguration> {

    @Override
    public NetworkConfiguration map(ResultSet resultSet, StatementContext statementContext) throws SQLException {

        NetworkConfiguration networkConfiguration = SerializationUtils.fromJson(resultSet.getString("config"), NetworkConfiguration.class);
        // This sets the id after parsing, so the row's id column replaces any id held in the JSON.
        networkConfiguration.setId(resultSet.getString("id"));

        return networkConfiguration;
    }
}
