/*
 * Runs the native OCR configuration step on a background thread. Each enabled option is logged,
 * and text options are first resolved through the execution context. Each is then published as a
 * "{wfn_native_ocr_...}" built-in parameter for later operations. Options that name files must
 * exist, and the temp folder must be an absolute path. Once every option is stored, an OCR utility
 * is built and closed as a smoke test before the operation is marked finished. Any failure is
 * stored in the exception field with the state set to ERROR, rather than thrown to the caller.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;
import com.ralravia.automate.workflow.core.utils.ocr.TesseractOcrUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigureNativeOcrOperationImplementation extends ConfigureNativeOcrOperation
{
	/**
	 * The logger is keyed to the parent operation class, so entries appear under its name rather
	 * than this subclass.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureNativeOcrOperation.class);

	@Override
	public void startTriggered() throws Exception
	{
		// The work runs on startTriggerThread so startTriggered returns at once; callers follow
		// the outcome through executionState, exception and getPercentageComplete.
		startTriggerThread = new Thread(() ->
		{
			try
			{
				// Store values into properties here
				addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.WorkerAssignmentMode", workersAssignmentMode));
				// The assignment mode is always published, but at most one count below is,
				// matching the mode; for example PREDETERMINED publishes the fixed count and
				// leaves the per-core key unset.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_workers_assignment_mode}", workersAssignmentMode.name())));
				if (workersAssignmentMode.equals(WorkersAssignmentMode.PREDETERMINED))
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.PredeterminedWorkerCount", predeterminedWorkerCount));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_predetermined_worker_count}", "" + predeterminedWorkerCount)));
				}
				if (workersAssignmentMode.equals(WorkersAssignmentMode.PER_CPU_CORE))
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.WorkersPerCpuCore", workersPerCpuCore));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_workers_per_cpu_core}", "" + workersPerCpuCore)));
				}
				if (ocrEngineBinariesFolderEnabled)
				{
					// The resolved path replaces the field itself, so the log line and the
					// parameter carry the evaluated value rather than the raw template.
					ocrEngineBinariesFolder = executionContext.evalParameters(ocrEngineBinariesFolder, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrEngineBinariesFolder", ocrEngineBinariesFolder));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_engine_binaries_folder}", ocrEngineBinariesFolder)));
				}
				if (userWordsFileEnabled)
				{
					userWordsFile = executionContext.evalParameters(userWordsFile, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.UserWordsFile", userWordsFile));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_user_words_file}", userWordsFile)));
					// Existence is checked after publishing, so a missing file leaves its
					// parameter in the built-in map when the IOException reaches the catch below
					// and marks the operation ERROR.
					if (!Files.exists(Paths.get(userWordsFile)))
						throw new IOException("File " + userWordsFile + " does not exist");
				}
				if (userPatternsFileEnabled)
				{
					userPatternsFile = executionContext.evalParameters(userPatternsFile, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.UserPatternsFile", userPatternsFile));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_user_patterns_file}", userPatternsFile)));
					if (!Files.exists(Paths.get(userPatternsFile)))
						throw new IOException("File " + userPatternsFile + " does not exist");
				}
				if (dpiEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Dpi", dpi));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_dpi}", "" + dpi)));
				}
				if (rasterizePdfDpiEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.RasterizePdfDpi", rasterizePdfDpi));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_rasterize_pdf_dpi}", "" + rasterizePdfDpi)));
				}
				if (logLevelEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.LogLevel", logLevel));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_log_level}", logLevel.name())));
				}
				if (languagesEnabled)
				{
					languages = executionContext.evalParameters(languages, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Languages", languages));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_languages}", "" + languages)));
				}
				if (psmEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Psm", psm));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_psm}", psm.name())));
				}
				if (oemEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Oem", oem));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_oem}", oem.name())));
				}
				if (ocrEngineConfigFileEnabled)
				{
					ocrEngineConfigFile = executionContext.evalParameters(ocrEngineConfigFile, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrEngineConfigFile", ocrEngineConfigFile));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_engine_config_file}", "" + ocrEngineConfigFile)));
					if (!Files.exists(Paths.get(ocrEngineConfigFile)))
						throw new IOException("File " + ocrEngineConfigFile + " does not exist");
				}
				if (timeoutPerFileEnabled)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.TimeoutPerFile", timeoutPerFile));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_timeout_per_file}", "" + timeoutPerFile)));
				}
				if (ocrTempFolderEnabled)
				{
					ocrTempFolder = executionContext.evalParameters(ocrTempFolder, this);
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrTempFolder", ocrTempFolder));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_temp_folder}", ocrTempFolder)));
					
					// A relative temp folder ends the run with ERROR through an early return, so
					// the OCR test and trackFinished are skipped while the earlier parameters stay
					// published.
					if (!FileUtils.isPathAbsolute(ocrTempFolder))
					{
						String errorMsg = iu.getFormattedString("ConfigureNativeOcrOperation.Exception.TempFolderRelative", ocrTempFolder);
						LOGGER.error("OCR folder location can't be a relative path");
						exception = new Exception(errorMsg);
						executionState = ExecutionState.ERROR;
						return;
					}
				}
				if (dontClearOcrTemp)
				{
					addExecutionLog(iu.getString("ConfigureNativeOcrOperation.Log.DontClearOcrTemp"));
				}
				// Unlike the optional settings, this flag and deskew are published on every run as
				// "true" or "false"; only the log line depends on the value.
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_dont_clear_temp}", "" + dontClearOcrTemp)));

				if (deskew)
				{
					addExecutionLog(iu.getString("ConfigureNativeOcrOperation.Log.Deskew"));
				}
				executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_deskew}", "" + deskew)));

				if (rotate)
				{
					addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Rotation", rotation.toString()));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_rotate}", "" + rotation.name())));
				}
				else
				{
					// With rotation off the key is still published, as an empty string, so later
					// readers always find it.
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{wfn_native_ocr_rotate}", "")));
				}
				LOGGER.info("Testing OCR with all options");
				// Builds a Tesseract utility against an "OCRTemp" subfolder of the JVM temp
				// directory and closes it at once; if building it throws, the catch below records
				// the failure and trackFinished is not reached.
				OcrUtils ocrUtils = new TesseractOcrUtils(executionContext, this, Paths.get(System.getProperty("java.io.tmpdir")).resolve("OCRTemp"));
				ocrUtils.close();
				LOGGER.info("OCR tested successfully");
				trackFinished();
			}
			catch (Throwable e)
			{
				// Catching Throwable means no error leaves this thread; it is kept in exception
				// and the state becomes ERROR for the engine to report.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
		});
		// Naming the thread after the operation makes it identifiable in thread dumps and logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete()
	{
		// Trace: the value starts at 0, the min leaves it at 0, and the max lifts it to 0.0001 for
		// any state other than NOT_STARTED, so the result is 0 before start and 0.0001 afterwards.
		double percentageComplete = 0;
		if(executionState != ExecutionState.FINISHED)
		{
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (executionState != ExecutionState.NOT_STARTED)
		{
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		// A NaN normalized value yields an empty string; otherwise 0.5 prints as "50.00%".
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%",percentageComplete * 100);
		}
		
		return result;
	}
}
