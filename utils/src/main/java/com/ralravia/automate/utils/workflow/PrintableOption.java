package com.ralravia.automate.utils.workflow;

import java.io.Serializable;

/**
 * One option of an operation as shown to users: its name (null for a flag shown by its value
 * alone), how to show it, and its value: a text, or for a list option the list of its texts (a
 * nested list starts with its heading).
 */
public class PrintableOption implements Serializable {
	private String name;
	private PrintableOptionStyle style;
	/**
	 * value holds either a text or a list whose items may themselves be lists, so readers must
	 * check its type before casting.
	 */
	private Object value;

	public PrintableOption() {
	}

	public PrintableOption(String name, PrintableOptionStyle style, Object value) {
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

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
