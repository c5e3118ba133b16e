/*
 * Runs a Relativity document listing on a background thread. It sets up and license-checks the
 * Relativity client, then resolves the export path and workspace id from parameters. It fetches
 * every document id in that workspace and writes the ids to the export file, one per line. The
 * worker thread and the progress getters share stageId, stageCount, countItemsProcessed and
 * countItemsToProcess. The getters can be polled at any time and read whatever the worker has last
 * set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class ListRelativityDocumentsOperationImplementation extends ListRelativityDocumentsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ListRelativityDocumentsOperation.class);
    private transient String stageName;
    private transient String relativityWorkspaceId;
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countItemsMatched;
    private transient long countItemsToProcess;
    private transient int stageCount;
    private transient int stageId;

    /**
     * The workspace id is parsed with Long.parseLong, so a non-numeric value throws
     * NumberFormatException out of this method. The catch-all in startTriggered then turns it into
     * the ERROR state. The method returns the same set it wrote to the file.
     */
    private Set<String> getWorkspaceDocuments(String workspaceArtifactIdString) throws IOException {
       Long workspaceArtifactId = Long.parseLong(workspaceArtifactIdString);
        Set<String> docIds = null;
        Writer writer =null;
        File file=null;
        try {
            file = new File(exportLocation);
            // Missing parent folders are created first so that opening the output stream below
            // does not fail on a fresh export path.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // The file is opened with the default Files.newOutputStream options, so an existing
            // file is truncated before the Relativity query runs. A failing query can therefore
            // leave an empty file behind.
            writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(exportLocation)), StandardCharsets.UTF_8);
            docIds = relativityRestClient.getWorkspaceDocumentIds(workspaceArtifactId);
            // Setting the total here is what lets getPercentageComplete report a fraction instead
            // of zero while the ids are written.
            countItemsToProcess = docIds.size();
            addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.DiscoveredDocuments",countItemsToProcess));

            for (String docId : docIds) {
                // Each id raises the counter before it is written. For example, with 200 ids and
                // 50 written, the stage fraction is 50 / 200 = 0.25 and progress is (0 + 0.25) / 1
                // = 25%.
                countItemsProcessed.incrementAndGet();
                writer.write(docId);
                writer.write("\r\n");

            }
            writer.flush();
            // The explicit close makes the file complete before the log line below reports it. The
            // close in finally covers an exception thrown earlier, and closing an already closed
            // writer has no effect.
            writer.close();
            addExecutionLog(iu.getNumeralFormattedString("ListRelativityDocumentsOperation.Log.WroteDocID",docIds.size(),file.getAbsolutePath()));
        }finally {
            if (writer!=null){
                writer.close();
            }
        }
        return docIds;
    }


    @Override
    public void startTriggered() throws Exception {
        // The whole run happens on this thread, so startTriggered returns at once. Failures reach
        // the framework only through the exception and executionState fields set in the catch.
        startTriggerThread = new Thread(() -> {
            try {
                this.initializeRelativityClient(true);
                this.assertRelativityInstanceLicensed();
                // The progress fields are reset before any slow call, so a poll during client
                // setup sees stage 0 of 1 with nothing to process.
                stageName="";
                stageId = 0;
                stageCount = 1;
                countItemsProcessed = new AtomicLong(0);
                countItemsToProcess = 0;
                exportLocation= executionContext.evalParameters(exportLocation,this);
                // A relative export path ends the run in ERROR without trackFinished being called.
                // Nothing is queried or written in that case.
                if (!FileUtils.isPathAbsolute(exportLocation)){
                    String errorMsg=iu.getFormattedString("ListRelativityDocumentsOperationImplementation.Exception.ExportPathRelative",exportLocation);
                    LOGGER.error("Export file can't be a relative path");
                    exception = new Exception(errorMsg);
                    executionState = ExecutionState.ERROR;
                    return;
                }
                // The workspace comes from the {relativity_workspace_id} parameter, not from a
                // field of this operation.
                relativityWorkspaceId=executionContext.evalParameters("{relativity_workspace_id}",this);
                stageName = iu.getString("ListRelativityDocumentsOperation.Stage.QueryingDocuments");
                getWorkspaceDocuments(relativityWorkspaceId);

                // After the listing stage the processed counter restarts and stageId becomes 1.
                // Progress then reads (1 + 0 / N) / 1 = 100% whatever N is.
                countItemsProcessed = new AtomicLong(0);
                countItemsMatched = new AtomicLong(0);

                stageId++;
                trackFinished();
            }
            // NOTE: This is a last ditch place to catch all un-captured throwables from the code within the try catch block
            catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Progress is (stageId + processed / toProcess) / stageCount. The stage fraction stays 0
        // while the total is 0, which avoids a division by zero before the id list is known.
        double percentageComplete = 0; // main var to return

        double stagePercent = 0.0;
        if (countItemsToProcess > 0){
            stagePercent = ((double) countItemsProcessed.get()) / countItemsToProcess;
        }
        if (stageCount > 0){
            percentageComplete = ((stageId + stagePercent) / stageCount);
        }

        // Until the state is FINISHED, progress is capped at 0.9999 so it never shows complete
        // early.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        // Once started, progress is at least 0.0001, so a running operation never reads as 0%.
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }


    @Override
    public  String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        // The stage name is empty before the query stage starts, so only the percentage is shown
        // then.
        if (stageName!=null && stageName.length() > 0){
            if (result.length() > 0){
                result += " / ";
            }
            result += stageName;

            // The item count is appended only once a positive total is known, that is, after the
            // document ids were fetched.
            if (countItemsToProcess > 0){
                result += " / ";
                result += iu.getNumeralString("ListRelativityDocumentsOperation.Progress.ItemsProcessed",
                        countItemsProcessed.get());
            }


        }
        return result;
    }
}
