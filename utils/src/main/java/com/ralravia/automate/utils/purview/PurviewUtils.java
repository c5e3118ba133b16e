package com.ralravia.automate.utils.purview;

import com.ralravia.automate.utils.models.internal.purview.DataSource;
import com.ralravia.automate.utils.models.internal.purview.NonCustodialDataSource;

public class PurviewUtils {

    /**
     * Cleanup OData Context Strings for use as a SearchODataId
     *
     * @param nonCustodialDataSource An NonCustodialDataSource including the OData Context field
     * @return String path will 'ODataContext' field replaced of relevant parts
     */
    public static String cleanODataContextForSearch(NonCustodialDataSource nonCustodialDataSource) {
        return cleanODataContextForSearch(nonCustodialDataSource.getODataContext(), nonCustodialDataSource.getId());
    }

    /**
     * Cleanup OData Context Strings for use as a SearchODataId
     *
     * @param dataSource An DataSource including the OData Context field
     * @return String path will 'ODataContext' field replaced of relevant parts
     */
    public static String cleanODataContextForSearch(DataSource dataSource) {
        return cleanODataContextForSearch(dataSource.getODataContext(), dataSource.getId());
    }


    /**
     * Cleanup OData Context Strings for use as a SearchODataId
     *
     * @param oDataContext 'OData Context' String to clean
     * @param dataSourceId ID String for Data Source
     * @return String path will 'OData Context' field replaced of relevant parts
     */
    public static String cleanODataContextForSearch(String oDataContext, String dataSourceId) {
        String searchODataId = oDataContext
                .replace("$metadata#", "")
                .replace("/$entity", "")
                .replace("(dataSource())", "");
        // The id is appended unescaped inside single quotes, so it must not itself contain a
        // quote.
        searchODataId = searchODataId + "('" + dataSourceId + "')";

        return searchODataId;
    }
}
