package com.ralravia.automate.utils.workflow;

import java.io.Serializable;

/**
 * One option of an operation as shown to users: its name (null for a flag shown by its value
 * alone), how to show it, and its value as text.
 */
public class PrintableOption implements Serializable {
	private String name;
	private PrintableOptionStyle style;
	private String value;

	public PrintableOption() {
	}

	public PrintableOption(String name, PrintableOptionStyle style, String value) {
		this.name = name;
		this.style = style;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PrintableOptionStyle getStyle() {
		return style;
	}

	public void setStyle(PrintableOptionStyle style) {
		this.style = style;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
