package com.ralravia.automate.utils.models.internal.purview;

/**
 * This is not an EDiscoveryObject. It has no id or dates, uses Object equality, and cannot be an
 * item type of EDiscoveryListValueResponse.
 */
public class EDiscoverySearchExport
{
    private String displayName;
    private String description;
    
    /**
     * The criteria and location are free-form strings, and nothing here validates them.
     */
    private String exportCriteria;
    
    private String exportLocation;
    
    /**
     * This is the only typed field; the others accept any string.
     */
    private SearchExportEmailFormat exportFormat;
    
    /**
     * Extra options are held as a single unparsed string.
     */
    private String additionalOptions;

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the exportCriteria
	 */
	public String getExportCriteria() {
		return exportCriteria;
	}

	/**
	 * @return the exportLocation
	 */
	public String getExportLocation() {
		return exportLocation;
	}

	/**
	 * @return the exportFormat
	 */
	public SearchExportEmailFormat getExportFormat() {
		return exportFormat;
	}

	/**
	 * @return the additionalOptions
	 */
	public String getAdditionalOptions() {
		return additionalOptions;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param exportCriteria the exportCriteria to set
	 */
	public void setExportCriteria(String exportCriteria) {
		this.exportCriteria = exportCriteria;
	}

	/**
	 * @param exportLocation the exportLocation to set
	 */
	public void setExportLocation(String exportLocation) {
		this.exportLocation = exportLocation;
	}

	/**
	 * @param exportFormat the exportFormat to set
	 */
	public void setExportFormat(SearchExportEmailFormat exportFormat) {
		this.exportFormat = exportFormat;
	}

	/**
	 * @param additionalOptions the additionalOptions to set
	 */
	public void setAdditionalOptions(String additionalOptions) {
		this.additionalOptions = additionalOptions;
	}
}
