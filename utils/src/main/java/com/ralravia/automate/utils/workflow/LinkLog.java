package com.ralravia.automate.utils.workflow;

import java.io.Serializable;

/**
 * A link logged by a workflow: its URL, optionally a name to show for it and text before and after it.
 */
public class LinkLog implements Serializable {
	private String prefix;
	private String linkName;
	private String linkUrl;
	private String suffix;

	/**
	 * Leaves every part null, and toString then prints only the text "null" for the missing URL.
	 */
	public LinkLog() {
	}

	/**
	 * The shorter constructors all chain to the four-argument one and set the parts they lack to
	 * null.
	 */
	public LinkLog(String linkUrl) {
		this(null, null, linkUrl, null);
	}

	public LinkLog(String linkName, String linkUrl) {
		this(null, linkName, linkUrl, null);
	}

	public LinkLog(String prefix, String linkName, String linkUrl) {
		this(prefix, linkName, linkUrl, null);
	}

	public LinkLog(String prefix, String linkName, String linkUrl, String suffix) {
		this.prefix = prefix;
		this.linkName = linkName;
		this.linkUrl = linkUrl;
		this.suffix = suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * The link as a plain log line: "prefix name (url) suffix", leaving out the parts not set.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		if (prefix != null && !prefix.isEmpty()) {
			text.append(prefix).append(' ');
		}
		if (linkName != null && !linkName.isEmpty()) {
			// The URL goes in parentheses only when a name is present. For example, prefix "See",
			// name "Report" and URL "u" give "See Report (u)". A null or empty prefix or suffix
			// adds no space.
			text.append(linkName).append(" (").append(linkUrl).append(')');
		} else {
			text.append(linkUrl);
		}
		if (suffix != null && !suffix.isEmpty()) {
			text.append(' ').append(suffix);
		}
		return text.toString();
	}
}
