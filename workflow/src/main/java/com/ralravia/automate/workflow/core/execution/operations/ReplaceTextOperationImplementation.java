/*
 * Replaces the stored text of case items with the contents of `.txt` files found under a source
 * folder. `startTriggered` resolves the scope query and folder parameters, then starts a
 * background thread. That thread indexes every `.txt` file under the folder by its lowercased base
 * name, searches the case for the scope with write access, and looks up a file for each item by
 * its MD5 and/or GUID. Each match is applied through a modifier callback that reads the file as
 * UTF-8. Two atomic counters, updated from parallel stream threads, feed the progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

public class ReplaceTextOperationImplementation extends ReplaceTextOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextOperation.class);

    /**
     * Set from the search result size; it stays zero until the search completes, which is why
     * `getPercentageComplete` checks it before dividing.
     */
    private transient long countItemsToProcess;
    /**
     * Atomic because the parallel stream increments it from several threads at once; it counts
     * matched and unmatched items alike.
     */
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countItemsTextReplaced;
    /**
     * Keys are lowercased file names without the `.txt` extension. `HashMap.put` replaces an
     * existing key, so when two subfolders hold the same file name, only the file scanned last is
     * kept.
     */
    private transient Map<String, File> textFiles;

    /**
     * Walks the folder tree depth first, adding each `.txt` file to `textFiles` and recursing into
     * everything that is not a plain file. A stop request is checked once per directory visited.
     * If `location` cannot be listed, `listFiles` returns null and the loop throws a
     * `NullPointerException`, which the caller's catch turns into the ERROR state.
     */
    private void scanTextFiles(File location){
        if(stopRequested){
            trackStopped();
            return;
        }

        if(textFiles == null){
            textFiles = new HashMap<>();
        }

        for (File file : location.listFiles()) {
            if(file.isFile()){
                if(file.getName().toLowerCase().endsWith(".txt")){
                    // Drops the last four characters (`.txt`) and lowercases the rest, so
                    // `ABC.TXT` becomes the key `abc`.
                    textFiles.put(file.getName().substring(0, file.getName().length() -4).toLowerCase(), file);
                }
            } else {
                scanTextFiles(file);
            }
        }
    }

    @Override
    public void startTriggered() throws Exception {
        // Parameters are resolved on the calling thread, so the worker thread only ever sees the
        // evaluated scope and folder.
        scope = executionContext.evalParameters(scope, this);
        sourceTextFilesFolder = executionContext.evalParameters(sourceTextFilesFolder, this);
        executionContext.closeAllTabs();
        countItemsProcessed = new AtomicLong(0);
        countItemsTextReplaced = new AtomicLong(0);

        addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.ScopeQuery", scope));

        // The work runs on its own thread so `startTriggered` returns at once; progress is
        // reported through the counters meanwhile.
        startTriggerThread = new Thread(() -> {
            Case writableCase = executionContext.nuixCase;

            LOGGER.info("Scanning for text files");
            try {
                scanTextFiles(new File(sourceTextFilesFolder));
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            // The search and every `item.modify` call happen inside this write-access block.
            executionContext.nuixCase.withWriteAccess(()-> {
                try {
                    LOGGER.info("Searching for items");
                    Set<Item> items = writableCase.searchUnsorted(scope);
                    countItemsToProcess = items.size();

                    addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.ScopeCount", countItemsToProcess));

                    if(stopRequested){
                        trackStopped();
                        return;
                    }

                    // Built only for the log message: both options give `MD5;GUID`, GUID alone
                    // gives `GUID`, and neither gives an empty string.
                    String matchBy = (matchItemsByMD5 ? "MD5" : "");
                    if(matchItemsByGUID){
                        matchBy += (matchBy.length() > 0 ? ";GUID" : "GUID");
                    }

                    addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.MatchBy", matchBy));
                    LOGGER.info("Assigning text");

                    // `textFiles` is fully built before the stream starts and is only read here,
                    // while the counters are shared atomics.
                    items.parallelStream().forEach((Item item)->{
                        if(stopRequested){
                            trackStopped();
                            return;
                        }

                        try {
                            // Candidates are tried in order (MD5, then the GUID with hyphens, then
                            // the GUID without them), and the first one present in `textFiles`
                            // wins.
                            List<String> replacementTextFileCandidateNames = new ArrayList<>();

                            if(matchItemsByMD5){
                                String md5 = item.getDigests().getMd5();
                                // Items without an MD5 digest simply have no MD5 candidate.
                                if(md5 != null){
                                    replacementTextFileCandidateNames.add(md5);
                                }
                            }

                            if(matchItemsByGUID){
                                replacementTextFileCandidateNames.add(item.getGuid());
                                replacementTextFileCandidateNames.add(item.getGuid().replace("-", ""));
                            }

                            File textFileMatch = null;
                            for (String replacementTextFileCandidateName : replacementTextFileCandidateNames) {
                                // Lowercased so that a candidate matches the lowercased keys from
                                // `scanTextFiles` regardless of its case.
                                textFileMatch = textFiles.get(replacementTextFileCandidateName.toLowerCase());
                                if(textFileMatch != null){
                                    break;
                                }
                            }

                            if(textFileMatch != null){
                                item.modify(new ReplaceTextFromFileModifierCallback(textFileMatch, StandardCharsets.UTF_8));
                                countItemsTextReplaced.incrementAndGet();
                            } else {
                                if(LOGGER.isDebugEnabled()){
                                    LOGGER.debug("Cannot find text replacement match for item with guid " + item.getGuid());
                                }
                            }

                        } catch (Exception e) {
                            // A failure on one item is logged and the item still counts as
                            // processed; the other items continue.
                            LOGGER.error("Cannot process item "+item.getGuid(), e);
                        }
                        // Incremented for matched, unmatched and failed items, so the processed
                        // count reaches `countItemsToProcess` when the stream ends.
                        countItemsProcessed.incrementAndGet();
                    });

                    addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.MatchedCount", countItemsTextReplaced.get()));

                } catch (Throwable e) {
                    LOGGER.error("Operation unchecked exception", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                }
            });


            // Runs once the write-access block returns, including after its catch has recorded an
            // error.
            trackFinished();
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if(countItemsToProcess > 0){
            percentageComplete = ((double)countItemsProcessed.get()) / ((double)countItemsToProcess);
        }

        if(executionState != ExecutionState.FINISHED){
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if(countItemsTextReplaced != null){
            result += iu.getNumeralString("ReplaceTextOperation.Progress.ReplacedTextFor", countItemsTextReplaced.get());
        }

        return result;
    }
}
