package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An export of a review set.
 */
public class EDiscoveryReviewSetExport
{
	/**
	 * Name of the output.
	 */
	@Schema(description = "Export Output Name", example = "Sample Export Name")
	private String outputName;

	/**
     * The description of the review set export created by the user.
     */
	@Schema(description = "Export Description", example = "Sample Description")
	private String description;

	/**
     * The contents of the export.
     */
	@Schema(description = "Export Description", example = "originalFiles,fileInfo,tags")
	private String exportOptions;
	
	/**
     * The directory structure for exported review set items.
     */
	@Schema(description = "Export Description", example = "directory")
	private String exportStructure;

	/**
	 * Gets the name of the output.
	 */
	public String getOutputName() {
		return outputName;
	}

	/**
	 * Sets the name of the output.
	 */
	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
	    return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the review set export contents.
	 */
	public String getExportOptions()
	{
	    // The options are held as one comma-separated string, as in "originalFiles,fileInfo,tags",
	    // not as a list, and no check is made on the entries.
	    return exportOptions;
	}

	/**
	 * Sets the review set export contents.
	 */
	public void setExportOptions(String exportOptions)
	{
		this.exportOptions = exportOptions;
	}

	/**
	 * Gets the review set export structure.
	 */
	public String getExportStructure()
	{
	    // This is a plain string, not ReviewSetExportStructure. The schema example "directory"
	    // matches that enum's wire value, but nothing here ties the two together.
	    return exportStructure;
	}

	/**
	 * Sets the review set export structure.
	 */
	public void setExportStructure(String exportStructure)
	{
		// Any string is stored unchecked, including null.
		this.exportStructure = exportStructure;
	}
}
