package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Case data source that belongs to no custodian. Status, hold status and release date are
 * inherited from DataSourceContainer.
 */
public class NonCustodialDataSource extends DataSourceContainer {
    /**
     * Null until set, since no constructor here fills it.
     */
    @Schema(description = "Data Source")
    private DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
