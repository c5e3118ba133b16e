/*
 * Supported script languages: Python, ECMAScript and Ruby; toString gives localized display text.
 */
package com.ralravia.automate.workflow.core.execution.options.script;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ScriptType {
	PYTHON, ECMA_SCRIPT, RUBY
	;
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
