/*
 * Maps a row to a Dataset parsed from the dataset JSON column. id and matterId come from their own
 * columns and are set after parsing, so they replace any values of the same fields in the JSON.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class DatasetMapper implements RowMapper<Dataset> {

	@Override
	public Dataset map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		Dataset dataset = SerializationUtils.fromJson(resultSet.getString("dataset"), Dataset.class);
		dataset.setId(resultSet.getString("id"));
		dataset.setMatterId(resultSet.getString("matterId"));
		// if type property doesn't exist yet, set the default dataset type to MANAGED
		if (dataset.getType() == null) {
			dataset.setType(DatasetType.MANAGED);
		}
		return dataset;
	}
}
