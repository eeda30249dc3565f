/*
 * Names the query parameters the REST layer reads and declares how their values are fetched: by
 * name, raw or decoded, as an int with a fallback, or as a presence check.
 */
package com.gallerel.repository.rest;

import java.util.Collection;

public interface RESTQuery {
	
	// Resource Query parameters
	public static final String ID = "id";
	public static final String QUERY_SEARCH = "search";	
	public static final String QUERY_EMFQL = "emfql";	
	public static final String QUERY_SQL = "sql";
	public static final String QUERY_ROOT = "rootContents";
	public static final String QUERY_ECLASS_FILTER = "eclass_filter";
	/**
	 * From here on the names begin with an underscore, which sets them apart from the resource
	 * query names above.
	 */
	public static final String QUERY_MIN = "_min";
	public static final String QUERY_MEDIA = "_media";
	public static final String QUERY_COUNT = "_count";
	public static final String QUERY_PAGE = "_page";
	public static final String QUERY_FEED = "_feed";
	public static final String QUERY_ORDERBY = "_orderBy";
	public static final String QUERY_ASCENDING = "_ascending";
	public static final String QUERY_ACCEPTED_REPOS = "_repos";
	/**
	 * Maven coordinate parameters: groupId, artifactId and version, plus a repository GUID and a
	 * dependency scope.
	 */
	public static final String QUERY_MVN_GROUP_ID = "groupId";
	public static final String QUERY_MVN_ARTIFACT_ID = "artifactId";
	public static final String QUERY_MVN_VERSION = "version";
	public static final String QUERY_MVN_REPOS_GUID = "mavenRepoGuid";
	public static final String QUERY_MVN_SCOPE = "dependScope";
	

	/**
	 * Holds the same string as QUERY_SEARCH, so a comparison against either constant matches the
	 * same text.
	 */
	public static final String SEARCH_COLLECTION = "search";
	public static final String START_SPIDER = "startSpider";
	public static final String ROOT_FOLDERS = "roots";
	
	/**
	 * Gets a list of all parameter names
	 */
	public Collection<String> getParameterNames();
		
	public String getParameter(String key);
	
	public String getDecodedParameter(String key);

	/**
	 * Declares RESTException, so callers must handle a failure as well as the defaultValue
	 * fallback.
	 */
	public int getIntParameter(String key, int defaultValue) throws RESTException;
	
	public boolean isSet(String parameterName);
	
}
