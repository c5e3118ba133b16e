/*
 * Loads metadata records from XML or CSV files found by the metadata search into a shared
 * key-to-tags map, then searches the target scope in parallel and writes each matched record's
 * tags to the item as custom metadata. The work runs on a background thread started by
 * startTriggered, and stopTriggered only raises a flag that the parallel stage checks for each
 * item. The two stages share stageId, stageItems and processedItems with the progress methods, so
 * each stage resets them before it counts. Items are matched by mail keys (sender local part,
 * message id) or, failing those, by item name.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Batch;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Document;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Root;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Serializer;
import com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata.Tag;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.Item;
import nuix.ItemCustomMetadataMap;

import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class AssociateGoogleVaultMetadataOperationImplementation extends AssociateGoogleVaultMetadataOperation {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssociateGoogleVaultMetadataOperation.class); //$NON-NLS-1$

  /**
   * Counts items handled in the current stage and is reset at each stage. It stays null until the
   * worker thread starts, which getPercentageComplete checks before dividing.
   */
  private transient AtomicLong processedItems;
  /**
   * Rises once per key that finds tags, so an item matching two keys counts twice.
   */
  private transient AtomicLong matchedItems;
  /**
   * Total records parsed across all files, counting duplicates, later compared with matchedItems.
   */
  private long metadataItemsCount;
  private transient String stageName;
  /**
   * Denominator for stage progress: the size of the search result of the current stage.
   */
  private transient long stageItems;
  /**
   * Number of finished stages (0, 1 or 2), added to the current stage's fraction when computing
   * progress.
   */
  private transient int stageId;
  private transient int stageCount;
  /**
   * Concurrent because the parallel stage reads it from many threads. A key seen again in a later
   * record or file replaces the earlier tag list.
   */
  private transient Map<String, List<Tag>> keyToTags;

  /**
   * Reads the tags of each document in a Google Vault XML export into keyToTags,
   * keyed by the document's first external file name. Returns the number of documents.
   */
  private long parseXml(InputStream inputStream) {
    Root root = (Root) Serializer.instance().deserialize(inputStream);
    long count = 0;
    for (Batch batch : root.getBatches()) {
      for (Document document : batch.getDocuments()) {
        // Only the first file of a document supplies the key, and a document without files throws
        // here, which the caller turns into a warning for the whole file.
        String key = document.getFiles().get(0).getExternalFile().getFilename();
        keyToTags.put(key, document.getTags());
      }
      // Counts documents, not distinct keys, so duplicate file names still add to the total.
      count += batch.getDocuments().size();
    }
    return count;
  }

  /**
   * Reads a CSV whose first row holds the column names and whose first column holds the item key
   * into keyToTags. Returns the number of data rows.
   */
  private long parseCsv(InputStream inputStream) throws IOException {
    long count = 0;
    // The whole file is read into memory, with lines rejoined by newlines, before CSV parsing.
    String csvText = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
    List<Object[]> csvData = FileUtils.loadVariableColumnCsv(csvText);
    // The header row fixes the column count, and an empty file makes get(0) throw, which the
    // caller reports as a warning.
    String[] columns = new String[csvData.get(0).length];
    for (int i = 0; i < csvData.size(); i++) {
      Object[] csvLine = csvData.get(i);
      if (i == 0) {
        for (int j = 0; j < csvLine.length; j++) {
          columns[j] = csvLine[j].toString();
        }
      } else {
        count++;
        String key = csvLine[0].toString();
        List<Tag> tags = new ArrayList<>();
        // Column 0 holds the key, so tags start at column 1 and each takes its name from the
        // header at the same index.
        for (int j = 1; j < csvLine.length; j++) {
          Tag tag = new Tag();
          tag.setTagName(columns[j]);
          tag.setTagValue(csvLine[j].toString());
          // A header such as "DateSent" gives a DateTime tag, later parsed into a date; "Subject"
          // gives a Text tag.
          if (tag.getTagName().startsWith("Date")) {
            tag.setTagDataType("DateTime");
          } else {
            tag.setTagDataType("Text");
          }
          tags.add(tag);
        }
        keyToTags.put(key, tags);
      }
    }
    return count;
  }

  @Override
  public void startTriggered() throws Exception {
    // Parameters are resolved on the calling thread before the worker starts, so the worker sees
    // final search strings.
    scope = executionContext.evalParameters(scope, this);
    metadataScope = executionContext.evalParameters(metadataScope, this);
    executionContext.closeAllTabs();
    // State is reset here so that running the operation again starts from zero counts and an empty
    // map.
    stageCount = 2;
    stageId = 0;
    stageItems = 0;
    keyToTags = new ConcurrentHashMap<>();
    matchedItems = new AtomicLong(0);

    // The call returns at once; any failure on this thread is stored in exception and
    // executionState instead of being thrown to the caller.
    startTriggerThread = new Thread(() -> {
      try {
        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForMetadataItems");
        Set<Item> metadataItems = executionContext.nuixCase.searchUnsorted(metadataScope);
        processedItems = new AtomicLong(0);

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingMetadataItems");
        stageItems = metadataItems.size();
        metadataItemsCount = 0;
        // Only names ending in .xml or .csv, in any case, are parsed. Other items are skipped
        // without adding to processedItems, so this stage's fraction can stay below 1.
        for (Item metadataItem : metadataItems) {
          if (metadataItem.getName().toLowerCase().endsWith(".xml")) {
            addExecutionLog(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.ProcessingMetadataFile", metadataItem.getName()));
            try {
              // A file that fails to parse gives a warning and adds nothing to metadataItemsCount
              // or processedItems.
              long count = parseXml(metadataItem.getBinary().getBinaryData().getInputStream());
              if (count == 0) {
                addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.FileDoesNotContainMetadataItems", metadataItem.getName()));
              } else {
                metadataItemsCount += count;
                addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.DetectedMetadataItems", count));
              }
              processedItems.incrementAndGet();
            } catch (Exception e) {
              addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.CannotProcessMetadataFile", metadataItem.getName(), ExceptionUtils.getExceptionPrintableMessage(e)));
            }
          }
          if (metadataItem.getName().toLowerCase().endsWith(".csv")) {
            addExecutionLog(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.ProcessingMetadataFile", metadataItem.getName()));
            try {
              long count = parseCsv(metadataItem.getBinary().getBinaryData().getInputStream());
              if (count == 0) {
                addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.FileDoesNotContainMetadataItems", metadataItem.getName()));
              } else {
                metadataItemsCount += count;
                addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.DetectedMetadataItems", count));
              }
              processedItems.incrementAndGet();
            } catch (Exception e) {
              addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.CannotProcessMetadataFile", metadataItem.getName(), ExceptionUtils.getExceptionPrintableMessage(e)));
            }
          }
        }
        // With no records at all, the second stage is skipped and the operation finishes with a
        // warning.
        if (metadataItemsCount == 0) {
          addWarning(iu.getString("AssociateGoogleVaultMetadataOperation.Log.NoMetadataItems"));
          trackFinished();
          return;
        }

        processedItems = new AtomicLong(0);
        stageId++;
        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForItems");
        Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(scope);

        stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingItems");
        processedItems = new AtomicLong(0);
        stageItems = itemsInScope.size();
        // Items are split into fixed-size chunks, with 1000 passed as the default size, and each
        // chunk's iterator is handled by one task of the adaptive pool.
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner(itemsInScope, ItemsUtils.getPartitionerChunkSize(1000, this));

        Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
          // Stop is checked before each chunk and before each item, and the thrown exception ends
          // the parallel loop.
          if (stopRequested) {
            throw new WorkflowExecutionStopRequested();
          }
          while (iterator.hasNext()) {
            if (stopRequested) {
              throw new WorkflowExecutionStopRequested();
            }
            Item item = iterator.next();
            processedItems.incrementAndGet();

            Set<String> itemKeys = new HashSet<>();
            // The MBOX From line gives a key by dropping its first 5 characters and keeping the
            // text before the first '@'. If there is no '@', or it is the first character, no key
            // is added.
            if (handleGoogleMail) {
              Object mboxFrom = item.getProperties().get("MBOX From Line");
              if (mboxFrom != null) {
                String key = mboxFrom.toString();
                if (key.length() > 5) {
                  key = key.substring(5);
                  int atIndex = key.indexOf('@');
                  if (atIndex > 0) {
                    key = key.substring(0, atIndex);
                    itemKeys.add(key);
                  }
                }
              }

              // The MAPI message id is preferred, and Message-ID is used when it is missing or
              // empty.
              Object messageId = item.getProperties().get("Mapi-Smtp-Message-Id");
              if (messageId == null || messageId.toString().length() == 0) {
                messageId = item.getProperties().get("Message-ID");
              }
              if (messageId != null) {
                String key = messageId.toString();
                // Angle brackets are stripped, so "<abc>" becomes "abc", and an id made only of
                // brackets adds no key.
                key = key.replace("<", "").replace(">", "");
                if (key.length() > 0) {
                  itemKeys.add(key);
                }
              }
            }
            // The item name is used only when no mail key was found and drive handling is on.
            if ((itemKeys.size() == 0) && (handleGoogleDrive)) {
              itemKeys.add(item.getName());
            }

            // Each key is looked up on its own. When several keys match, all their tags are
            // written, and a later tag with the same name replaces the earlier value.
            for (String key : itemKeys) {
              List<Tag> itemTags = keyToTags.get(key);
              if (itemTags != null) {
                matchedItems.incrementAndGet();
                ItemCustomMetadataMap itemCustomMetadata = item.getCustomMetadata();
                for (Tag tag : itemTags) {
                  Object value = tag.getTagValue();
                  if (tag.getTagDataType().equals("DateTime")) {
                    try {
                      // If the value does not parse as a date, the original string is stored
                      // instead.
                      value = DateTime.parse(tag.getTagValue());
                    } catch (Exception ignored) {
                    }
                  }
                  itemCustomMetadata.put(tag.getTagName(), value);
                }
              }
            }
          }
        }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

        // Stop is checked again after the parallel loop, so a stop that lands after the last item
        // still ends the run as stopped.
        if (stopRequested) {
          throw new WorkflowExecutionStopRequested();
        }

        // Reports the shortfall between records and matches: 10 records with 7 matches warns of 3.
        if (matchedItems.get() < metadataItemsCount) {
          addWarning(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.CouldNotMatchRecords",
              metadataItemsCount - matchedItems.get()));
        }

        addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.AssignMetadata",
            matchedItems.get()));
        // stageId becomes 2 so progress counts both stages as done.
        stageId++;
        trackFinished();
      } catch (Throwable e) {
        LOGGER.error("Operation unchecked exception", e);
        this.exception = e;
        this.executionState = ExecutionState.ERROR;
      }
    });

    startTriggerThread.setName("Automate - Operation " + this.getOperationName());
    startTriggerThread.start();
  }

  @Override
  public void stopTriggered() {
    // Only sets the flag. The metadata-file stage never reads it, so the stop takes effect in the
    // item stage.
    stopRequested = true;
  }

  @Override
  protected double getPercentageComplete() {
    // Worked example: in stage 1 with 250 of 1000 items processed, (0.25 + 1) / 2 gives 0.625.
    // With stageItems 0 the division gives NaN.
    double stageProgress = 0.0;
    if (processedItems != null) {
      stageProgress = ((double) processedItems.get()) / stageItems;
    }
    double percentageComplete = (stageProgress + stageId) / stageCount;
    // The value is held below 1 until the state is FINISHED and kept above 0 once the run has
    // started, so neither end appears early.
    if (executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete, 0.9999);
    }
    if (executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, 0.0001);
    }
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    // Up to three parts are joined with " / ", for example "62.50% / stage name / items
    // processed".
    String result = ""; //$NON-NLS-1$
    double percentageComplete = getNormalizedPercentageComplete();
    // The percentage is left out when the normalized value is NaN.
    if (!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100); //$NON-NLS-1$
    }
    if ((stageName != null) && (stageName.length() > 0)) {
      if (result.length() > 0) {
        result = result + " / ";
      }
      result = result + stageName;
    }
    // The item count is shown only once a stage has set a nonzero size.
    if (stageItems > 0) {
      if (result.length() > 0) {
        result = result + " / ";
      }
      result = result + iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", processedItems.get());
    }
    return result;
  }
}
