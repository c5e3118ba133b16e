package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A representation of an EDiscovery search
 */
public class EDiscoverySearch extends EDiscoveryObject
{
    /**
     * The content query property expresses the query text for the search.
     */
    @Schema(description = "Search Content Query", example = "created=2022-07-05..2022-08-05")
    private String contentQuery;

    /**
     * Specifies pre-defined sources to be included in the search.
     */
    @Schema(description = "Search Data Source Scopes", example = "allCaseCustodians; allCaseNoncustodialDataSources")
    private String dataSourceScopes;

	/**
	 * Specifies the custodian sources to be included in the search.
	 */
	@JsonProperty("custodianSources@odata.bind")
    private List<String> custodianSources;

    /**
     * Specifies the non-custodial sources to be included in the search.
     */
	@JsonProperty("noncustodialSources@odata.bind")
    private List<String> noncustodialSources;

	/**
	 * @return the contentQuery
	 */
	public String getContentQuery()
	{
	    // The inherited equals and hashCode ignore this field and the source fields below.
	    return contentQuery;
	}

	/**
	 * @param contentQuery the contentQuery to set
	 */
	public void setContentQuery(String contentQuery)
	{
	    this.contentQuery = contentQuery;
	}

	/**
	 * @return the dataSourceScopes
	 */
	public String getDataSourceScopes()
	{
	    // This is a single string. The example joins two scopes with "; " inside one value.
	    return dataSourceScopes;
	}

	/**
	 * @param dataSourceScopes the dataSourceScopes to set
	 */
	public void setDataSourceScopes(String dataSourceScopes)
	{
	    this.dataSourceScopes = dataSourceScopes;
	}

	/**
	 * @return the custodianSources
	 */
	public List<String> getCustodianSources() {
		return custodianSources;
	}

	/**
	 * @param custodianSources the custodianSources to set
	 */
	public void setCustodianSources(List<String> custodianSources) {
		this.custodianSources = custodianSources;
	}

	/**
	 * @return the noncustodialSources
	 */
	public List<String> getNoncustodialSources() {
		return noncustodialSources;
	}

	/**
	 * @param noncustodialSources the noncustodialSources to set
	 */
	public void setNoncustodialSources(List<String> noncustodialSources) {
		this.noncustodialSources = noncustodialSources;
	}
}
