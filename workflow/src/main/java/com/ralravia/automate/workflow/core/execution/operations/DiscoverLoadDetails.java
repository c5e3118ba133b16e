/*
 * Groups what one export part needs: the folder, the part number, the items, that part's share and
 * starting point in the overall percentage, and a failure counter that starts at zero.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import java.util.List;

import nuix.Item;

public class DiscoverLoadDetails {

    public String exportFolder;
    public int exportPart;
    public List<Item> items;

    /**
     * Fractions of the overall progress. The part's share is added to its start to give its end.
     */
    public double partSizePercentage;
    public double partStartPercentage;

    public int failedItems;

    public DiscoverLoadDetails(String exportFolder, int exportPart, List<Item> items, double partSizePercentage, double partStartPercentage) {
        this.exportFolder = exportFolder;
        this.exportPart = exportPart;
        this.items = items;

        this.partSizePercentage = partSizePercentage;
        this.partStartPercentage = partStartPercentage;

        this.failedItems = 0;
    }

}
