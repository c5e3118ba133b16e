/*
 * Extends the static name/value parameter with the kind of entity its value comes from and a list
 * of messages. The no-arg constructor runs StaticParameter's defaults, and messages stays null
 * until it is set.
 */
package com.ralravia.automate.utils.workflow;

import java.util.List;

public class SourceParameter extends StaticParameter
{
	private SourceParameterSourceType sourceType;
	private List<String> messages;

	public SourceParameter()
	{
	}

	public SourceParameter(String name, String value, SourceParameterSourceType sourceType)
	{
		super(name, value);
		this.sourceType = sourceType;
	}

	public SourceParameterSourceType getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(SourceParameterSourceType sourceType)
	{
		this.sourceType = sourceType;
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}
}
