/*
 * Ways to remove tags from items: untag, untag and delete, or rename; display text is localized.
 */
package com.ralravia.automate.workflow.core.execution.options.searchandtag;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RemoveTagsMethod {
	UNTAG, UNTAG_AND_DELETE, RENAME
	;
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
