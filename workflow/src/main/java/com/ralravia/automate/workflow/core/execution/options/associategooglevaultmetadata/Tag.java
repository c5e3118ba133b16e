package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XML Tag element: one metadata value of a document, with its name and data type (e.g. Text,
 * DateTime) as attributes.
 */
public class Tag {
	/**
	 * All three fields are attributes of the Tag element, and tagValue stays a plain string
	 * whatever TagDataType says, so any conversion by type is left to the caller.
	 */
	@XStreamAlias("TagName")
	@XStreamAsAttribute
	private String tagName;

	@XStreamAlias("TagDataType")
	@XStreamAsAttribute
	private String tagDataType;

	@XStreamAlias("TagValue")
	@XStreamAsAttribute
	private String tagValue;

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagDataType() {
		return tagDataType;
	}

	public void setTagDataType(String tagDataType) {
		this.tagDataType = tagDataType;
	}

	public String getTagValue() {
		return tagValue;
	}

	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
}
