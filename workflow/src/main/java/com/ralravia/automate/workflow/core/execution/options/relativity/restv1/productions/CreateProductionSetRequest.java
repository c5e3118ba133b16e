/*
 * Holds the body of a request that creates a production set, mapped to JSON by Gson through the
 * SerializedName keys. The four-argument constructor stores the name, data sources, details and
 * numbering it is given and builds the header and footer maps itself. Each map gets a "Left",
 * "Center" and "Right" entry, so a request made that way starts with all six branding slots
 * filled. The no-argument constructor leaves every field null for Gson to populate when it reads
 * JSON.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.BrandingHeaderFooter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateProductionSetRequest {

	@SerializedName(value="Name")
	private String name;

	@SerializedName(value="DataSources")
	private List<ProductionSetDataSourceIdentifier> dataSources;

	@SerializedName(value="Details")
	private ProductionSetDetails details;

	@SerializedName(value="Numbering")
	private ProductionSetNumbering numbering;

	/**
	 * When the four-argument constructor builds this map, it is keyed by position ("Left",
	 * "Center", "Right"). setHeaders can replace it with a map that has any keys, or with null.
	 */
	@SerializedName(value="Headers")
	private Map<String,BrandingHeaderFooter> headers;

	@SerializedName(value="Footers")
	private Map<String,BrandingHeaderFooter> footers;

	public CreateProductionSetRequest() {
		// Default Constructor for GSON
	}

	/**
	 * The list and objects are stored by reference, not copied, so later changes the caller makes
	 * to them show up in this request. No argument is checked for null.
	 */
	public CreateProductionSetRequest(String name, List<ProductionSetDataSourceIdentifier> dataSources, ProductionSetDetails details, ProductionSetNumbering numbering) {
		this.name = name;
		this.dataSources = dataSources;
		this.details = details;
		this.numbering = numbering;

		// Fresh maps are built on every call, so two requests never share header or footer
		// entries, even if one is edited through getHeaders or getFooters.
		headers = new HashMap<String,BrandingHeaderFooter>();
		headers.put("Left", new BrandingHeaderFooter("Left Header"));
		headers.put("Center", new BrandingHeaderFooter("Center Header"));
		headers.put("Right", new BrandingHeaderFooter("Right Header"));

		footers = new HashMap<String,BrandingHeaderFooter>();
		footers.put("Left", new BrandingHeaderFooter("Left Footer"));
		footers.put("Center", new BrandingHeaderFooter("Center Footer"));
		footers.put("Right", new BrandingHeaderFooter("Right Footer"));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ProductionSetDataSourceIdentifier> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<ProductionSetDataSourceIdentifier> dataSources) {
		this.dataSources = dataSources;
	}

	public ProductionSetDetails getDetails() {
		return details;
	}

	public void setDetails(ProductionSetDetails details) {
		this.details = details;
	}

	public ProductionSetNumbering getNumbering() {
		return numbering;
	}

	public void setNumbering(ProductionSetNumbering numbering) {
		this.numbering = numbering;
	}

	/**
	 * Returns the live map, so a put through the returned reference changes what is serialized.
	 */
	public Map<String, BrandingHeaderFooter> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, BrandingHeaderFooter> headers) {
		this.headers = headers;
	}

	public Map<String, BrandingHeaderFooter> getFooters() {
		return footers;
	}

	public void setFooters(Map<String, BrandingHeaderFooter> footers) {
		this.footers = footers;
	}
}
