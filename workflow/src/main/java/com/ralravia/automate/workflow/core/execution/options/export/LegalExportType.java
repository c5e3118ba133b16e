/*
 * Lists the legal export and summary report formats, each with a localized display label and a
 * lower-case code.
 */
package com.ralravia.automate.workflow.core.execution.options.export;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum LegalExportType {

	CONCORDANCE,
	SUMMATION,
	DISCOVERY_RADAR,
	DOCUMATRIX,
	EDRM_XML,
	EDRM_XML_ZIP,
	IPRO,
	RELATIVITY,
	RINGTAIL,
	XHTML_SUMMARY_REPORT,
	CSV_SUMMARY_REPORT;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * Lower-cases the constant name as it stands, so EDRM_XML_ZIP becomes "edrm_xml_zip" with its
	 * underscores kept.
	 */
	public String toNuixString() {
		return name().toLowerCase();
	}
}
