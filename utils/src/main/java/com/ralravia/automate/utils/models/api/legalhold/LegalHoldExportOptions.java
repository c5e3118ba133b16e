/*
 * Options for exporting a legal hold: switches that choose which overviews, notice responses, HTML
 * notices, icons, comments, admin notes and dataset files to include, plus a set of notice IDs.
 * Every flag is a primitive boolean, so any flag that is never set stays false. The notice ID set
 * is created the first time it is read.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

public class LegalHoldExportOptions {

	@Schema(description = "Export Custodians Overview?", example = "true")
	private boolean exportCustodiansOverview;

	@Schema(description = "Export Dataset Overview?", example = "true")
	private boolean exportDatasetsOverview;

	@Schema(description = "Export Notice Overview?", example = "true")
	private boolean exportNoticesOverview;

	@Schema(description = "Export Notice Responses?", example = "true")
	private boolean exportNoticeResponses;

	@Schema(description = "Export Notice HTML Documents?", example = "true")
	private boolean exportUserNoticeHtml;

	@Schema(description = "Include Icons in Export?", example = "true")
	private boolean includeIcons;

	@Schema(description = "Include Comments?", example = "true")
	private boolean includeComments;
	
	@Schema(description = "Include Admin Notes?", example = "true")
	private boolean includeAdminNotes;

	@Schema(description = "Include Dataset Files?", example = "true")
	private boolean includeDatasetFiles;
	
	/**
	 * Null until set or first read through getNoticeIds.
	 */
	@Schema(description = "Notice IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> noticeIds;

	public boolean getExportCustodiansOverview() {
		return exportCustodiansOverview;
	}

	public void setExportCustodiansOverview(boolean exportCustodiansOverview) {
		this.exportCustodiansOverview = exportCustodiansOverview;
	}

	public boolean getExportDatasetsOverview() {
		return exportDatasetsOverview;
	}

	public void setExportDatasetsOverview(boolean exportDatasetsOverview) {
		this.exportDatasetsOverview = exportDatasetsOverview;
	}

	public boolean getExportNoticesOverview() {
		return exportNoticesOverview;
	}

	public void setExportNoticesOverview(boolean exportNoticesOverview) {
		this.exportNoticesOverview = exportNoticesOverview;
	}

	public boolean getExportNoticeResponses() {
		return exportNoticeResponses;
	}

	public void setExportNoticeResponses(boolean exportNoticeResponses) {
		this.exportNoticeResponses = exportNoticeResponses;
	}

	public boolean getExportUserNoticeHtml() {
		return exportUserNoticeHtml;
	}

	public void setExportUserNoticeHtml(boolean exportUserNoticeHtml) {
		this.exportUserNoticeHtml = exportUserNoticeHtml;
	}

	public boolean getIncludeIcons() {
		return includeIcons;
	}

	public void setIncludeIcons(boolean includeIcons) {
		this.includeIcons = includeIcons;
	}
	
	public boolean getIncludeComments() {
		return includeComments;
	}
	
	public void setIncludeComments(boolean includeComments) {
		this.includeComments = includeComments;
	}
	
	public boolean getIncludeAdminNotes() {
		return includeAdminNotes;
	}
	
	public void setIncludeAdminNotes(boolean includeAdminNotes) {
		this.includeAdminNotes = includeAdminNotes;
	}
	
	public boolean getIncludeDatasetFiles() {
		return includeDatasetFiles;
	}

	public void setIncludeDatasetFiles(boolean includeDatasetFiles) {
		this.includeDatasetFiles = includeDatasetFiles;
	}

	/**
	 * Replaces a null set with an empty HashSet and stores it, so callers always get a non-null
	 * set they can add to, and their additions stay in this object. After setNoticeIds(null), the
	 * next read creates a new empty set.
	 */
	public Set<String> getNoticeIds() {
		if (noticeIds == null) {noticeIds = new HashSet<String>();}
		return noticeIds;
	}

	/**
	 * Stores the given set itself, so later changes the caller makes to it are seen here.
	 */
	public void setNoticeIds(Set<String> noticeIds) {
		this.noticeIds = noticeIds;
	}
}
