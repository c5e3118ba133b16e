/*
 * Describes one data source of a production set in the JSON shape that Gson reads and writes. The
 * full constructor turns its two enum arguments into the strings returned by
 * getRelativityIdentifier. It also wraps each of the three artifact IDs in its own single-entry
 * map keyed "ArtifactID", which serializes as a nested object. The no-argument constructor leaves
 * the fields null and burnRedactions false for Gson to fill.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSourceImagePlaceholderType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSourceType;

import java.util.HashMap;
import java.util.Map;

public class ProductionSetDataSource {
	/**
	 * Holds the identifier string from ProductionDataSourceType, not the enum itself, so a caller
	 * of setType must pass a string already in that form.
	 */
	@SerializedName(value="ProductionType")
	private String type;

	@SerializedName(value="SavedSearch")
	private Map<String,Object> savedSearch;

	/**
	 * Serialized under "UseImagePlaceholder", although it holds the placeholder type identifier
	 * taken from the constructor's imageType.
	 */
	@SerializedName(value="UseImagePlaceholder")
	private String imagePlaceholderType;

	@SerializedName(value="Placeholder")
	private Map<String,Object> placeholder;

	@SerializedName(value="MarkupSet")
	private Map<String,Object> markupSet;

	@SerializedName(value="BurnRedactions")
	private boolean burnRedactions;

	@SerializedName(value="Name")
	private String name;
	
	public ProductionSetDataSource() {
		// Default Constructor for GSON
	}

	/**
	 * type and imageType must not be null, because getRelativityIdentifier is called on both. The
	 * three IDs may be null; each is then stored as a null value inside its map.
	 */
	public ProductionSetDataSource(String name,
			ProductionDataSourceType type, 
			ProductionDataSourceImagePlaceholderType imageType, 
			Long savedSearchArtifactId, 
			Long placeholderArtifactId, 
			Long markupSetArtifactId,
			boolean burnRedactions) {
		this.name = name;
		this.type = type.getRelativityIdentifier();
		this.burnRedactions = burnRedactions;
		this.imagePlaceholderType = imageType.getRelativityIdentifier();
		
		// Example: a savedSearchArtifactId of 1001 gives savedSearch {"ArtifactID": 1001}.
		// placeholder and markupSet follow the same pattern, each with its own new map.
		savedSearch = new HashMap<String,Object>();
		savedSearch.put("ArtifactID", savedSearchArtifactId);
		
		placeholder = new HashMap<String,Object>();
		placeholder.put("ArtifactID", placeholderArtifactId);
		
		markupSet = new HashMap<String,Object>();
		markupSet.put("ArtifactID", markupSetArtifactId);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getSavedSearch() {
		return savedSearch;
	}


	public void setSavedSearch(Map<String, Object> savedSearch) {
		this.savedSearch = savedSearch;
	}



	public String getImagePlaceholderType() {
		return imagePlaceholderType;
	}

	public void setImagePlaceholderType(String imagePlaceholder) {
		this.imagePlaceholderType = imagePlaceholder;
	}

	public Map<String, Object> getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(Map<String, Object> placeholder) {
		this.placeholder = placeholder;
	}

	public Map<String, Object> getMarkupSet() {
		return markupSet;
	}

	public void setMarkupSet(Map<String, Object> markupSet) {
		this.markupSet = markupSet;
	}

	public boolean isBurnRedactions() {
		return burnRedactions;
	}

	public void setBurnRedactions(boolean burnRedactions) {
		this.burnRedactions = burnRedactions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
