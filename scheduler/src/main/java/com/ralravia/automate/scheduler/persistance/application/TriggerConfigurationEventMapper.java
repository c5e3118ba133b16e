/*
 * Maps a trigger configuration event row. The event column's JSON is deserialized into a
 * TriggerConfigurationEvent, and the id, legal hold id, trigger configuration id and trigger type
 * columns then overwrite the matching fields.
 */
package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class TriggerConfigurationEventMapper implements RowMapper<TriggerConfigurationEvent> {
	@Override
	public TriggerConfigurationEvent map(ResultSet resultSet, StatementContext statementContext) throws SQLException {
		TriggerConfigurationEvent triggerConfigurationEvent = SerializationUtils.fromJson(resultSet.getString("event"), TriggerConfigurationEvent.class);

		triggerConfigurationEvent.setId(resultSet.getString("id"));
		triggerConfigurationEvent.setLegalHoldId(resultSet.getString("legalHoldId"));
		triggerConfigurationEvent.setTriggerConfigurationId(resultSet.getString("triggerConfigurationId"));
		// JobTriggerType.valueOf throws on a null or unrecognized triggerType string, so such a
		// row fails instead of mapping.
		triggerConfigurationEvent.setTriggerType(JobTriggerType.valueOf(resultSet.getString("triggerType")));

		return triggerConfigurationEvent;
	}
}
