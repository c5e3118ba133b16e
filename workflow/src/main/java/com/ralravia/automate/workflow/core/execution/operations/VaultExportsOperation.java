/*
 * Shared Vault export logic for operations: selecting exports of the matter, polling them until
 * they finish, finding linked child exports and reporting progress. getFilteredVaultExports
 * filters one fetched list and can add exports whose parent is selected. waitForExports polls the
 * matter's exports every operationPollingDelay seconds and removes each id from the caller's set
 * once it leaves IN_PROGRESS. On each removal it increments processedItems, which callers must
 * have assigned. waitForLinkedExports adds children of the given ids to that set and then waits
 * for them through waitForExports.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStats;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStatus;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VaultExportsOperation extends VaultOperation
{
	/**
	 * Retrieves the vault exports which match the provided identifiers.
	 * 
	 * @param exportIdentifierType
	 *            The type of identifier that the provided export identifiers are.
	 * @param exportIdentifiers
	 *            The list of export identifiers.
	 * @param includeLinkedExports
	 *            Whether to also return any linked exports.
	 * 
	 * @return A {@link FilteredResult}.
	 * 
	 * @throws IOException
	 */
	protected FilteredResult<VaultExport> getFilteredVaultExports(ObjectIdentifierType exportIdentifierType,
		Set<String> exportIdentifiers, boolean includeLinkedExports) throws IOException
	{
		// One fetch serves both the identifier filter and the linked-export scan below.
		List<VaultExport> allExports = vaultRestClient.getExports(vaultMatterId);

		Map<String, VaultExport> exportsMap = filterVaultObjects(exportIdentifierType, exportIdentifiers, allExports, VaultExport::getId, VaultObject::getName);
		List<VaultExport> exports = new ArrayList<>(exportsMap.values());
		// Copied so that linked ids can be added without touching the map's key set.
		Set<String> exportIds = new HashSet<>(exportsMap.keySet());

		if (includeLinkedExports) {
			// Single pass in list order, so a grandchild is picked up only if its parent was added
			// earlier in this same pass.
			for (VaultExport export : allExports) {
				if (export.getParentExportId() == null || !exportIds.contains(export.getParentExportId())) {
					continue;
				}

				// add returns false for an id already selected, so no export is listed twice.
				if (exportIds.add(export.getId())) {
					exports.add(export);
				}
			}
		}

		return new FilteredResult<>(exports, exportIds);
	}

	/**
	 * Blocks until every id in remainingExportIds has left IN_PROGRESS, emptying the set in place;
	 * translationPrefix picks message keys, e.g. "Export" gives ExportCompleted and
	 * ExportsCompleted.
	 */
	protected void waitForExports(Set<String> remainingExportIds, String translationPrefix) throws IOException, InterruptedException
	{
		// An empty set returns at once without logging anything.
		if (remainingExportIds.isEmpty()) {
			return;
		}

		int failedExports = 0;
		int completedExports = 0;
		Map<String, Integer> attemptsToGetStatsForCompletedExports = new HashMap<>();

		addExecutionLog(iu.getNumeralString("VaultExportsOperation.Log.WaitingForExports", remainingExportIds.size()));

		while (!remainingExportIds.isEmpty()) {
			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			// The sleep comes before each poll, so even an export that has already finished is
			// seen only after one full delay.
			Thread.sleep(operationPollingDelay * 1000L);

			for (VaultExport export : vaultRestClient.getExports(vaultMatterId)) {
				// An id that never shows up in the returned list is never removed, so the loop
				// keeps polling until a stop is requested.
				if (!remainingExportIds.contains(export.getId()) || export.getStatus() == ExportStatus.IN_PROGRESS) {
					continue;
				}

				if (export.getStatus() == ExportStatus.COMPLETED) {
					ExportStats exportStats = export.getStats();

					// If there are not yet stats available for the export, try again a few times
					if (exportStats == null || exportStats.getExportedArtifactCount() == null) {
						// A completed export without stats is skipped on its first three sightings
						// (attempts 0, 1, 2) and accepted on the fourth with whatever stats it
						// then has.
						int attempts = attemptsToGetStatsForCompletedExports.computeIfAbsent(export.getId(), k -> 0);

						if (attempts < 3) {
							attemptsToGetStatsForCompletedExports.put(export.getId(), attempts + 1);
							continue;
						}
					}

					completedExports++;
					addExecutionLog(iu.getFormattedString("VaultExportsOperation.Log." + translationPrefix + "Completed", export.getName()));

					if (exportStats != null) {
						// This "0" fallback only applies once the retries above are used up.
						String exportedCount = exportStats.getExportedArtifactCount() == null ? "0" : exportStats.getExportedArtifactCount();
						addExecutionLog(iu.getFormattedString("VaultExportsOperation.Log.ExportedArtifactCount", exportedCount));

						if (exportStats.getSizeInBytes() != null) {
							// sizeInBytes arrives as a string; a non-numeric value throws
							// NumberFormatException out of the polling loop.
							long exportSizeBytes = Long.parseLong(exportStats.getSizeInBytes());

							addExecutionLog(iu.getFormattedString("VaultExportsOperation.Log.ExportSize",
								FormattingUtils.sizeToDisplaySize(exportSizeBytes)));
						}
					}
				} else {
					// Any status other than IN_PROGRESS or COMPLETED counts as a failure.
					failedExports++;
					addWarning(iu.getFormattedString("VaultExportsOperation.Log." + translationPrefix + "Failed", export.getName()));
				}

				remainingExportIds.remove(export.getId());
				processedItems.getAndIncrement();
			}
		}

		// Appending "s" to the prefix gives the summary keys, e.g. ExportsCompleted or
		// LinkedExportsCompleted.
		addExecutionLog(iu.getNumeralString("VaultExportsOperation.Log." + translationPrefix + "sCompleted", completedExports));

		if (failedExports > 0) {
			addExecutionLog(iu.getNumeralString("VaultExportsOperation.Log." + translationPrefix + "sFailed", failedExports));
		}
	}

	/**
	 * Sleeps one polling delay, then scans once for exports whose parent is in exportIds, adds
	 * them to the caller's set and waits for them; exports that appear after this scan are not
	 * looked for again.
	 */
	protected void waitForLinkedExports(Set<String> exportIds) throws InterruptedException, IOException
	{
		Thread.sleep(operationPollingDelay * 1000L);

		Set<String> remainingExportIds = new HashSet<>();

		for (VaultExport export : vaultRestClient.getExports(vaultMatterId)) {
			// Skips exports already tracked, exports with no parent and exports whose parent is
			// not tracked.
			if (exportIds.contains(export.getId()) || export.getParentExportId() == null ||
				!exportIds.contains(export.getParentExportId())) {
				continue;
			}

			exportIds.add(export.getId());
			remainingExportIds.add(export.getId());

			addExecutionLog(iu.getFormattedString("VaultExportsOperation.Log.FoundLinkedExport", export.getName(), export.getId()));
		}

		if (!remainingExportIds.isEmpty()) {
			addExecutionLog(iu.getNumeralString("VaultExportsOperation.Log.FoundLinkedExports", remainingExportIds.size()));
			// Raising stageItems keeps the progress total in line with the extra exports waited
			// on.
			stageItems += remainingExportIds.size();
			waitForExports(remainingExportIds, "LinkedExport");
		}
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = super.getPrintablePercentageComplete();

		// The item count is added only from stage 0.5 on; before that the text from the superclass
		// is returned unchanged.
		if (this.stageId >= 0.5) {
			if (!result.isEmpty()) {
				result += " / ";
			}

			result += iu.getNumeralString("VaultExportsOperation.Progress.ItemsProcessed", processedItems.get());
		}

		return result;
	}

	/**
	 * Holds the selected exports together with their ids, which include any linked exports that
	 * were added.
	 */
	protected static class FilteredResult<T>
	{
		List<T> values;
		Set<String> ids;

		public FilteredResult(List<T> values, Set<String> ids)
		{
			this.values = values;
			this.ids = ids;
		}

		public List<T> getValues()
		{
			return values;
		}

		public void setValues(List<T> values)
		{
			this.values = values;
		}

		public Set<String> getIds()
		{
			return ids;
		}

		public void setIds(Set<String> ids)
		{
			this.ids = ids;
		}
	}
}
