/*
 * Runs OCR over case items through Tesseract-based utilities, as hooks of the shared item OCR flow
 * in its parent class. The worker count comes from the same workflow parameters and rules as the
 * folder variant. Temporary files live inside the case folder, and items are accepted by the
 * preferred extension of their type. Writing OCR text into metadata is not available here: those
 * hooks throw, and context metadata is skipped.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.ralravia.automate.workflow.core.utils.ocr.ComputeConsumption;
import com.ralravia.automate.workflow.core.utils.ocr.Consumption;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;
import com.ralravia.automate.workflow.core.utils.ocr.TesseractOcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nuix.Item;
import nuix.ItemType;

public class NativeOcrItemsOperationImplementation extends OcrItemsOperationImplementation {
    /**
     * The logger is keyed to the settings class name rather than to this class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrItemsOperation.class);
    /**
     * Holds lower-case extensions that are matched against each item type's preferred extension.
     */
    protected final transient Set<String> supportedImageExtensions = new HashSet<>(Arrays.asList("bmp",
            "pnm", "png", "jfif", "jpg", "jpeg", "tiff", "tif", "pdf", "txt"));

    @Override
    protected OcrUtils initializeOcrUtils() throws IOException {
        // Builds OCRTemp under the case location, so a case must be open:
        // executionContext.nuixCase is dereferenced here.
        return new TesseractOcrUtils(executionContext, this,
                Paths.get(executionContext.nuixCase.getLocation().toString()).resolve("OCRTemp"));
    }

    /**
     * Reads the mode first, then only that mode's own parameter. On a ParameterException the
     * unread values stay null and fall back to per-core mode, 0.9 workers per core, or one worker.
     * In per-core mode, 16 cores × 0.9 gives 14.4, which floors to 14; a floored result of 0
     * becomes 1. A predetermined count passes through unchanged, with no minimum applied.
     */
    @Override
    protected int evalEffectiveWorkers() {
        WorkersAssignmentMode workersAssignment = null;
        Double workersPerCore = null;
        Integer workersCount = null;
        try {
            String workersAssignmentString = executionContext
                    .evalStringParameter("{wfn_native_ocr_workers_assignment_mode}", this);
            if (workersAssignmentString != null) {
                workersAssignment = WorkersAssignmentMode.valueOf(workersAssignmentString);
            }

            if (WorkersAssignmentMode.PREDETERMINED.equals(workersAssignment)) {
                workersCount = executionContext.evalIntParameter("{wfn_native_ocr_predetermined_worker_count}", this);
            } else if (WorkersAssignmentMode.PER_CPU_CORE.equals(workersAssignment)) {
                workersPerCore = executionContext.evalDoubleParameter("{wfn_native_ocr_workers_per_cpu_core}", this);
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read workersAssignment from parameter", e);
        }

        if (workersAssignment == null) {
            workersAssignment = WorkersAssignmentMode.PER_CPU_CORE;
        }

        if (workersPerCore == null) {
            workersPerCore = 0.9;
        }

        if (workersCount == null) {
            workersCount = 1;
        }

        int effectiveWorkers;
        if (workersAssignment.equals(WorkersAssignmentMode.PREDETERMINED)) {
            effectiveWorkers = workersCount;
        } else {
            int cores = Runtime.getRuntime().availableProcessors();
            addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.CpuCores", cores));
            Double weightedWorkers = (cores * workersPerCore);
            weightedWorkers = Math.floor(weightedWorkers);
            effectiveWorkers = weightedWorkers.intValue();
            effectiveWorkers = Math.max(1, effectiveWorkers);
        }

        addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.OcrWorkers", effectiveWorkers));
        return effectiveWorkers;
    }

    /**
     * Writes no consumption log for this variant; the parent's version is replaced by an empty
     * body.
     */
    @Override
    protected void logConsumption() {
    }

    @Override
    public String getOperationName() {
        return iu.getString("NativeOcrItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.NATIVE_OCR_ITEMS;
    }

    /**
     * Writes the eight column titles for per-item rows, ending in CRLF and flushed at once. An
     * IOException is logged and swallowed, so the run continues.
     */
    @Override
    protected void logHeader(BufferedWriter reportWriter) {
        try {
            reportWriter.append("Time,Item GUID,Item Path,Item Pages,Duration (ms),Status,Tasks,Details");
            reportWriter.append("\r\n");
            reportWriter.flush();
        } catch (IOException e) {
            LOGGER.warn("Error creating new summary OCR file.", e);
        }
    }

    /**
     * Checks for null before lower-casing because an item type may report no preferred extension.
     * Such items are treated as unsupported rather than raising an exception.
     */
    @Override
    protected boolean getItemTypeSupported(ItemType itemType) {
        return itemType.getPreferredExtension() != null
                && supportedImageExtensions.contains(itemType.getPreferredExtension().toLowerCase());
    }

    @Override
    protected Consumption getNullConsumption() {
        // An empty result counts as zero compute.
        return new ComputeConsumption(0);
    }

    /**
     * Metadata output is not offered on this path. Asking for the field name, or for text to be
     * set as metadata, throws IllegalArgumentException to whichever caller reaches these methods.
     */
    @Override
    protected String getEffectiveMetadataFieldName() {
        throw new IllegalArgumentException("Metadata output is not supported");
    }

    @Override
    protected void setTextMetadata(Item item, String text) {
        throw new IllegalArgumentException("Metadata output is not supported");
    }

    /**
     * Context metadata is not written; the call returns without touching the item.
     */
    @Override
    protected void setContextMetadata(Item item) {
        // NOOP
    }

    /**
     * Reports OCR for both the licence activity and the utilization operation type, matching the
     * settings class.
     */
    @Override
    public Activity getActivity() {
        return Activity.OCR;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.OCR;
    }
}
