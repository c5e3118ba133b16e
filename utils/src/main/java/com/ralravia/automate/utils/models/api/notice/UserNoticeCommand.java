/*
 * Plain holder for a user-notice command: which Command to run, a flag for clearing values, and a
 * survey form key. It has no logic.
 */
package com.ralravia.automate.utils.models.api.notice;

public class UserNoticeCommand {
    private Command command;
    private Boolean clearValues;
    private String surveyFormKey;

    public UserNoticeCommand() {}

    public Command getCommand() {
		return this.command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public Boolean getClearValues() {
		return this.clearValues;
	}

	public void setClearValues(Boolean clearValues) {
		this.clearValues = clearValues;
	}

	public String getSurveyFormKey() {
		return this.surveyFormKey;
	}

	public void setSurveyFormKey(String surveyFormKey) {
		this.surveyFormKey = surveyFormKey;
	}

}
