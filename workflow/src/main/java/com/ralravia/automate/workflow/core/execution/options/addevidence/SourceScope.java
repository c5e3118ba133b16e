/*
 * Kinds of evidence source. The static helpers group them by where they are read from and which
 * inputs they need, and every helper returns false for null.
 */
package com.ralravia.automate.workflow.core.execution.options.addevidence;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

import java.util.Arrays;
import java.util.HashSet;

public enum SourceScope {
	PATH_ITEM,
	PATH_CONTENTS,
	PATH_CONTENTS_AS_SEPARATE_EVIDENCE,
	EVIDENCE_LISTING,
	DATASET, 
	LOADFILE,
	GOOGLE_VAULT_EXPORT,
	MICROSOFT_GRAPH,
	SHAREPOINT,
	EXCHANGE, 
	ENTERPRISE_VAULT,
	S3, 
	SQL_SERVER,
	ORACLE,
	DOCUMENTUM,
	DROPBOX,
	SLACK,
	SSH,
	HISTORICAL_TWITTER;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * True only for the three scopes whose source path points at a folder whose contents are
	 * added.
	 */
	public static boolean isSourceDirectory(SourceScope scope) {
		return scope != null && new HashSet<SourceScope>(Arrays.asList(
				PATH_CONTENTS,
				PATH_CONTENTS_AS_SEPARATE_EVIDENCE,
				GOOGLE_VAULT_EXPORT)).contains(scope);
	}

	/**
	 * True for the twelve scopes read over a remote service rather than from a local path.
	 */
	public static boolean isNetworkScope(SourceScope scope) {
		return scope != null && new HashSet<SourceScope>(Arrays.asList(
				S3, MICROSOFT_GRAPH, SHAREPOINT, EXCHANGE, ENTERPRISE_VAULT, DOCUMENTUM, SQL_SERVER, ORACLE, DROPBOX, SSH, HISTORICAL_TWITTER, SLACK)).contains(scope);
	}

	/**
	 * A new set is built on each call, so changing one grouping never affects another.
	 */
	public static boolean usesSourcePath(SourceScope scope) {
		return scope != null && new HashSet<SourceScope>(Arrays.asList(
				PATH_ITEM,
				PATH_CONTENTS,
				PATH_CONTENTS_AS_SEPARATE_EVIDENCE,
				EVIDENCE_LISTING,
				GOOGLE_VAULT_EXPORT,
				LOADFILE)).contains(scope);
	}

	/**
	 * PATH_CONTENTS_AS_SEPARATE_EVIDENCE is not included here, although PATH_CONTENTS is.
	 */
	public static boolean usesEvidenceName(SourceScope scope){
		return scope != null && new HashSet<SourceScope>(Arrays.asList(
				PATH_ITEM,
				PATH_CONTENTS,
				SHAREPOINT,
				EXCHANGE,
				ENTERPRISE_VAULT,
				S3,
				SQL_SERVER,
				ORACLE,
				DOCUMENTUM,
				DROPBOX,
				SSH,
				HISTORICAL_TWITTER,
				MICROSOFT_GRAPH,
				SLACK,
				LOADFILE)).contains(scope);
	}
}
