package com.ralravia.automate.utils.models.internal.vault.query;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Published site URLs of new Google Sites to search
 * </p>
 */
public class SitesUrlInfo
{
	/**
	 * <p>
	 * The published site URLs
	 * </p>
	 */
	private List<String> urls = new ArrayList<String>();

	/**
	 * <p>
	 * Gets the published site URLs
	 * </p>
	 */
	public List<String> getUrls()
	{
		return urls;
	}

	/**
	 * <p>
	 * Sets the published site URLs
	 * </p>
	 */
	public void setUrls(List<String> urls)
	{
		this.urls = urls;
	}

	@Override
	public String toString()
	{
		// Only the count is printed, such as urls=[4]. A null list given to setUrls throws here.
		return "SitesUrlInfo{" +
			"urls=[" + urls.size() + "]" +
			"}";
	}
}
