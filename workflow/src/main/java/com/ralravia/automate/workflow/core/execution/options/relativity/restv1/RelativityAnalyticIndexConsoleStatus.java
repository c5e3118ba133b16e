/*
 * Describes one console button in an analytics index status, mapped by Gson from the keys
 * DisplayText, Identifier, HelpText and Enabled. Enabled is a Boolean wrapper, so it stays null
 * when the key is absent rather than defaulting to false.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

public class RelativityAnalyticIndexConsoleStatus {
	@SerializedName("DisplayText")
	private String displayText;
	@SerializedName("Identifier")
	private String identifier;
	@SerializedName("HelpText")
	private String helpText;
	@SerializedName("Enabled")
	private Boolean enabled;

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
