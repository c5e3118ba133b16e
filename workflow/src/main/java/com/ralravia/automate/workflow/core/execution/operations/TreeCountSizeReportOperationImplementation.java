/*
 * Builds a spreadsheet or PDF report of the container items in a Nuix case scope, giving for each
 * one the count and audited size of the items beneath it. startTriggered evaluates its parameters,
 * then runs a background thread with three steps: a parallel pass over the scope fills itemsStats
 * keyed by item GUID, those entries are re-keyed by path into the sorted map, and writeReport
 * fills a copy of an Aspose Cells template sheet, groups its rows by path prefix through groupRows
 * and saves it. The stage fields and the stop flag are shared between that thread and the progress
 * getters; stopTriggered only sets the flag, which every loop checks.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.report.TemplateWorksheetName;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

public class TreeCountSizeReportOperationImplementation extends TreeCountSizeReportOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TreeCountSizeReportOperation.class);

  private final transient String NA_VALUE = "[n/a]";
  private final transient String categorySeparator = String.valueOf((char) 31);

  /**
   * Progress bookkeeping read by getPercentageComplete: stageId is the index of the stage,
   * stageProgressWeight is how many of stageCount units the current stage is worth, and stageName
   * is shown in the printable progress.
   */
  private transient int stageCount;
  private transient int stageId;
  private transient int stageProgressWeight;

  /**
   * Atomic because the first stage increments it from parallel-stream worker threads; the report
   * stage reuses it as the count of entries written so far.
   */
  private transient AtomicLong stageProcessedItems;
  private transient long stageTotalItems;
  private transient long countItemsToProcess;
  private transient String stageName;
  /**
   * Stats per container, keyed by GUID so that concurrent workers reaching the same ancestor share
   * one entry.
   */
  private transient ConcurrentHashMap<String, TreeCountSizeReportItemStats> itemsStats;
  /**
   * Same stats re-keyed by path plus a trailing backslash; the TreeMap ordering sets the row order
   * of the report.
   */
  private transient SortedMap<String, TreeCountSizeReportItemStats> sortedStatsItems;

  /**
   * An item counts as a container only if its kind is "container" and its MIME type is not one of
   * the listed types or in the Office Open XML family; those are treated like ordinary items, so
   * their descendants stop the ancestor walk.
   */
  private Boolean isContainer(Item item) {

    if (!item.getKind().getName().equals("container")) {
      return false;
    }

    String itemMimeType = item.getType().getName();
    if (itemMimeType.equals("application/x-thumbs-db")
        || itemMimeType.equals("application/vnd.ms-outlook-msg")
        || itemMimeType.equals("application/pdf-portfolio")
        || itemMimeType.equals("application/vnd.ms-shell-scrap")
        || itemMimeType.equals("text/calendar")
        || itemMimeType.equals("application/x-self-extracting-archive")
        || itemMimeType.startsWith("application/vnd.openxmlformats-officedocument.")) {
      return false;
    }
    return true;
  }

  @Override
  public void startTriggered() throws Exception {

    // Evaluated on the calling thread before the worker starts, so the worker only sees the
    // resolved values.
    scope = executionContext.evalParameters(scope, this);
    reportLocation = executionContext.evalParameters(reportLocation, this);
    customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath, this);

    // Any Throwable in the worker is logged, stored in exception and turns the state to ERROR
    // instead of escaping the thread.
    startTriggerThread = new Thread(() -> {

      try {
        executionContext.closeAllTabs();

        itemsStats = new ConcurrentHashMap<>();

        // The statistics pass is worth 9 of 10 progress units and report building is worth 1, so
        // stageId moves 0, 9, then 10.
        stageCount = 10;
        stageId = 0;
        stageProgressWeight = 9;
        stageName = iu.getString("TreeCountSizeReportOperation.Stage.ComputingStats");
        stageProcessedItems = new AtomicLong(0);

        addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ScopeQuery", scope));

        // Get all items in scope
        Set<Item> allItems = executionContext.nuixCase.searchUnsorted(scope);
        stageTotalItems = allItems.size();
        countItemsToProcess = allItems.size();

        addExecutionLog(iu.getNumeralString("TreeCountSizeReportOperation.Log.ScopeCount", countItemsToProcess));
        if (omitPathPrefixes > 0) {
          addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.OmitPathPrefixes", omitPathPrefixes));
        }
        addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.MaxPathDepth", maxPathDepth));

        // Generate stats for item in scope and all their containers
        allItems.parallelStream().forEach((item) -> {
          if (stopRequested) {
            trackStopped();
            return;
          }

          // Process each item
          boolean immediateParentIsInScope = true;
          Item immediateParent = null;
          try {

            // Check if item is container
            boolean itemIsContainer = isContainer(item);
            List<Item> pathItems = item.getPath();
            boolean itemPathIsOnlyContainers = itemIsContainer;
            // Add stats for each path item
            for (int pathItemId = omitPathPrefixes; pathItemId < pathItems.size() - 1; pathItemId++) {
              Item pathItem = pathItems.get(pathItemId);

              // Depth limit. With omitPathPrefixes 1 and maxPathDepth 2, only indices 1 and 2 are
              // counted. Clearing immediateParentIsInScope here also stops the fallback below from
              // crediting the direct parent.
              if (pathItemId == maxPathDepth + omitPathPrefixes) {
                immediateParentIsInScope = false;
                break;
              }

              if (isContainer(pathItem)) {
                TreeCountSizeReportItemStats pathItemStats;
                TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();

                // Get or create stats for path item
                synchronized (itemsStats) {
                  pathItemStats = itemsStats.putIfAbsent(pathItem.getGuid(), newPathItemStats);
                  if (pathItemStats == null) {
                    pathItemStats = newPathItemStats;
                    pathItemStats.initialize(pathItem, omitPathPrefixes);
                  }
                }

                // A container adds only to the containers count of its ancestors; any other item
                // adds its audited size and one to the items count.
                if (itemIsContainer) {
                  pathItemStats.containersCount.incrementAndGet();
                } else {
                  pathItemStats.totalSize.addAndGet(item.getAuditedSize());
                  pathItemStats.itemsCount.incrementAndGet();
                }

                // continue path items search for more folder
                continue;
              } else if (pathItemId > 0) {
                // The container just before the first non-container ancestor receives this item as
                // an immediate descendant; at index 0 there is none, and the fallback below
                // applies.
                immediateParent = pathItems.get(pathItemId - 1);
              }

              itemPathIsOnlyContainers = false;
              break;
            }

            // If all path items are containers, add stats
            if (itemPathIsOnlyContainers && pathItems.size() > omitPathPrefixes
                && pathItems.size() - 1 < maxPathDepth + omitPathPrefixes) {
              // Gives a container its own entry even when nothing beneath it is in scope, provided
              // every ancestor examined is a container and it lies within the depth limit. With
              // omitPathPrefixes 0 and maxPathDepth 3, a path of 3 elements passes (2 < 3), but a
              // path of 4 does not.
              TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();

              // Get or create stats for item
              synchronized (itemsStats) {
                TreeCountSizeReportItemStats pathItemStats =
                    itemsStats.putIfAbsent(item.getGuid(), newPathItemStats);
                if (pathItemStats == null) {
                  pathItemStats = newPathItemStats;
                  pathItemStats.initialize(item, omitPathPrefixes);
                }
              }
            }

            // Get immediate descendants amount
            if (!itemIsContainer) {
              // If the walk left no parent, which happens after a clean walk through containers or
              // a break at index 0, the direct parent (second-to-last path element) is used, as
              // long as the path has at least two elements.
              if (immediateParentIsInScope && immediateParent == null
                  && pathItems.size() - 2 >= 0) {
                immediateParent = pathItems.get(pathItems.size() - 2);
              }

              if (immediateParent != null) {
                TreeCountSizeReportItemStats pathItemStats;
                TreeCountSizeReportItemStats newPathItemStats = new TreeCountSizeReportItemStats();

                // Get or create stats for immediate parent
                synchronized (itemsStats) {
                  pathItemStats =
                      itemsStats.putIfAbsent(immediateParent.getGuid(), newPathItemStats);
                  if (pathItemStats == null) {
                    pathItemStats = newPathItemStats;
                    pathItemStats.initialize(immediateParent, omitPathPrefixes);
                  }
                }

                // Feeds the extra "\*.*" row that writeReport adds under this parent for the items
                // lying directly in it.
                pathItemStats.imediateDescendantsSize.addAndGet(item.getAuditedSize());
                pathItemStats.imediateDescendantsCount.incrementAndGet();
              }
            }

            // Counts only items that finished without an exception, so failed items do not advance
            // the progress of this stage.
            stageProcessedItems.incrementAndGet();

          } catch (Exception e1) {
            LOGGER.error("Cannot process item " + item.getGuid(), e1);
            addWarning(iu.getFormattedString(
                "TreeCountSizeReportOperation.Warning.ErrorProcessingItem", item.getGuid()));
          }
        });

        // Stop requested
        if (stopRequested) {
          trackStopped();
          return;
        }

        // Enters the report stage: stageId becomes 9, and progress is now measured against the
        // number of distinct stats entries.
        stageId += stageProgressWeight;
        stageProgressWeight = 1;
        stageName = iu.getString("TreeCountSizeReportOperation.Stage.BuildingReport");
        stageProcessedItems.set(0);
        stageTotalItems = itemsStats.size();

        addExecutionLog(
            iu.getNumeralString("TreeCountSizeReportOperation.Log.EffectiveCount", stageTotalItems));
        LOGGER.info("Sorting " + itemsStats.size() + " folders");

        // Sort items
        sortedStatsItems = new TreeMap<>();
        // The key is the path when identical paths are merged, and the unique path otherwise; the
        // merged key lets containers with the same path share one row.
        for (String itemGuid : itemsStats.keySet()) {
          if (stopRequested) {
            trackStopped();
            return;
          }

          TreeCountSizeReportItemStats unsortedItemStats = itemsStats.get(itemGuid);
          String key;
          if (mergeIdenticalPaths) {
            key = unsortedItemStats.path;
          } else {
            key = unsortedItemStats.uniquePath;
          }

          // If a previus item with same path exists, merge
          TreeCountSizeReportItemStats previousSortedItemStats =
              sortedStatsItems.get(key + "\\");
          // The entry already stored under the key is merged into the current one, which then
          // replaces it, so each key ends with one combined entry.
          if (previousSortedItemStats != null) {
            unsortedItemStats.merge(previousSortedItemStats);
          }
          // The trailing backslash makes a path a prefix of its descendants' keys. Without it, "A
          // B" would sort between "A" and "A\B", because a space sorts before a backslash. With
          // it, the order is "A B\", "A\", "A\B\", so children follow their parent.
          sortedStatsItems.put(key + "\\", unsortedItemStats);
        }

        // Create report
        if (customReportTemplatePath.length() > 0)
          addExecutionLog(iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportTemplate",
              customReportTemplatePath));

        // writeReport can return early, on a stop or a missing template sheet, without saving; the
        // report location is still logged afterwards.
        writeReport();
        addExecutionLog(
            iu.getFormattedString("TreeCountSizeReportOperation.Log.ReportLocation", reportLocation));
        // Stop requested
        if (stopRequested) {
          trackStopped();
          return;
        }

        // stageId reaches stageCount, so the progress formula gives 1 before trackFinished.
        stageId += 1;

        trackFinished();
      } catch (Throwable e) {
        LOGGER.error("Operation unchecked exception", e);
        exception = e;
        executionState = ExecutionState.ERROR;
        return;
      }
    });

    startTriggerThread.setName("Automate - Operation " + this.getOperationName());
    startTriggerThread.start();
  }

  private void writeReport() throws Exception {
    // Create report workbook
    AsposeUtils.applyAsposeCellsLicense();
    LoadOptions loadOptions = new LoadOptions(6);
    File templateFile = null;

    // Check report template path
    if (customReportTemplatePath.length() > 0) {
      // A missing custom template only produces a warning; the default template is then used.
      templateFile = new File(customReportTemplatePath);
      if (!templateFile.exists()) {
        LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
        addWarning(iu.getFormattedString(
            "TreeCountSizeReportOperation.Warning.CouldNotFindReportTemplateFile",
            templateFile.getAbsolutePath()));
      }
    }

    // Extract default template
    if (templateFile == null || (!templateFile.exists())) {
      // In this branch the bundled template is copied again over the default template location,
      // creating its folder first if needed.
      templateFile = executionContext.getReportTemplate();
      LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath()
          + ". Creating default file");
      File templateFolder = templateFile.getParentFile();
      if (!templateFolder.exists()) {
        LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
        templateFolder.mkdirs();
      }

      // Extract default report template
      try (InputStream templateStream = this.getClass().getResourceAsStream("/reports/template.xlsx");
          OutputStream outputStream = java.nio.file.Files.newOutputStream(templateFile.toPath())) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = templateStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }

        templateStream.close();
        outputStream.flush();
      }
    }

    Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

    // Replace placeholders in each worksheet
    for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
      Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

      LOGGER.info("Pre-processing worksheet " + worksheet.getName());
      Cell matchingCell;
      // Every execution parameter name is searched for in every sheet; passing the previous match
      // back to find makes the search continue after it, so each occurrence is replaced.
      for (String placeholder : executionContext.getParameterNames()) {
        try {
          // search value
          FindOptions findOptions = new FindOptions();
          findOptions.setLookAtType(3);
          findOptions.setLookInType(1);

          matchingCell = null;
          // Search for each appearance of placeholder
          while (null != (matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions))) {
            // set value if placeholder found

            // Replace placeholders on reports
            String unpackedPlaceholder = executionContext.evalParameters(placeholder, this);

            // Date placeholders get Calendar or Date values, so the cells hold real dates rather
            // than text.
            if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
              matchingCell.setValue(Calendar.getInstance());
            } else if (placeholder.equals("{time_spreadsheet}")) {
              matchingCell.setValue(new Date());
            } else {
              matchingCell.setValue(unpackedPlaceholder);
            }

            LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
          }
        } catch (Exception e) {
          LOGGER.info("Cannot unpack placeholder " + placeholder, e);
        }
      }
    }

    // Copy worksheet to report
    int templateWorksheetIndex;
    String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_TREE_SIZE.toString();

    try {
      // The report sheet is a copy of the template sheet; if the template lacks that sheet, a
      // warning is added and no report file is written.
      templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
    } catch (CellsException e) {
      addWarning(iu.getFormattedString("TreeCountSizeReportOperation.Warning.TemplateFileNotHaveWorksheetName", treeSizeWorksheetName));
      return;
    }

    Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
    worksheet.setName(iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));

    // Find initial cell
    int sr = 0, sc = 0;
    FindOptions findOptions = new FindOptions();
    findOptions.setLookAtType(0);
    findOptions.setLookInType(1);
    Cell matchingCell = null;
    // The cell holding "__START__" anchors the table: its row and column become sr and sc, and
    // sr+1 to sr+3 are the template rows for the first, middle and last lines. Without the marker,
    // the anchor stays at 0,0.
    matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
    if (matchingCell != null) {
      sr = matchingCell.getRow();
      sc = matchingCell.getColumn();
      matchingCell.setValue(iu.getString("TreeCountSizeReportOperation.Report.GUID"));
    }

    // Replace view name place holder
    matchingCell = null;
    matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);

    if (matchingCell != null) {
      matchingCell.setValue(iu.getString("TreeCountSizeReportOperation.Report.TreeCountSize"));
    }

    // Set header
    worksheet.getCells().get(sr, sc + 2).setValue(iu.getFormattedString("TreeCountSizeReportOperation.Report.Size", sizeUnit));

    // Copy items to worksheet
    int rowId = 3;
    // Holds one path per written row, in row order, so list index i ends up at row sr+i+1 once the
    // template rows are deleted.
    List<String> itemPaths = new ArrayList<String>();

    LOGGER.info("Inserting folders in worksheet");
    for (String itemPath : sortedStatsItems.keySet()) {
      if (stopRequested) {
        trackStopped();
        return;
      }
      TreeCountSizeReportItemStats itemStats = sortedStatsItems.get(itemPath);

      itemPaths.add(itemStats.path);

      // Write template row
      rowId += 1;
      // rowId starts at 3 and is raised before each insert, so data rows begin at sr+4, below the
      // three template rows.
      worksheet.getCells().insertRow(sr + rowId);

      // stageProcessedItems counts the entries already written, so it equals size-1 on the final
      // entry; that entry only takes the last-row style when no "\*.*" row follows it.
      Boolean isLastRow =
          stageProcessedItems.get() == sortedStatsItems.keySet().size() - 1
              && itemStats.imediateDescendantsCount.get() == 0;
      Boolean isFirstRow = stageProcessedItems.get() == 0;

      // Assign item stats to worksheet cells
      if (isFirstRow) {
        // The formatting of the first, middle or last template row is copied onto the new row
        // before its values are filled in.
        worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
      } else if (!isLastRow) {
        worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
      } else {
        worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
      }

      // Column layout from the anchor: GUID, path, size in the chosen unit, items count,
      // containers count, created time, last-modified time. Missing times are written as empty
      // strings.
      worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
      worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path);
      worksheet.getCells().get(sr + rowId, sc + 2)
          .setValue(itemStats.totalSize.get() / sizeUnit.getValue());
      worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.itemsCount);
      worksheet.getCells().get(sr + rowId, sc + 4).setValue(itemStats.containersCount);
      if (itemStats.createdTime != null) {
        worksheet.getCells().get(sr + rowId, sc + 5).setValue(itemStats.createdTime.toDate());
      } else {
        worksheet.getCells().get(sr + rowId, sc + 5).setValue("");
      }
      if (itemStats.lastModifiedTime != null) {
        worksheet.getCells().get(sr + rowId, sc + 6)
            .setValue(itemStats.lastModifiedTime.toDate());
      } else {
        worksheet.getCells().get(sr + rowId, sc + 6).setValue("");
      }

      // If item had immediate descendants, add a summary row for them
      if (itemStats.imediateDescendantsCount.get() > 0) {

        // The "\*.*" path starts with the folder path plus a backslash, so groupRows nests this
        // row under its folder.
        itemPaths.add(itemStats.path + "\\*.*");
        // Write subitem row
        rowId += 1;
        worksheet.getCells().insertRow(sr + rowId);

        isLastRow = stageProcessedItems.get() == sortedStatsItems.keySet().size() - 1;
        // Assign item stats to worksheet cells
        if (!isLastRow) {
          worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId); // Use template row
        } else {
          worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId); // Use last template row
        }
        worksheet.getCells().get(sr + rowId, sc + 0).setValue(itemStats.guid);
        worksheet.getCells().get(sr + rowId, sc + 1).setValue(itemStats.path + "\\*.*");
        worksheet.getCells().get(sr + rowId, sc + 2)
            .setValue(itemStats.imediateDescendantsSize.get() / sizeUnit.getValue());
        worksheet.getCells().get(sr + rowId, sc + 3).setValue(itemStats.imediateDescendantsCount);
        worksheet.getCells().get(sr + rowId, sc + 4).setValue(0);
        worksheet.getCells().get(sr + rowId, sc + 5).setValue("");
        worksheet.getCells().get(sr + rowId, sc + 6).setValue("");
      }

      stageProcessedItems.incrementAndGet();

    }

    // Delete initial rows used as template
    worksheet.getCells().deleteRow(sr + 1);
    // Each delete at sr+1 shifts the rows below it up, so the three calls remove the template rows
    // and move the data up to start at sr+1.
    worksheet.getCells().deleteRow(sr + 1);
    worksheet.getCells().deleteRow(sr + 1);

    workbook.getBuiltInDocumentProperties().setAuthor("Automate Workflow");

    // The evaluated absolute path is kept in reportLocation, so later logging and parameters show
    // where the file went.
    reportLocation = executionContext.evalParameters(reportLocation, this);
    File reportFile = new File(reportLocation);
    // Store the absolute report path
    reportLocation = reportFile.getAbsolutePath();
    File reportFolder = reportFile.getParentFile();
    if (!reportFolder.exists()) {
      reportFolder.mkdirs();
    }

    boolean reportIsPdf = false;

    // The format follows the file extension. Row grouping is only applied to spreadsheets, not to
    // PDF output.
    reportIsPdf = reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf");
    // Group rows by common path
    if (!reportIsPdf) {
      LOGGER.info("Grouping rows");
      groupRows(0, itemPaths.size() - 1, worksheet, itemPaths, 1, sr);
    }

    // Delete worksheets not needed anymore
    for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
      // Every template sheet name is removed whether or not it is present; a failed removal is
      // only logged.
      try {
        workbook.getWorksheets().removeAt(templateWorksheetName.toString());
      } catch (Exception e) {
        LOGGER.error("Cannot remove sheet " + templateWorksheetName);
      }
    }

    LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

    if (reportIsPdf) {
      PdfSaveOptions saveOptions = new PdfSaveOptions();
      // Each sheet's columns are fitted on one page in the PDF.
      saveOptions.setAllColumnsInOnePagePerSheet(true);
      workbook.save(reportFile.getAbsolutePath(), saveOptions);
    } else {
      String reportPasswordParameter = "{report_password}";
      String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
      // Evaluation returning the placeholder text unchanged leaves the workbook unencrypted; any
      // other result, including an empty string (which also raises a warning), is set as the
      // password.
      if (!reportPassword.equals(reportPasswordParameter)) {
        addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
        if (reportPassword.length() == 0) {
          addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
        }
        workbook.setEncryptionOptions(3, 128);
        workbook.getSettings().setPassword(reportPassword);
      }

      workbook.save(reportFile.getAbsolutePath());
    }
    // Publishes the saved file's absolute path as {last_report_file} for later operations.
    executionContext.getExecutionBuiltInParameters()
        .put(trackParameter(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath())));

  }

  /**
   * Nests rows in outline groups by path prefix, recursing into each group. Example with paths [A,
   * A\B, A\B\C, D]: "A\" opens a group at 1; A\B and A\B\C match; D ends it, so list entries 1 and
   * 2 (rows sr+2 to sr+3) are grouped, and the call recurses on 1..2, where A\B groups A\B\C. D
   * then starts an empty group.
   */
  private void groupRows(int startElementId, int endElementId, Worksheet worksheet,
      List<String> itemPaths, int level, int sr) {

    if (stopRequested) {
      trackStopped();
      return;
    }
    // A range of one element or fewer has nothing to nest.
    if (endElementId <= startElementId)
      return;

    String commonPath = null;
    int groupStartId = 0, groupEndId = 0;
    Boolean lastElementWasPartOfGroup = false;

    // Find subgroups in items
    for (int i = startElementId; i <= endElementId; i++) {
      if (commonPath == null) {
        commonPath = itemPaths.get(i) + "\\";
        groupStartId = i + 1;
      } else if (itemPaths.get(i) != null && itemPaths.get(i).startsWith(commonPath)) {
        // The range is assumed to be in sorted order, so a group is a run of consecutive paths
        // that extend the opening path.
        lastElementWasPartOfGroup = true;
      } else {
        // Current path is not part of group, set last group end
        groupEndId = i - 1;

        // Group rows if group is not empty
        if (groupEndId >= groupStartId) {
          // List index i sits at row sr+i+1, because the three template rows are gone by the time
          // this runs.
          worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);
        }
        // Recursivelly group elements grouped
        groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);

        commonPath = itemPaths.get(i) + "\\";
        groupStartId = i + 1;

        lastElementWasPartOfGroup = false;
      }
    }

    // For last element
    groupEndId = endElementId;
    // The final run is only grouped if at least one element joined it; the recursion still runs
    // and returns at once on an empty range.
    if (groupEndId >= groupStartId && lastElementWasPartOfGroup) {
      worksheet.getCells().groupRows(sr + groupStartId + 1, sr + groupEndId + 1, true);
    }
    // Recursivelly group elements grouped
    groupRows(groupStartId, groupEndId, worksheet, itemPaths, level + 1, sr);
  }

  /**
   * Requests the operation to stop
   */
  @Override
  public void stopTriggered() {
    // Only sets the flag; the worker thread notices it at its next check and calls trackStopped.
    stopRequested = true;
  }

  @Override
  protected double getPercentageComplete() {
    double stagePercentageComplete = 0;
    if (stageTotalItems > 0) {
      stagePercentageComplete = stageProcessedItems.doubleValue() / stageTotalItems;
    }

    double percentageComplete = 0;
    if (stageCount > 0) {
      // Example: halfway through the first stage, (0 + 0.5) × 9 / 10 = 0.45; halfway through
      // report building, (9 + 0.5) × 1 / 10 = 0.95.
      percentageComplete = ((stageId + stagePercentageComplete) * stageProgressWeight) / stageCount;
    }

    // An unfinished run never shows 100%, and a started run never shows 0%.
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
    String result = "";

    double percentageComplete = -1;
    // If the normalized value is NaN, the percentage is left out and only the stage name is shown.
    percentageComplete = getNormalizedPercentageComplete();

    if (!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100);
    }

    if (stageName != null && stageName.length() > 0) {
      if (result.length() > 0) {
        result = result + " / ";
      }
      result = result + stageName;
    }

    // With stageId taking the values 0, 9 and 10 and stageCount at 10, the processed count is
    // added only once stageId reaches 10.
    if (stageId != 0 && stageId != stageCount - 1
        && stageProcessedItems != null && stageProcessedItems.get() > 0) {
      result = result + " / " + iu.getNumeralString(
          "TreeCountSizeReportOperation.Progress.ItemsProcessed",
          stageProcessedItems.get());
    }

    return result;
  }

}
