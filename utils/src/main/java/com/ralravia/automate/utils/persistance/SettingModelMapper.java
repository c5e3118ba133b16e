/*
 * Copies the category, key and value columns of a settings row into a new SettingModel without
 * conversion. The mapper adds no defaults or checks, so any NULL column simply becomes a null
 * field on the model.
 */
package com.ralravia.automate.utils.persistance;

import com.ralravia.automate.utils.api.internal.configuration.SettingModel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class SettingModelMapper implements RowMapper<SettingModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SettingModelMapper.class);

    @Override
    public SettingModel map(ResultSet resultSet, StatementContext statementContext) throws SQLException {

        SettingModel model = new SettingModel();

        model.setCategory(resultSet.getString("category"));
        model.setKey(resultSet.getString("key"));
        model.setValue(resultSet.getString("value"));

        return model;
    }
}
