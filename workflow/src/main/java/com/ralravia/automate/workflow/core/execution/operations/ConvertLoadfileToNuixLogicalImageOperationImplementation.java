/*
 * Reads a CSV loadfile row by row, builds one item per row keyed by document ID, attaches children
 * to the top-level item of their family, and writes everything into a stored, uncompressed zip
 * through Loadfile.writeNli. startTriggered runs this on its own thread and joins it: it resolves
 * both paths, refuses an existing target, and creates the counters that convertLoadfile fills and
 * getPercentageComplete reads. Row problems go through logErrorWithLimit, which logs every error
 * but raises at most ten warnings. Distinct document IDs with problems are then added to
 * recordsWithErrors for the final warning.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import au.com.bytecode.opencsv.CSVReader;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.DocIdErrorListener;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadFileField;
import com.ralravia.automate.workflow.core.utils.loadfile.Loadfile;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;

public class ConvertLoadfileToNuixLogicalImageOperationImplementation extends ConvertLoadfileToNuixLogicalImageOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertLoadfileToNuixLogicalImageOperation.class);

    /**
     * Counts every data row read, including each fragment of a row split over several lines,
     * because it is bumped before merging.
     */
    private AtomicLong totalRecordsCount;
    /**
     * Sum of the top-level counts from linking, used as the progress denominator.
     */
    private AtomicLong totalTlRecordsCount;
    /**
     * Handed to writeNli and read as the progress numerator.
     */
    private AtomicLong totalItemsProcessed;
    /**
     * Created lazily on the first error; it counts the warnings raised so far, not the errors
     * logged.
     */
    private AtomicLong totalErrors;
    private static final int MAX_LOG_RECORD_ERRORS = 10;

    /**
     * One per CSV read failure plus the number of distinct document IDs marked as errors; reported
     * as a warning when the run ends.
     */
    private long recordsWithErrors;

    /**
     * Returns null when the column name is not a header key, so an unset or empty column name
     * normally gives null.
     */
    private String getRowValue(List<String> rowValuesList, Map<String, Integer> columnIds, String column){
        Integer columnId = columnIds.get(column);
        if (columnId != null){
            return rowValuesList.get(columnId);
        } else {
            return null;
        }
    }

    private void logErrorWithLimit(String message){
        logErrorWithLimit(message, null);
    }

    /**
     * Every error goes to the log; the first ten calls also become warnings. The eleventh adds one
     * skipping notice and pushes the counter to eleven, so later calls add no warnings. Example:
     * with twelve errors there are ten warnings and one notice, and the twelfth error is only
     * logged.
     */
    private void logErrorWithLimit(String message, Throwable t) {
        if (t != null){
            LOGGER.error(message, t);
        } else {
            LOGGER.error(message);
        }

        if (totalErrors == null) {
            totalErrors = new AtomicLong(0);
        }

        if (totalErrors.get() < MAX_LOG_RECORD_ERRORS) {
            totalErrors.incrementAndGet();
            if (t != null){
                addWarning(message + ", " + ExceptionUtils.getExceptionPrintableMessage(t, true));
            } else {
                addWarning(message);
            }
        } else if (totalErrors.get() == MAX_LOG_RECORD_ERRORS){
            addWarning(iu.getString("ConvertLoadfileToNuixLogicalImageOperation.Log.SkippingErrors"));
            totalErrors.incrementAndGet();
        }
    }

    private void convertLoadfile(Path loadfilePath) throws IOException, ParserConfigurationException, TransformerException{

        if (stopRequested) {
            return;
        }

        LOGGER.info("Handling loadfile " + loadfilePath);

        // A failure to create the folder is only logged, so it surfaces when the output stream
        // below is opened.
        Path resultingNli = Paths.get(nliFile);
        if (!Files.exists(resultingNli.getParent())) {
            try {
                Files.createDirectories(resultingNli.getParent());
            } catch (IOException e) {
                LOGGER.error("Cannot create NLI parent folder", e);
            }
        }

        try (ZipOutputStream outputZip = new ZipOutputStream(Files.newOutputStream(resultingNli.toFile().toPath()))){
            // With STORED entries, ZipOutputStream requires each entry's size and CRC to be set
            // before its data is written.
            outputZip.setLevel(0);
            outputZip.setMethod(ZipOutputStream.STORED);

            Loadfile loadfile = null;
            Map<String, LoadfileItem> csvLoadfileItems = new HashMap<>();

            // Using this character as the escape means backslashes, such as those in Windows
            // paths, are read literally rather than as escapes.
            char nullCharacter = '\0';     // An escape character we enter into OpenCSV

            // A set, so a document ID missing several columns still counts once.
            Set<String> itemsWithErrors = new HashSet<>();

            int rowNumber = 1;
            // The encoding is detected from the file; fields are split on commas and quoted with
            // double quotes.
            try (Reader unicodeReader = com.ralravia.automate.utils.general.FileUtils.readFileWithAutoDetectEncoding(FileUtils.openInputStream(loadfilePath.toFile()));
                 CSVReader csvReader = new CSVReader(unicodeReader, ',', '"', nullCharacter)) {
                boolean header = true;
                int columnsCount = 0;

                Map<String, Integer> columnIds = new HashMap<>();

                String[] rowValues = null;
                try {
                    // Holds a row that came out shorter than the header, such as a value broken by
                    // a raw line break, so the next line can be glued onto it.
                    List<String> partialPreviousRowValuesList = null;
                    while ((rowValues = csvReader.readNext()) != null) {
                        // The first row is the header. With the default prefix, header "MD5Hash"
                        // at index 6 becomes field "Original MD5Hash" with index 6. If a header
                        // name repeats, the later index wins in columnIds.
                        if (header) {
                            columnsCount = rowValues.length;

                            List<LoadFileField> metadataNames = new ArrayList<>();

                            if (loadAllFields) {
                                for (int i=0; i<rowValues.length; i++){
                                    String fieldName = fieldsMetadataPrefix + rowValues[i];
                                    metadataNames.add(new LoadFileField(fieldName, "Text", i));
                                }
                            }

                            loadfile = new Loadfile(metadataNames);

                            for (int i=0; i<columnsCount; i++){
                                columnIds.put(rowValues[i], i);
                            }
                            header = false;
                            continue;
                        }

                        totalRecordsCount.incrementAndGet();

                        List<String> rowValuesList = Arrays.asList(rowValues);

                        // The last value of the partial row is joined by a newline to the first
                        // value of this row. Example with five columns: ["1","a","line one"] plus
                        // ["line two","x","y"] gives ["1","a","line one\nline two","x","y"].
                        if (partialPreviousRowValuesList != null){
                            String lastItem = partialPreviousRowValuesList.get(partialPreviousRowValuesList.size()-1);
                            lastItem = lastItem + '\n' + rowValuesList.get(0);
                            List<String> mergedRowValuesList = new ArrayList<>();
                            for (int i=0; i<partialPreviousRowValuesList.size()-1; i++) {
                                mergedRowValuesList.add(partialPreviousRowValuesList.get(i));
                            }
                            mergedRowValuesList.add(lastItem);
                            for (int i=1; i<rowValuesList.size(); i++){
                                mergedRowValuesList.add(rowValuesList.get(i));
                            }

                            rowValuesList = mergedRowValuesList;
                        }

                        // A row still shorter than the header keeps accumulating; rows with extra
                        // columns are accepted as they are.
                        if (rowValuesList.size() < columnsCount){
                            partialPreviousRowValuesList = rowValuesList;

                            LOGGER.warn("Row " + rowNumber + " has " + rowValues.length + " columns instead of " + columnsCount + ", merging with next line");
                            continue;
                        } else {
                            partialPreviousRowValuesList = null;
                        }


                        rowNumber += 1;

                        String docId = getRowValue(rowValuesList, columnIds, docIdColumn);

                        // A random ID keeps the item in the output while marking it as an error.
                        if (docId == null){
                            logErrorWithLimit("DocID is missing on row "+rowNumber);

                            docId = UidUtils.getRandom();
                            itemsWithErrors.add(docId);
                        }

                        String familyId = getRowValue(rowValuesList, columnIds, familyIdColumn);

                        // Each check fires only when a column name is configured and that column
                        // is missing from the header.
                        if (familyIdColumn != null && familyIdColumn.length() > 0 && familyId == null){
                            logErrorWithLimit("DocID " + docId + " missing " + familyIdColumn);
                            itemsWithErrors.add(docId);
                        }

                        String location = getRowValue(rowValuesList, columnIds, pathColumn);

                        if (pathColumn != null && pathColumn.length() > 0 && location == null){
                            logErrorWithLimit("DocID " + docId + " missing " + pathColumn);
                            itemsWithErrors.add(docId);
                        }

                        String name = getRowValue(rowValuesList, columnIds, nameColumn);

                        if (nameColumn != null && nameColumn.length() > 0 && name == null){
                            logErrorWithLimit("DocID " + docId + " missing " + nameColumn);
                            itemsWithErrors.add(docId);
                        }

                        String md5 = getRowValue(rowValuesList, columnIds, md5Column);

                        if (md5Column != null && md5Column.length() > 0 && md5 == null){
                            logErrorWithLimit("DocID " + docId + " missing " + md5Column);
                            itemsWithErrors.add(docId);
                        }

                        String custodian = getRowValue(rowValuesList, columnIds, custodianColumn);

                        if (custodianColumn != null && custodianColumn.length() > 0 && custodian == null){
                            logErrorWithLimit("DocID " + docId + " missing " + custodianColumn);
                            itemsWithErrors.add(docId);
                        }

                        String nativeFile = getRowValue(rowValuesList, columnIds, nativeFileColumn);

                        if (nativeFileColumn != null && nativeFileColumn.length() > 0 && nativeFile == null){
                            logErrorWithLimit("DocID " + docId + " missing " + nativeFileColumn);
                            itemsWithErrors.add(docId);
                        }

                        // Path and name are joined: "Mail/Inbox" and "a.msg" give
                        // "Mail/Inbox/a.msg", and a name alone gives "/a.msg". With neither, the
                        // native path is used with slashes flipped ("C:\d\a.msg" gives
                        // "C:/d/a.msg"); failing that, "/" plus the document ID.
                        String locationName = null;

                        if (location != null){
                            locationName = location;
                        } else {
                            locationName = "";
                        }

                        if (name != null){
                            locationName += "/"+name;
                        }

                        if (locationName.isEmpty()){
                            if (nativeFile != null){
                                locationName = nativeFile.replace("\\", "/");
                            } else {
                                locationName = "/" + docId;
                            }
                        }

                        // Stays empty unless all fields are loaded; the row order then matches the
                        // field indexes taken from the header.
                        List<String> fieldValues = new ArrayList<>();

                        if (loadAllFields){
                            fieldValues = rowValuesList;
                        }

                        String mimeType = null;
                        if (nativeFile != null && nativeFile.toLowerCase().endsWith(".msg")){
                            mimeType = "application/vnd.ms-outlook-note";
                        }


                        // The native file is opened only when its content is requested, and the
                        // method returns null when there is no native path.
                        LoadfileItem loadfileItem = new LoadfileItem(docId, familyId, locationName, null, md5, custodian, mimeType, fieldValues, false) {
                            @Override public InputStream getInputStream() throws IOException{
                                if (nativeFile != null && nativeFile.length() > 0){
                                    return Files.newInputStream(Paths.get(nativeFile), StandardOpenOption.READ);
                                } else {
                                    return null;
                                }
                            }
                        };

                        // Keyed by document ID, so a repeated ID replaces the earlier item.
                        csvLoadfileItems.put(loadfileItem.getDocId(), loadfileItem);
                    }

                } catch (Exception e){
                    recordsWithErrors++;
                    logErrorWithLimit("Cannot handle CSV records,", e);
                }
            }

            LOGGER.info("Read " + rowNumber + " rows");
            int childrenCount = 0;
            int tlCount = 0;
            // Linking runs only after every row is stored, so the order in which the HashMap is
            // walked does not matter. An empty family ID means the item is its own top-level item.
            // A child whose family ID matches no document ID is placed at the top level and marked
            // as an error.
            for (LoadfileItem csvLoadfileItem : csvLoadfileItems.values()){
                String docId = csvLoadfileItem.getDocId();
                String familyId = csvLoadfileItem.getFamilyId();
                if (familyId == null || familyId.isEmpty()){
                    familyId = docId;
                }

                if (docId == null){
                    logErrorWithLimit("Null docID");

                }
                if (docId.equals(familyId)){
                    loadfile.addTopLevelItem(csvLoadfileItem);
                    tlCount++;
                } else {
                    LoadfileItem topLevelItem = csvLoadfileItems.get(csvLoadfileItem.getFamilyId());
                    if (topLevelItem == null){
                        itemsWithErrors.add(docId);
                        loadfile.addTopLevelItem(csvLoadfileItem);
                        childrenCount++;

                    } else {
                        topLevelItem.addChild(csvLoadfileItem);
                        tlCount++;
                    }
                }

            }

            LOGGER.info("TL items: "+tlCount);
            LOGGER.info("Children items: "+childrenCount);
            LOGGER.info("Warnings: " + recordsWithErrors);

            totalTlRecordsCount.addAndGet(tlCount);
            AtomicLong itemsWithErrorsCount = new AtomicLong();

            // Each reported document ID joins the error set. A null ID gets a random one, so every
            // anonymous error counts separately. Only errors flagged for the execution log reach
            // logErrorWithLimit; the two-argument form never does.
            loadfile.writeNli(outputZip, totalItemsProcessed, itemsWithErrorsCount, new DocIdErrorListener() {
                @Override
                public void onError(String docId, String message, Throwable t, boolean printToExecutionLog) {
                    if (docId != null) {
                        itemsWithErrors.add(docId);
                    } else {
                        itemsWithErrors.add(UidUtils.getRandom());
                    }

                    if (printToExecutionLog){
                        logErrorWithLimit(message, t);
                    }
                }

                @Override
                public void onError(String docId, String message) {
                    onError(docId, message, null, false);
                }
            });

            recordsWithErrors += itemsWithErrors.size();

            // Only the NLI file name, not its full path, goes into the execution log.
            addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.WroteNli", resultingNli.getFileName().toString()));
        }
    }

    /**
     * The work runs on a named thread that is joined at once, so the caller blocks until
     * conversion ends. Any Throwable is stored in exception and puts the state to ERROR instead of
     * propagating. This includes the refusal when the target file already exists.
     */
    @Override
    protected void startTriggered() throws Exception {
        LOGGER.info("Starting execution");

        startTriggerThread = new Thread(() -> {
            try {
                loadfile = executionContext.evalParameters(loadfile, this);
                nliFile = executionContext.evalParameters(nliFile, this);

                if (Files.exists(Paths.get(nliFile))) {
                    throw new IOException(iu.getFormattedString("ConvertLoadfileToNuixLogicalImageOperation.Log.NuixLogicalImageFileAlreadyExists", nliFile));
                }

                addExecutionLog(iu.getFormattedString("Operation.Log.SourceLocation", loadfile));
                addExecutionLog(iu.getFormattedString("Operation.Log.DestinationLocation", nliFile));

                // These must exist before convertLoadfile, which dereferences them.
                totalRecordsCount = new AtomicLong();
                totalTlRecordsCount = new AtomicLong();
                totalItemsProcessed = new AtomicLong();

                convertLoadfile(Paths.get(loadfile));
                // Stop if abort was requested
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Records", totalRecordsCount.get()));

                if (recordsWithErrors > 0){
                    addWarning(iu.getNumeralString("ConvertPurviewExport.Log.RecordsErrors", recordsWithErrors));
                }

                // Finishing is recorded only if nothing set the state to ERROR during the run.
                if (executionState != ExecutionState.ERROR) {
                    trackFinished();
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
        // Wait for the thread to finish
        startTriggerThread.join();
    }

    /**
     * Items written divided by the top-level count: 250 of 1000 gives 0.25. Returns 0 until the
     * first item is written.
     */
    @Override
    protected double getPercentageComplete() {
        if (totalItemsProcessed != null && totalItemsProcessed.get() > 0) {
            double progress = (double)totalItemsProcessed.get() / totalTlRecordsCount.get();
            return progress;
        } // If no item has been processed yet, just return 0
        else {
            return 0;
        }
    }

    /**
     * A normalized fraction of 0.25 prints as "25.00%", followed by the items-processed text once
     * any item has been written; a NaN fraction leaves the percentage out.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (totalItemsProcessed != null && totalItemsProcessed.get() > 0) {
            result = result + iu.getNumeralString("General.Progress.ItemsProcessed", totalItemsProcessed.get());
        }

        return result;

    }
}
