package com.ralravia.automate.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An ExternalFile element: the folder, relative to the load file, and the name of an exported file.
 */
@XStreamAlias("ExternalFile")
public class ExternalFile {
	/**
	 * Both values are attributes; FilePath gives the folder and FileName the file within it.
	 */
	@XStreamAsAttribute
	@XStreamAlias("FilePath")
	private String filePath;

	@XStreamAsAttribute
	@XStreamAlias("FileName")
	private String fileName;

	/**
	 * Returned exactly as written in the load file, with no separator handling.
	 */
	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
