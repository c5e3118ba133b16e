/*
 * Holds the list of mime type entries that the mime types dictionary is deserialized into from
 * JSON.
 */
package com.ralravia.automate.utils.general;

import java.util.ArrayList;
import java.util.List;

public class MimeTypeInfos {

	private List<MimeTypeInfo> mimeTypeInfos = new ArrayList<>();

	public List<MimeTypeInfo> getMimeTypeInfos() {
		return mimeTypeInfos;
	}

	/**
	 * Replaces the list outright; later adds go into the list passed here.
	 */
	public void setMimeTypeInfos(List<MimeTypeInfo> mimeTypeInfos) {
		this.mimeTypeInfos = mimeTypeInfos;
	}
	
	public void addMimeTypeInfo(MimeTypeInfo mimeTypeInfo) {
		this.mimeTypeInfos.add(mimeTypeInfo);
	}
}
