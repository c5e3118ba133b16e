package com.ralravia.automate.workflow.core.execution.operations;

/**
 * Holds the loadfile path, part number and record count for one loadfile of a load.
 */
public class RelativityLoadDetails{
    // since we are not storing it into a json
    // we make the fields public

    // complete path to the loadfile
    public String loadfilePath;
    // the part number based on a multipart load (e.g. 1)
    public int exportPart;
    // the number of records in this export part
    public int itemsCount;

    public RelativityLoadDetails(String loadfilePath, int exportPart, int itemsCount){
        this.loadfilePath = loadfilePath;
        this.exportPart = exportPart;
        this.itemsCount = itemsCount;
    }
}
