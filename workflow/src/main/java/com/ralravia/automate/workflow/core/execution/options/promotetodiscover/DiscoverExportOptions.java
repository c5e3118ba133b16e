/*
 * Holds five independent boolean switches for a Discover export: two content choices and three
 * page choices. They are set together through the constructor and can be changed afterwards
 * through plain setters. There is no no-argument constructor, so every instance starts with all
 * five values given. Nothing checks combinations, so both page-native flags, for example, may be
 * true at once.
 */
package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

public class DiscoverExportOptions {
	private boolean exportContentNative;
	private boolean exportContentText;
	private boolean exportPagePdf;
	private boolean exportPageNativeAllDocuments;
	private boolean exportPageNativeSlipSheet;
	
	/**
	 * Arguments follow the field order: native and text content, PDF pages, then the two native
	 * page flags. Swapping two adjacent booleans still compiles, so callers must keep this order.
	 */
	public DiscoverExportOptions(boolean exportContentNative,
								 boolean exportContentText,
								 boolean exportPagePdf,
								 boolean exportPageNativeAllDocuments,
								 boolean exportPageNativeSlipSheet) {
		super();
		this.exportContentNative = exportContentNative;
		this.exportContentText = exportContentText;
		this.exportPagePdf = exportPagePdf;
		this.exportPageNativeAllDocuments = exportPageNativeAllDocuments;
		this.exportPageNativeSlipSheet = exportPageNativeSlipSheet;
	}
	public boolean isExportContentNative() {
		return exportContentNative;
	}
	public void setExportContentNative(boolean exportContentNative) {
		this.exportContentNative = exportContentNative;
	}
	public boolean isExportContentText() {
		return exportContentText;
	}
	public void setExportContentText(boolean exportContentText) {
		this.exportContentText = exportContentText;
	}
	public boolean isExportPagePdf() {
		return exportPagePdf;
	}
	public void setExportPagePdf(boolean exportPagePdf) {
		this.exportPagePdf = exportPagePdf;
	}
	public boolean isExportPageNativeAllDocuments() {
		return exportPageNativeAllDocuments;
	}
	public void setExportPageNativeAllDocuments(boolean exportPageNativeAllDocuments) {
		this.exportPageNativeAllDocuments = exportPageNativeAllDocuments;
	}
	public boolean isExportPageNativeSlipSheet() {
		return exportPageNativeSlipSheet;
	}
	public void setExportPageNativeSlipSheet(boolean exportPageNativeSlipSheet) {
		this.exportPageNativeSlipSheet = exportPageNativeSlipSheet;
	}

}
