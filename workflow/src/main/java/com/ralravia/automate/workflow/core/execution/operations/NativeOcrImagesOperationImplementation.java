/*
 * Runs the folder OCR step by plugging Tesseract-based OCR utilities into the shared image OCR
 * flow of its parent class. It works out how many OCR workers to run from workflow parameters and
 * the machine's core count. It also writes the CSV report header and filters input files by
 * extension. These methods are overrides of parent hooks. The only state they share is the fixed
 * extension set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.ocr.ComputeConsumption;
import com.ralravia.automate.workflow.core.utils.ocr.Consumption;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;
import com.ralravia.automate.workflow.core.utils.ocr.TesseractOcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NativeOcrImagesOperationImplementation extends OcrImagesOperationImplementation {

	/**
	 * Holds lower-case extensions only; getExtensionSupported lower-cases its input before the
	 * lookup.
	 */
	protected final transient Set<String> supportedImageExtensions = new HashSet<>(Arrays.asList("bmp", "pnm", "png",
			"jfif", "jpg", "jpeg", "tiff", "tif", "pdf", "txt"));

	@Override
	protected OcrUtils initializeOcrUtils() throws IOException {
		// OCR temporary files go in an OCRTemp folder under destinationPath, so destinationPath
		// must already be set when this is called.
		return new TesseractOcrUtils(executionContext, this, destinationPath.resolve("OCRTemp"));
	}

	/**
	 * Reads the assignment mode first, then only the parameter that mode needs. A
	 * ParameterException at any point leaves the unread values null, and the defaults below fill
	 * them in. In per-core mode the result is floor(cores × ratio), never below one. For example,
	 * 8 cores at 0.9 gives 7.2, so 7 workers; 1 core gives 0.9, which floors to 0 and is raised to
	 * 1.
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
		// A predetermined count is used as read, without the minimum of one that the per-core
		// branch applies.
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

	@Override
	protected void logConsumption() {
	}

	@Override
	public String getOperationName() {
		return iu.getString("NativeOcrImagesOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.NATIVE_OCR_IMAGES;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();
		return features;
	}

	/**
	 * Writes the 13 column titles that the per-file rows follow, ending in CRLF, and flushes so
	 * the header reaches the file at once. A write error is logged and not thrown, so the run
	 * carries on.
	 */
	@Override
	protected void logHeader(BufferedWriter reportWriter) {
		try {
			reportWriter.append("Time,File Path,File Size (b),File Pages,Page Index,Document Name,Document Pages,"
					+ "Text Path,Text Size (b),PDF Path,Duration (ms),Status,Details");
			reportWriter.append("\r\n");
			reportWriter.flush();
		} catch (IOException e) {
			LOGGER.warn("Error creating new summary OCR file.", e);
		}
	}

	@Override
	protected boolean getExtensionSupported(String extension) {
		// Lower-casing first lets JPG and Jpg match the lower-case set.
		return supportedImageExtensions.contains(extension.toLowerCase());
	}

	@Override
	protected Consumption getNullConsumption() {
		// An empty result counts as zero compute.
		return new ComputeConsumption(0);
	}
}
