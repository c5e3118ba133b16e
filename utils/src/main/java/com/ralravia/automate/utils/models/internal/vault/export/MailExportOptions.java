package com.ralravia.automate.utils.models.internal.vault.export;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

/**
 * Options for mail exports
 */
public class MailExportOptions {
	/**
	 * File format for exported mails
	 */
	private ExportFormat exportFormat;

	/**
	 * Indicates if exporting mails in Confidential Mode should return decrypted content.
	 */
	@FormField
	private boolean showConfidentialModeContent;

	/**
	 * Whether to use the new mail export
	 */
	@FormField
	private boolean useNewExport;

	/**
	 * Include linked Google Drive files for the matters if they exist
	 */
	@FormField
	private boolean exportLinkedDriveFiles;

	/**
	 * Every flag defaults to true and the format to MBOX. A caller that sets nothing therefore
	 * gets confidential content shown, the new export used and linked Drive files included.
	 * Without this constructor the booleans would start false.
	 */
	public MailExportOptions() {
		exportFormat = ExportFormat.MBOX;
		showConfidentialModeContent = true;
		useNewExport = true;
		exportLinkedDriveFiles = true;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(ExportFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	public boolean getShowConfidentialModeContent() {
		return showConfidentialModeContent;
	}

	public void setShowConfidentialModeContent(boolean showConfidentialModeContent) {
		this.showConfidentialModeContent = showConfidentialModeContent;
	}

	public boolean getUseNewExport() {
		return useNewExport;
	}

	public void setUseNewExport(boolean useNewExport) {
		this.useNewExport = useNewExport;
	}

	public boolean getExportLinkedDriveFiles() {
		return exportLinkedDriveFiles;
	}

	public void setExportLinkedDriveFiles(boolean exportLinkedDriveFiles) {
		this.exportLinkedDriveFiles = exportLinkedDriveFiles;
	}
}
