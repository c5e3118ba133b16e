package com.ralravia.automate.workflow.core.utils.discover;

import java.util.Map;

/**
 * Body of a Discover API (GraphQL) request: the query text and its variables.
 */
public class Query {

	/**
	 * Set only by the constructor; with no setters, a Query's text never changes after it is
	 * built.
	 */
	private String query;
	/**
	 * No request sets variables, so this stays null and is left out of the request body.
	 */
	private Map<String, Object> variables;

	public Query(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}
}
