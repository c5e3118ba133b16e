/*
 * Holds one custodial data source row: a custodian email, a source type, a value and three include
 * flags, each marked as a form field. build turns a raw line array into an instance. It reads
 * columns by position and stops at the array's length, so short lines leave later fields null or
 * false. String inputs for the email, type and value are trimmed or normalized on the way in. The
 * typed setters and setCustodianEmail store values exactly as given.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.purview.DataSourceType;

public class CustodialDataSourceSubmission {
	@FormField
	private String custodianEmail;
	
	@FormField
	private DataSourceType type;
	
	@FormField
	private String value;
	
	@FormField
	private boolean includeMailbox;
	
	@FormField
	private boolean includeSite;
	
	@FormField
	private boolean includeTeams;
	
	public CustodialDataSourceSubmission() { }

	public CustodialDataSourceSubmission(String custodianEmail) {
		if (custodianEmail != null) {
			this.custodianEmail = custodianEmail.trim();
		}
	}

	/**
	 * Column 0 is required and must be a String or null; columns 1 to 5 are optional. For example,
	 * a three-element line sets email, type and value and leaves all three flags false. Any
	 * non-String element throws ClassCastException.
	 */
	public static CustodialDataSourceSubmission build(Object[] dataSourceLine) {
		String custodianEmail = (String)dataSourceLine[0];
		CustodialDataSourceSubmission submission = new CustodialDataSourceSubmission(custodianEmail);
		if (dataSourceLine.length > 1) {
			String type = (String)dataSourceLine[1];
			submission.setType(type);
		}

		if (dataSourceLine.length > 2) {
			String value = (String)dataSourceLine[2];
			submission.setValue(value);
		}

		if (dataSourceLine.length > 3) {
			String includeMailbox = (String)dataSourceLine[3];
			submission.setIncludeMailbox(FormattingUtils.parseBoolean(includeMailbox));
		}

		if (dataSourceLine.length > 4) {
			String includeSite = (String)dataSourceLine[4];
			submission.setIncludeSite(FormattingUtils.parseBoolean(includeSite));
		}

		if (dataSourceLine.length > 5) {
			String includeTeams = (String)dataSourceLine[5];
			submission.setIncludeTeams(FormattingUtils.parseBoolean(includeTeams));
		}

		return submission;
	}

	public static DataSourceType normalizeType(String type) {
		DataSourceType dataSourceType = DataSourceType.forOdataType(type);
		if (dataSourceType == null) {
			// Falls back to the enum constant name, so " some type " becomes SOME_TYPE before
			// lookup. A name with no matching constant makes valueOf throw
			// IllegalArgumentException.
			dataSourceType = DataSourceType.valueOf(type.trim().toUpperCase().replace(" ", "_"));
		}

		return dataSourceType;
	}
	
	public void setType(DataSourceType type) {
		this.type = type;
	}

	/**
	 * A null string leaves the current type unchanged, whereas setValue clears the value on null.
	 */
	public void setType(String type) {
		if (type != null) {
			this.type = normalizeType(type);
		}
	}

	public void setValue(String value) {
		if (value != null) {
			this.value = value.trim();
		} else {
			this.value = null;
		}
	}

	public boolean getIncludeMailbox() {
		return includeMailbox;
	}

	public boolean getIncludeSite() {
		return includeSite;
	}

	public boolean getIncludeTeams() {
		return includeTeams;
	}

	@Override
	public String toString() {
		return custodianEmail + " {" +
				", type=" + type +
				", value='" + value + '\'' +
				", includeMailbox=" + includeMailbox +
				", includeSite=" + includeSite +
				", includeAllTeamChannels=" + includeTeams +
				'}';
	}

	public String getCustodianEmail() {
		return custodianEmail;
	}

	public DataSourceType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setCustodianEmail(String custodianEmail) {
		this.custodianEmail = custodianEmail;
	}

	public void setIncludeMailbox(boolean includeMailbox) {
		this.includeMailbox = includeMailbox;
	}

	public void setIncludeSite(boolean includeSite) {
		this.includeSite = includeSite;
	}

	public void setIncludeTeams(boolean includeTeams) {
		this.includeTeams = includeTeams;
	}
}
