/*
 * Runs the export lookup inside the task given to runStartTriggeredThread: it evaluates the
 * identifier, finds the export job by the chosen identifier type, and stops with a
 * PurviewOperationException if none is found. It optionally waits for the job, publishes its
 * built-in parameters, and for a succeeded export logs the file count and total size.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.purview.ExportFileMetadata;
import com.ralravia.automate.utils.models.internal.purview.operations.CaseOperationStatus;
import com.ralravia.automate.utils.models.internal.purview.operations.ExportOperation;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;

public class PurviewSetExportOperationImplementation extends PurviewSetExportOperation
{
	@Override
	public void startTriggered()
	{
		runStartTriggeredThread(() ->
		{
			initialize();

			// Evaluated before lookup, so the identifier may be a parameter reference.
			exportJobIdentifier = executionContext.evalParameters(exportJobIdentifier, this);

			stageName = iu.getString("PurviewSetExportOperation.Stage.GettingExportJob");
			percentageComplete = 0.1;

			var exportOperation = getExportJob(exportJobIdentifierType, exportJobIdentifier);
			if (exportOperation == null)
			{
				// The message key is built from the enum name, e.g. NAME gives
				// "PurviewSetExportOperation.Error.CannotFindExportJobWithNAME", so each
				// identifier type needs its own key.
				var errorMessage = iu.getFormattedString("PurviewSetExportOperation.Error.CannotFindExportJobWith" + exportJobIdentifierType.name(), exportJobIdentifier);
				throw new PurviewOperationException(errorMessage);
			}

			addExecutionLog(iu.getFormattedString("PurviewSetExportOperation.Log.ExportJobId", new Object[] { exportOperation.getOutputName(), exportOperation.getId() }));

			if (waitForCompletion)
			{
				stageName = iu.getString("PurviewSetExportOperation.Stage.WaitingForExport");
				percentageComplete = 0.6;

				// The returned operation replaces the local one, so the parameters and status
				// below reflect the state after waiting; without waiting they come from the
				// initial lookup.
				exportOperation = (ExportOperation) waitForOperationToComplete(exportOperation);
			}

			// Set whatever the export's status, before the success check.
			setExportOperationBuiltInParameters(exportOperation);

			// File count and total size are logged only for SUCCEEDED; totalSize sums each file's
			// getSize as a long and is formatted for display.
			if (exportOperation.getStatus() == CaseOperationStatus.SUCCEEDED)
			{
				var fileCount = exportOperation.getExportFileMetadata().size();
				var totalSize = exportOperation.getExportFileMetadata().stream().mapToLong(ExportFileMetadata::getSize).sum();

				addExecutionLog(iu.getFormattedString("PurviewSetExportOperation.Log.FileCount", fileCount));
				addExecutionLog(iu.getFormattedString("PurviewSetExportOperation.Log.TotalSize", FormattingUtils.sizeToDisplaySize(totalSize)));
			}
		});
	}
}
