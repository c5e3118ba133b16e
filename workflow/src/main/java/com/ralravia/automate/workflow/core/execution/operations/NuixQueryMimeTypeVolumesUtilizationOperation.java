/*
 * Computes per-MIME-type utilization for operations whose subclass supplies a Nuix scope query,
 * and a cached audited-size total for the same scope. getMimeTypeVolumes narrows the scope first
 * by item kind and then by MIME type, running a count query at each step and keeping only types
 * with matches. For each kept type it adds physical-file and audited counts and sizes, an optional
 * digest size, and, for the OCR, native OCR and printed-image operations, a page total gathered in
 * parallel. getMimeTypeVolumes reads the case through the inherited executionContext, while
 * getVolume uses the context of the WorkflowExecution it is given.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.MimeType;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nuix.CaseStatistics;
import nuix.Item;
import nuix.ItemKind;
import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.MutablePrintedImage;
import nuix.Utilities;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public abstract class NuixQueryMimeTypeVolumesUtilizationOperation extends MimeTypeVolumesUtilizationOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixQueryMimeTypeVolumesUtilizationOperation.class);
    /**
     * Cached audited size of the scope in bytes. It stays null until getVolume first finishes
     * without an exception, and after that it never changes for this object, including the value 0
     * stored when there is no scope query.
     */
    private Long volumeBytes;

    /**
     * Get the scope query per operation.
     *
     * @return the query
     */
    public abstract String getUtilizationScopeQuery();

    /**
     * Get the volume by MimeType.
     *
     * @return a list of MimeTypeVolume entries; it is empty if utilization is disabled, there is no scope query or no items match, and it only holds the entries computed before an exception if one occurs
     */
    @Override
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        List<MimeTypeVolume> volumes = new ArrayList<>();
        // Only whether each system property is set matters, not its value. Setting
        // automate.utilization.disableMimeTypes.all skips the whole computation and returns an
        // empty list, while setting the digest property adds a digest size to every entry.
        String disableAllMimeTypesAllProperty = System.getProperty("automate.utilization.disableMimeTypes.all");
        boolean disableAllMimeTypesAll = (disableAllMimeTypesAllProperty != null);

        String enabledMimeTypesDigestProperty = System.getProperty("automate.utilization.enableMimeTypes.digest");
        boolean enableAllMimeTypesDigest = (enabledMimeTypesDigestProperty != null);

        if (disableAllMimeTypesAll) {
            LOGGER.info("Mimetype utilization disabled");
        } else {
            if (enableAllMimeTypesDigest) {
                LOGGER.info("Mimetype utilization digest enabled");
            }
            String utilizationScopeQuery = getUtilizationScopeQuery();
            // Operations without a scope query report no volumes.
            if (utilizationScopeQuery != null) {
                try {
                    LOGGER.info("Setting utilization from query " + utilizationScopeQuery);
                    CaseStatistics caseStatistics = executionContext.nuixCase.getStatistics();
                    ItemTypeUtility itemTypeUtility = executionContext.nuixUtilities.getItemTypeUtility();
                    // Kinds are filtered first so that the per-type queries below run only inside
                    // kinds that have at least one item in scope; if the scope holds no items of a
                    // kind, none of that kind's types are counted at all.
                    for (ItemKind itemKind : itemTypeUtility.getAllKinds()) {
                        // Each query is the scope joined with one extra clause by
                        // NuixUtils.addAndQuery, so every count is relative to the scope rather
                        // than to the whole case.
                        String kindCountQuery = NuixUtils.addAndQuery(utilizationScopeQuery, "kind:"+itemKind.getName());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Get count: " + kindCountQuery);
                        }
                        long kindCount = executionContext.nuixCase.count(kindCountQuery);
                        // Do not waste time processing categories that are not present in the case or in the scope query.
                        if (kindCount > 0) {
                            for (ItemType itemType : itemKind.getTypes()) {
                                String countQuery = NuixUtils.addAndQuery(utilizationScopeQuery, "mime-type:" + itemType.getName());
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Get count: " + countQuery);
                                }
                                long count = executionContext.nuixCase.count(countQuery);
                                if (count > 0) { // skip mime types without items in scope
                                    MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
                                    mimeTypeVolume.setItemsCount(count);
                                    mimeTypeVolume.setMimeTypeId(itemType.getName());
                                    // The physical and audited queries extend countQuery, so their
                                    // counts are subsets of the type's count; a type with 40 items
                                    // in scope, 10 of them flagged physical_file, gets itemsCount
                                    // 40 and physicalCount 10.
                                    String physicalQuery = NuixUtils.addAndQuery(countQuery, "flag:physical_file");
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Get count: " + physicalQuery);
                                    }
                                    long physicalCount = executionContext.nuixCase.count(physicalQuery);
                                    long physicalSize = 0;
                                    // The size lookup is skipped when nothing matches, which
                                    // leaves the size at 0 and saves a statistics call.
                                    if (physicalCount > 0) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Get file size: " + physicalQuery);
                                        }
                                        physicalSize = caseStatistics.getFileSize(physicalQuery);
                                    }
                                    mimeTypeVolume.setPhysicalCount(physicalCount);
                                    mimeTypeVolume.setPhysicalSize(physicalSize);
                                    String auditedQuery = NuixUtils.addAndQuery(countQuery, "flag:audited");
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Get count: " + auditedQuery);
                                    }
                                    long auditedCount = executionContext.nuixCase.count(auditedQuery);
                                    long auditedSize = 0;
                                    // Same rule as for the physical size: the audit size is
                                    // requested only when at least one audited item matches.
                                    if (auditedCount > 0) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Get audited size: " + auditedQuery);
                                        }
                                        auditedSize = caseStatistics.getAuditSize(auditedQuery);
                                    }
                                    mimeTypeVolume.setAuditedCount(auditedCount);
                                    mimeTypeVolume.setAuditedSize(auditedSize);
                                    // The digest size covers the whole type query, not just its
                                    // physical or audited part, and the third argument is passed
                                    // as null.
                                    if (enableAllMimeTypesDigest) {
                                        mimeTypeVolume.setDigestSize(NuixUtils.getDigestSize(executionContext.nuixCase, countQuery, null));
                                    }

                                    // just for ocr, native ocr and printed images operations, as we want to consume the items and get their pages
                                    if (this instanceof OcrOperation || this instanceof NativeOcrItemsOperation || this instanceof GeneratePrintedImagesOperation) {
                                        // All matching items are loaded and split into fixed-size
                                        // chunks, whose size ItemsUtils derives from 1000 and this
                                        // operation. The chunks run on an adaptive thread pool, so
                                        // the pages for one type are added from several threads
                                        // into the same MimeTypeVolume.
                                        Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(countQuery);
                                        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsInScope, ItemsUtils.getPartitionerChunkSize(1000, this));
                                        Parallel.forEachPartitioned(partitioner, (Iterator<Item> partition) -> {
                                            while (partition.hasNext()) {
                                                Item item = partition.next();
                                                Integer itemPages = null;
                                                try {
                                                    // A non-numeric or unreadable Page Count is logged.
                                                    // Without a number the printed image's page count is
                                                    // used, and without that the item counts as one page.
                                                    Object pageCount = item.getProperties().get("Page Count");
                                                    if (pageCount != null) {
                                                        itemPages = Integer.parseInt(pageCount.toString());
                                                    }
                                                } catch (Exception e) {
                                                    LOGGER.error("Cannot get pages", e);
                                                }
                                                // The printed image is consulted only when the Page
                                                // Count property gave no number; a failure here is
                                                // logged and the loop moves on to the default.
                                                try {
                                                    if (itemPages == null) { // we get the pages from the printed images
                                                        MutablePrintedImage printedImage = item.getPrintedImage();
                                                        if (printedImage != null) {
                                                            itemPages = printedImage.getPageCount();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    LOGGER.error("Cannot get pages", e);
                                                }
                                                // Example: a Page Count of "12" adds 12; an
                                                // unparseable value with a 3-page printed image adds
                                                // 3; no property and no printed image adds 1.
                                                if (itemPages == null) {
                                                    itemPages = 1; // by default we count 1 page, even if the item does not have it
                                                }
                                                mimeTypeVolume.addPagesCount(Long.valueOf(itemPages));
                                            }
                                        }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                                    }
                                    // Only types with at least one item in scope reach this point,
                                    // so the list holds no zero-count entries.
                                    volumes.add(mimeTypeVolume);
                                }
                            }
                        }
                    }
                    LOGGER.info("Finished computing utilization");
                } catch (Exception e) {
                    // A failure in any query or statistics call stops all remaining kinds and
                    // types; it is logged here instead of being thrown to the caller.
                    LOGGER.error("Cannot get utilization", e);
                }
            }
        }
        return volumes;
    }


    /**
     * Builds one MimeType entry for each item type known to the Nuix item type utility, using its
     * name as the id along with its localised type name, localised kind name and preferred
     * extension. With no execution context or no utilities it returns an empty list.
     */
    private List<MimeType> getMimeTypes() {
        List<MimeType> mimeTypes = new ArrayList<>();
        if (executionContext != null) {
            Utilities nuixUtilities = executionContext.nuixUtilities;
            if (nuixUtilities != null) {
                ItemTypeUtility itemTypeUtility = nuixUtilities.getItemTypeUtility();
                for (ItemType itemType : itemTypeUtility.getAllTypes()) {
                    MimeType mimeTypeModel = new MimeType();
                    mimeTypeModel.setMimeTypeId(itemType.getName());
                    mimeTypeModel.setFileType(itemType.getLocalisedName());
                    mimeTypeModel.setFileKind(itemType.getKind().getLocalisedName());
                    mimeTypeModel.setFilePreferredExtension(itemType.getPreferredExtension());
                    mimeTypes.add(mimeTypeModel);
                }
            }
        }

        return mimeTypes;
    }


    /**
     * Returns the audited size of the scope query in bytes and computes it only once. With a null
     * scope it caches 0 and returns 0 on every later call. On an exception it returns 0 without
     * caching anything, so the next call tries the lookup again.
     */
    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        if (volumeBytes == null) {
            try {
                String utilizationScope = getUtilizationScopeQuery();
                if (utilizationScope != null) {
                    volumeBytes = workflowExecution.getExecutionContext().nuixCase.getStatistics().getAuditSize(utilizationScope);
                }
            } catch (Exception e) {
                LOGGER.warn("Cannot get operation utilization volume", e);
                return 0l;
            }
        }
        if (volumeBytes == null) {
            volumeBytes = 0l;
        }
        return volumeBytes;
    }
}
