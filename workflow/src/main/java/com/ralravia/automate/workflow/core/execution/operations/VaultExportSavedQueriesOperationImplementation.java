/*
 * Creates one Vault export for each selected saved query of the matter on a background thread, and
 * can then wait for those exports to finish. The matter's saved queries are fetched and filtered
 * by the configured identifiers. Each one becomes an export with a generated name and options
 * picked by the query's corpus. A failed creation becomes a warning and the loop moves on. When
 * waitForCompletion is set, the created ids are polled through the inherited waitForExports and
 * waitForLinkedExports. The final id set, including any linked exports found, is appended to the
 * {vault_export_ids} collection.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.models.internal.vault.VaultQuery;
import com.ralravia.automate.utils.models.internal.vault.VaultSavedQuery;
import com.ralravia.automate.utils.models.internal.vault.export.ExportOptions;
import com.ralravia.automate.utils.models.internal.vault.export.GroupsExportOptions;
import com.ralravia.automate.utils.models.internal.vault.export.HangoutsChatExportOptions;
import com.ralravia.automate.utils.models.internal.vault.export.VoiceExportOptions;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class VaultExportSavedQueriesOperationImplementation extends
	VaultExportSavedQueriesOperation
{
	/** A logger for this class. */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultExportSavedQueriesOperation.class);

	@Override
	public void startTriggered()
	{
		// stageId moves through 0, 0.5 while creating, 1 while waiting and 1.5 when waiting ends;
		// these values drive the progress text in VaultExportsOperation.
		stageId = 0;
		stageCount = 5;

		runStartTriggeredThread(() -> {
			initialize();
			// The timestamp is taken once, so every export from this run carries the same time
			// string in its name.
			String dateTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));

			exportNamePrefix = executionContext.evalParameters(exportNamePrefix, this);
			savedQueryIdentifiers = normalizeListIdentifiers(savedQueryIdentifiers);

			stageName = iu.getString("VaultExportSavedQueriesOperation.Stage.GettingSavedQueries");
			List<VaultSavedQuery> allSavedQueries = vaultRestClient.getSavedQueries(vaultMatterId);
			// Both the saved query id and the display name are handed to the filter as key
			// extractors, and savedQueryIdentifierType decides how the identifiers are matched
			// against them.
			Map<String, VaultSavedQuery> savedQueriesMap = filterVaultObjects(savedQueryIdentifierType, savedQueryIdentifiers, allSavedQueries,
					VaultSavedQuery::getSavedQueryId, VaultObject::getDisplayName);
			List<VaultSavedQuery> savedQueries = new ArrayList<>(savedQueriesMap.values());

			// With nothing matched the run ends here with a warning, so no export is created and
			// {vault_export_ids} is left untouched.
			if (savedQueries.isEmpty()) {
				addWarning(iu.getString("VaultExportSavedQueriesOperation.Log.CouldNotFindSavedQueries"));
				return;
			} else {
				addExecutionLog(iu.getNumeralString("VaultExportSavedQueriesOperation.Log.FoundSavedQueries", savedQueries.size()));
			}

			// processedItems counts successful creations first and is reset to 0 before the
			// waiting phase.
			processedItems = new AtomicLong();

			// Reaching 0.5 makes getPrintablePercentageComplete start appending the processed item
			// count, which is why processedItems is assigned just before.
			stageId = 0.5;
			stageName = iu.getString("VaultExportSavedQueriesOperation.Stage.CreatingExports");
			// A concurrent set is used because waitForLinkedExports later adds linked export ids
			// into this same set.
			Set<String> createdExportIds = ConcurrentHashMap.newKeySet();
			AtomicLong failedToCreateExportsCount = new AtomicLong();

			// Don't need to reset for each export
			mailExportOptions.setExportFormat(exportFormat);
			GroupsExportOptions groupsExportOptions = new GroupsExportOptions(exportFormat);
			HangoutsChatExportOptions hangoutsChatExportOptions = new HangoutsChatExportOptions(exportFormat);
			VoiceExportOptions voiceExportOptions = new VoiceExportOptions(exportFormat);

			for (VaultSavedQuery savedQuery : savedQueries) {
				if (stopRequested) {
					throw new WorkflowExecutionStopRequested();
				}

				VaultQuery query = savedQuery.getQuery();
				VaultExport export = new VaultExport();

				// Set the export name
				export.setName(exportNamePrefix + " " + dateTime + " " + FormattingUtils.getShortId(savedQuery.getSavedQueryId(), 8));
				export.setQuery(query);

				ExportOptions exportOptions = new ExportOptions();
				exportOptions.setRegion(exportRegion);

				// Only the options for the query's corpus are attached; any other corpus leaves
				// just the region set.
				switch (query.getCorpus()) {
					case MAIL:
						exportOptions.setMailOptions(mailExportOptions);
						break;
					case GROUPS:
						exportOptions.setGroupsOptions(groupsExportOptions);
						break;
					case DRIVE:
						exportOptions.setDriveOptions(driveExportOptions);
						break;
					case HANGOUTS_CHAT:
						exportOptions.setHangoutsChatOptions(hangoutsChatExportOptions);
						break;
					case VOICE:
						exportOptions.setVoiceOptions(voiceExportOptions);
						break;
					default:
						break;
				}

				export.setExportOptions(exportOptions);

				try {
					// The returned export replaces the local one to obtain its id; if the call
					// throws, the unsent export is what the warning prints.
					export = vaultRestClient.createExport(vaultMatterId, export);

					createdExportIds.add(export.getId());
					processedItems.getAndIncrement();

					addExecutionLog(iu.getFormattedString("VaultExportSavedQueriesOperation.Log.CreatedExportWithSavedQuery",
						export.getName(), export.getId(), savedQuery.getDisplayName()));

				// If one of the exports cannot be created, just report it as a warning and continue
				} catch (Exception e) {
					LOGGER.warn("Could not create export, " + export.toString(), e);
					addWarning(iu.getFormattedString("VaultExportSavedQueriesOperation.Warning.CouldNotCreateExport",
						export.toUserPrintableString(), ExceptionUtils.getExceptionPrintableMessage(e)));

					failedToCreateExportsCount.getAndIncrement();
				}
			}

			addExecutionLog(iu.getNumeralString("VaultExportSavedQueriesOperation.Log.CreatedExports", createdExportIds.size()));
			// The failure count is logged only when at least one creation failed.
			if (failedToCreateExportsCount.get() > 0) {
				addExecutionLog(iu.getNumeralString("VaultExportSavedQueriesOperation.Log.FailedToCreateExports", failedToCreateExportsCount.get()));
			}

			// If we need to wait for exports to complete
			if (waitForCompletion) {
				// A copy is needed because waitForExports empties the set it is given, while
				// createdExportIds must keep every id for the output.
				Set<String> remainingExportIds = new HashSet<>(createdExportIds);

				stageId = 1;
				stageName = iu.getString("VaultExportSavedQueriesOperation.Stage.WaitingForExports");
				// The total becomes the number of created exports and the counter restarts, so
				// progress now measures finished exports rather than created ones.
				stageItems = remainingExportIds.size();
				processedItems.set(0);

				waitForExports(remainingExportIds, "Export");

				// This can add linked export ids into createdExportIds, so they also reach
				// {vault_export_ids}.
				waitForLinkedExports(createdExportIds);
				stageId = 1.5;
			}

			// Runs whether or not the operation waited; without waiting, only the directly created
			// ids are stored.
			concatenateToCollectionJson("{vault_export_ids}", createdExportIds);
		});
	}

	@Override
	protected double getPercentageComplete()
	{
		return getProcessedItemsPercentageComplete(1, 3.5);
	}
}
