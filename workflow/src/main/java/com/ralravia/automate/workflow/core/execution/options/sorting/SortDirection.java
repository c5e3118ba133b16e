/*
 * Sort directions mapping to "ASC" or "DESC" via toNuixString; toString gives localized text.
 */
package com.ralravia.automate.workflow.core.execution.options.sorting;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SortDirection{
	ASCENDING{
		@Override
		public String toNuixString(){
			return "ASC";
		}
	},
	DESCENDING{
		@Override
		public String toNuixString(){
			return "DESC";
		}
	},
	;
	/**
	 * Abstract, so each new constant must supply its own body.
	 */
	public abstract String toNuixString();
	
	public String toString(){
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
