/*
 * Builds a library Workflow from an optional JSON data column and overwrites its identity and
 * status fields from plain columns. The operations XML is read only when that column is selected.
 * Allowed parameter values are copied into lists sorted by parameter name.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class LibraryWorfklowMapper implements RowMapper<Workflow> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryWorfklowMapper.class);
    @Override
    public Workflow map(final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
        Workflow model = null;

        final String dataString = resultSet.getString("data");
        if (dataString != null) {
            model = SerializationUtils.fromJson(dataString, Workflow.class);
        }

        // Covers both a null data column and JSON that parses to null, so the later setters always
        // have an object.
        if (model == null) {
            model = new Workflow();
        }

        model.setId(resultSet.getString("id"));
        model.setName(resultSet.getString("name"));
        model.setDescription(resultSet.getString("description"));
        model.setLibraryId(resultSet.getString("libraryId"));
        model.setEnabled(resultSet.getBoolean("enabled"));

        try{
            // getString throws SQLException when the query did not select xml; the exception is
            // ignored and the operations XML stays unset.
            model.setOperationsXml(resultSet.getString("xml"));
        } catch (final SQLException e) {
            // xml column is not always selected
        }

        final Map<String, Collection<String>> parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
        if (parsedAllowedParameterValues != null) {
            // A TreeMap keeps parameter names sorted, and each value collection is copied into a
            // fresh ArrayList; when parsing gives null, the allowed values are not set.
            final Map<String, List<String>> allowedParameters = new TreeMap<>();
            for (final String parameterName : parsedAllowedParameterValues.keySet()) {
                final List<String> allowedValues = new ArrayList<>();
                allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
                allowedParameters.put(parameterName, allowedValues);
            }
            model.setAllowedParameterValues(allowedParameters);
        }

        return model;
    }
}
