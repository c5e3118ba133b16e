/*
 * Packs every regular file under a source folder into a single uncompressed zip-based NLI,
 * carrying each file's creation, last-access and last-modified times as DateTime properties.
 * startTriggered evaluates the source and destination parameters, resets the counters and runs
 * convertFolder on a named worker thread. convertFolder picks a collision-free output path through
 * getResultingNli, builds a Loadfile from a recursive walk, then lets writeNli stream the items
 * and count processed and failed items. The progress getters read those shared AtomicLong
 * counters, so they can be polled while the worker runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadFileField;
import com.ralravia.automate.workflow.core.utils.loadfile.Loadfile;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.jetbrains.annotations.NotNull;

public class CreateNuixLogicalImageOperationImplementation extends CreateNuixLogicalImageOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CreateNuixLogicalImageOperation.class);

    /**
     * Incremented once per regular file to number document IDs; it must be set by startTriggered
     * before convertFolder runs.
     */
    private AtomicLong totalRecordsCount;
    private AtomicLong totalTlRecordsCount;
    private AtomicLong totalItemsProcessed;
    private AtomicLong itemsWithErrors;

    private void convertFolder(Path sourceFolder) throws IOException,
            ParserConfigurationException,
            TransformerException {
        if (stopRequested)
            return;

        LOGGER.info("Handling folder " + sourceFolder);

        Path resultingNli = getResultingNli(sourceFolder);
        if (!Files.exists(resultingNli.getParent())) {
            try {
                Files.createDirectories(resultingNli.getParent());
            } catch (IOException e) {
                LOGGER.error("Cannot create NLI parent folder", e);
            }
        }

        // ZipOutputStream requires the size and CRC of every STORED entry to be set before its
        // data, so the entries written by writeNli must supply both.
        try (ZipOutputStream outputZip = new ZipOutputStream(new FileOutputStream(resultingNli.toFile()))) {
            // No compression, entries are stored as-is
            outputZip.setLevel(0);
            outputZip.setMethod(0);

            List<LoadFileField> fileSystemProperties = new ArrayList<>();
            // The column indexes 0 to 2 match the order in which createLoadfileItem adds the three
            // attribute values.
            fileSystemProperties.add(new LoadFileField("Creation Date", "DateTime", 0));
            fileSystemProperties.add(new LoadFileField("Last Access Date", "DateTime", 1));
            fileSystemProperties.add(new LoadFileField("Last Modified Date", "DateTime", 2));

            Loadfile loadfile = new Loadfile(fileSystemProperties);
            try (Stream<Path> stream = Files.walk(sourceFolder)) {
                stream.forEach(streamItem -> {
                    if (!Files.isDirectory(streamItem)) {
                        totalRecordsCount.incrementAndGet();
                        // The counter is incremented before it is read, so numbering starts at 1
                        // and the twelfth file becomes "DOC-0000012".
                        String docId = "DOC-" + String.format("%07d", totalRecordsCount.get());
                        // For source /data/in and file /data/in/a/b.txt this gives "a/b.txt",
                        // using the platform separator.
                        String location = sourceFolder
                                .relativize(streamItem)
                                .toString();

                        LoadfileItem loadfileItem = createLoadfileItem(streamItem, docId, location);
                        loadfile.addTopLevelItem(loadfileItem);
                    } else
                        loadfile.getCreateFolderAtLocation(sourceFolder.relativize(streamItem)+"/DummyChildName");
                });
            }
            LOGGER.info("Scanned " + totalRecordsCount.get() + " files");

            // writeNli increments these counters, and startTriggered later reads itemsWithErrors
            // to decide on a warning.
            totalItemsProcessed = new AtomicLong(0);
            itemsWithErrors = new AtomicLong(0);

            loadfile.writeNli(outputZip,
                    totalItemsProcessed,
                    itemsWithErrors);

            addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.WroteNli", resultingNli.getFileName().toString()));

        }

    }

    @NotNull
    private LoadfileItem createLoadfileItem(Path streamItem, String docId, String location) {
        String fileClass = "file";
        List<String> properties = new ArrayList<>();
        // readAttributes throws before any value is added, so on failure the item keeps an empty
        // property list and is still written.
        try {
            BasicFileAttributes attributes = Files.readAttributes(streamItem, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            properties.add(attributes.creationTime().toString());
            properties.add(attributes.lastAccessTime().toString());
            properties.add(attributes.lastModifiedTime().toString());
        } catch (IOException e) {
            LOGGER.error("Cannot get file "+streamItem+" attributes", e);
        }

        // The file is opened only when getInputStream is called, and each call opens a new stream.
        LoadfileItem loadfileItem = new LoadfileItem(docId, docId, location, fileClass, properties) {
            @Override
            public InputStream getInputStream() throws IOException {

                return Files.newInputStream(streamItem, StandardOpenOption.READ);
            }
        };
        return loadfileItem;
    }

    private Path getResultingNli(Path sourceFolder) throws IOException {

        Path destinationPath = Paths.get(resultingNliLocation);
        // With destination /out and source folder Custodian1, the result is /out/Custodian1.nli.
        String desiredFileName = FileUtils.getFileNameWithoutExtension(sourceFolder.getFileName().toString()) + ".nli";
        Path folderPath = destinationPath;
        // If the destination names an NLI file, split it into its folder and file name
        if (destinationPath.getFileName().toString().toLowerCase().contains(".nli")) {
            folderPath = destinationPath.getParent();
            desiredFileName = destinationPath.getFileName().toString();
        }

        if (Files.exists(folderPath))
            Files.createDirectories(folderPath);

        Path resultingNli = folderPath.resolve(desiredFileName);
        String originalName = resultingNli.getFileName().toString();
        boolean originalFileAlreadyExists = false;
        // If Custodian1.nli exists, the names tried next are "Custodian1 2.nli", "Custodian1
        // 3.nli" and so on; the warning fires only when a numbered name is returned.
        for (int i = 2; i < 100; i++) {
            // If the file already exists, append a number to the file name to avoid collisions
            if (!Files.exists(resultingNli)) {
                if (originalFileAlreadyExists)
                    addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Log.FileAlreadyExists",
                            originalName, resultingNli.getFileName().toString()));

                return resultingNli;
            }
            originalFileAlreadyExists = true;

            resultingNli = folderPath.resolve(FileUtils.getFileNameWithoutExtension(desiredFileName) + " " + i + ".nli");
        }

        // Reached only when every name tried inside the loop already exists.
        throw new IOException("Output file " + resultingNli.toString() + " already exists");
    }

    @Override
    protected void startTriggered() throws Exception {
        LOGGER.info("Starting execution");

        // The work runs on a named thread, but join makes the caller block until it finishes.
        startTriggerThread = new Thread(()-> {
            try {
                sourceLocation = executionContext.evalParameters(sourceLocation, this);
                resultingNliLocation = executionContext.evalParameters(resultingNliLocation, this);

                addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.SourceLocation",
                        sourceLocation));
                addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DestinationLocation",
                        resultingNliLocation));

                totalRecordsCount = new AtomicLong(0);
                totalItemsProcessed = new AtomicLong(0);

                convertFolder(Paths.get(sourceLocation));
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Records", totalRecordsCount.get()));
                if (itemsWithErrors.get() > 0)
                    addWarning(iu.getNumeralString("ConvertPurviewExport.Log.RecordsErrors", itemsWithErrors.get()));

                // trackFinished is skipped when the state is already ERROR.
                if (executionState != ExecutionState.ERROR)
                    trackFinished();

            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
        startTriggerThread.join();
    }

    @Override
    protected double getPercentageComplete() {
        // Returns 0 until both counters exist and are positive; for example, 50 processed out of
        // 200 gives 0.25.
        if (totalItemsProcessed == null ||
                totalItemsProcessed.get() <= 0 ||
                totalTlRecordsCount == null ||
                totalTlRecordsCount.get() <= 0)
            return 0;

        return (double) totalItemsProcessed.get() / totalTlRecordsCount.get();
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN value adds no percentage text; 0.25 becomes "25.00%", and the processed-item count
        // is appended only once it is positive.
        if (!Double.isNaN(percentageComplete))
            result = String.format("%.2f%%", percentageComplete * 100);

        if (totalItemsProcessed != null && totalItemsProcessed.get() > 0)
            result += iu.getNumeralString("General.Progress.ItemsProcessed", totalItemsProcessed.get());

        return result;
    }
}
