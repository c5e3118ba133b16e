/*
 * Resolves a parameter to the load time of the case's most recent batch. The time is shifted into
 * the case investigation time zone and rendered by the local date-time formatter.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LastBatchLoadDateTimeLocalParameter extends LastBatchLoadParameter {
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LastBatchLoadDateTimeLocalParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException
	{
		// This check must precede the time-zone lookup below. Otherwise a missing case surfaces as
		// a NullPointerException instead of ParameterNotDefinedException.
		if(this.executionContext.nuixCase == null) throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		DateTimeZone caseDateTimeZone = DateTimeZone.forID(this.executionContext.nuixCase.getInvestigationTimeZone());
		// The load instant keeps its moment but takes the case zone. For example, 09:30 UTC shown
		// in a zone one hour behind reads 08:30.
		DateTime localBatchLoadDateTime = new DateTime(getLastBatchLoadDetails().getLoaded(), caseDateTimeZone);
		return FormattingUtils.dateTimeToLocalString(localBatchLoadDateTime);
	}
}
