/*
 * Creates Google Vault saved queries on a background thread. It resolves parameters and, in file
 * mode, loads locations and terms from files. It then groups valid locations into one saved query
 * per corpus and search method, with org units split by value. Each query is created through the
 * Vault REST client, and the created IDs are published to {vault_saved_query_ids}. populateOptions
 * fills shared transient option fields that buildQuery attaches to each new query, so it must run
 * before the grouping loop. stageId, stageItems and processedItems feed the progress methods.
 * Locations behind a query that failed to create are left out of consumptionLocations.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.vault.CorpusType;
import com.ralravia.automate.utils.models.internal.vault.QueryTerm;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.VaultQuery;
import com.ralravia.automate.utils.models.internal.vault.VaultSavedQuery;
import com.ralravia.automate.utils.models.internal.vault.query.AccountInfo;
import com.ralravia.automate.utils.models.internal.vault.query.DriveOptions;
import com.ralravia.automate.utils.models.internal.vault.query.HangoutsChatInfo;
import com.ralravia.automate.utils.models.internal.vault.query.HangoutsChatOptions;
import com.ralravia.automate.utils.models.internal.vault.query.MailOptions;
import com.ralravia.automate.utils.models.internal.vault.query.OrgUnitInfo;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;
import com.ralravia.automate.utils.models.internal.vault.query.SharedDriveInfo;
import com.ralravia.automate.utils.models.internal.vault.query.SitesUrlInfo;
import com.ralravia.automate.utils.models.internal.vault.query.VoiceOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class VaultCreateSavedQueriesOperationImplementation extends VaultCreateSavedQueriesOperation {
    /**
     * The logger is keyed on the parent operation class, not on this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultCreateSavedQueriesOperation.class);

    /**
     * These fields are set once per run by populateOptions. buildQuery assigns the same object
     * reference to every query of the matching corpus.
     */
    private transient MailOptions mailOptions;
    private transient DriveOptions driveOptions;
    private transient HangoutsChatOptions hangoutsChatOptions;
    private transient VoiceOptions voiceOptions;

    /**
     * Executes the VaultCreateSavedQueriesOperation and populates the Google Vault with the data from the fields.
     */
    @Override
    public void startTriggered() {
        this.stageCount = 4;
        this.stageId = 0;
        // consumptionLocations is reset on each start and is refilled only after creation, with
        // locations whose query succeeded.
        this.consumptionLocations = new ArrayList<>();

        runStartTriggeredThread(() -> {
            initialize();

            // A single UTC timestamp is taken per run, so every saved query created in the run
            // ends with the same suffix.
            String timestamp = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
            // The evaluated value replaces the field itself, so the display names built later use
            // the resolved prefix.
            this.queryNamePrefix = this.executionContext.evalParameters(this.queryNamePrefix, this);
            this.stageName = iu.getString("VaultCreateSavedQueriesOperation.Stage.PreparingSavedQueries");
            if (this.useQueryFiles) {
                this.queryLocationsFilePath = this.executionContext.evalParameters(this.queryLocationsFilePath, this);
                this.addExecutionLog(iu.getFormattedString("VaultCreateSavedQueriesOperation.Log.QueryLocationsFile", this.queryLocationsFilePath));
                // In file mode the loaded lists replace the inline queryLocations and queryTerms
                // entirely.
                this.queryLocations = readVaultLocationsFile(this.queryLocationsFilePath);

                this.queryTermsFilePath = this.executionContext.evalParameters(this.queryTermsFilePath, this);
                this.addExecutionLog(iu.getFormattedString("VaultCreateSavedQueriesOperation.Log.QueryTermsFile", this.queryTermsFilePath));
                this.queryTerms = readQueryTermsFile(this.queryTermsFilePath);
            }

            // With no locations the run ends with a warning, and nothing is created or written to
            // the saved query ID parameter.
            if (this.queryLocations.isEmpty()) {
                this.addWarning(iu.getString("VaultCreateSavedQueriesOperation.Log.NoQueryLocations"));
                return;
            }

            Map<CorpusType, String> serviceQueryTerms = new HashMap<>();
            Map<String, VaultSavedQuery> savedQueries = new HashMap<>();
            Map<String, List<VaultLocation>> queryConsumptions = new HashMap<>();
            populateOptions();

            // corpus type -> query terms
            for (QueryTerm queryTerm : this.queryTerms) {
                // putIfAbsent keeps the first term per corpus. For example, MAIL terms "a" then
                // "b" leave "a" for every MAIL query.
                serviceQueryTerms.putIfAbsent(queryTerm.getCorpusType(), queryTerm.getValue());
            }

            // unique query id -> query
            for (int i = 0; i < this.queryLocations.size(); i++) {
                VaultLocation queryLocation = this.queryLocations.get(i);
                if (!validateQueryLocation(i, queryLocation)) {
                    continue;
                }

                // Locations with the same key merge into one query. Two MAIL/ACCOUNT locations
                // with different emails produce one query listing both emails, while two ORG_UNIT
                // locations with different units get separate keys.
                String queryId = getQueryId(queryLocation);
                VaultSavedQuery savedQuery = savedQueries.get(queryId);
                if (savedQuery == null) {
                    savedQuery = new VaultSavedQuery(this.vaultMatterId);
                    // The display name is the prefix, a space, the key, a space and the run
                    // timestamp.
                    savedQuery.setDisplayName(this.queryNamePrefix + " " + queryId + " " + timestamp);
                    savedQuery.setQuery(buildQuery(queryLocation, serviceQueryTerms.get(queryLocation.getCorpusType())));

                    savedQueries.put(queryId, savedQuery);
                } else if (queryLocation.getSearchMethod() == SearchMethod.ENTIRE_ORG) {
                    this.addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.SkippingDuplicateQuery", i));
                    continue;
                }

                VaultQuery query = savedQuery.getQuery();
                String value = queryLocation.getValue().trim();
                // The value goes into the info container that buildQuery created for this method.
                // ORG_UNIT sets rather than appends because its key already includes the value.
                // ENTIRE_ORG has no case and adds nothing.
                switch (query.getMethod()) {
                    case ACCOUNT:
                        query.getAccountInfo().getEmails().add(value);
                        break;
                    case SITES_URL:
                        query.getSitesUrlInfo().getUrls().add(value);
                        break;
                    case SHARED_DRIVE:
                        query.getSharedDriveInfo().getSharedDriveIds().add(value);
                        break;
                    case ORG_UNIT:
                        query.getOrgUnitInfo().setOrgUnitId(value);
                        break;
                    case ROOM:
                        query.getHangoutsChatInfo().getRoomId().add(value);
                }

                // Consumed locations are tracked per query key, so a failed creation can drop all
                // of that query's locations at once.
                List<VaultLocation> consumptions = queryConsumptions.computeIfAbsent(queryId, k -> new ArrayList<>());
                consumptions.add(queryLocation);
            }

            // The grouped locations are passed to testOperationConsumption before any query is
            // created.
            testOperationConsumption(queryConsumptions.values());

            this.stageId = 1;
            this.stageName = iu.getString("VaultCreateSavedQueriesOperation.Stage.CreatingSavedQueries");
            // Stage 1 progress counts distinct saved queries, not input locations.
            this.stageItems = savedQueries.size();
            processedItems = new AtomicLong();

            Set<String> createdSaveQueryIds = ConcurrentHashMap.newKeySet();
            int failedToCreateSavedQueriesCount = 0;

            for (String queryId : savedQueries.keySet()) {
                VaultSavedQuery savedQuery = savedQueries.get(queryId);
                try {
                    // The returned object replaces the local one, so the recorded ID and the log
                    // message use what the REST client returned.
                    savedQuery = this.vaultRestClient.createSavedQuery(this.vaultMatterId, savedQuery);
                    createdSaveQueryIds.add(savedQuery.getSavedQueryId());
                    this.addExecutionLog(iu.getFormattedString("VaultCreateSavedQueriesOperation.Log.CreatedSavedQuery",
                            savedQuery.getDisplayName(), savedQuery.getSavedQueryId()));
                } catch (IOException ex) {
                    LOGGER.warn("Could not create saved query, " + savedQuery.toString(), ex);
                    this.addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.CouldNotCreateSavedQuery",
                            savedQuery.toUserPrintableString(), ExceptionUtils.getExceptionPrintableMessage(ex)));
                    failedToCreateSavedQueriesCount++;
                    queryConsumptions.remove(queryId);
                }
                // The counter advances for successes and failures alike, so processedItems reaches
                // stageItems at the end of the loop.
                this.processedItems.getAndIncrement();
            }

            // Only locations of successfully created queries remain in queryConsumptions at this
            // point.
            for (List<VaultLocation> consumedLocations : queryConsumptions.values()) {
                this.consumptionLocations.addAll(consumedLocations);
            }

            this.addExecutionLog(iu.getNumeralString("VaultCreateSavedQueriesOperation.Log.CreatedSavedQueries", createdSaveQueryIds.size()));
            if (failedToCreateSavedQueriesCount > 0) {
                this.addExecutionLog(iu.getNumeralString("VaultCreateSavedQueriesOperation.Log.FailedToCreateSavedQueries", failedToCreateSavedQueriesCount));
            }

            // The IDs are written to the operation's declared parameter even if the set is empty
            // because every creation failed.
            this.concatenateToCollectionJson("{vault_saved_query_ids}", createdSaveQueryIds);
        });
    }

    /**
     * Builds an unsaved query from the first location seen for a key: corpus, method, data scope,
     * trimmed terms if any, and the date range only when useDateRange is on. It creates an empty
     * info container matching the method so the caller's switch can add values, and attaches the
     * shared options for the corpus. ENTIRE_ORG gets no info container.
     */
    private VaultQuery buildQuery(VaultLocation queryLocation, String terms) {
        VaultQuery query = new VaultQuery();
        query.setCorpus(queryLocation.getCorpusType());
        query.setMethod(queryLocation.getSearchMethod());
        query.setDataScope(this.queryDataScope);
        if (terms != null) {
            query.setTerms(terms.trim());
        }

        if (this.useDateRange) {
            query.setTimeZone(this.timezone);
            // Each Date becomes a Joda DateTime in the default zone before ISO formatting, and the
            // configured timezone is sent separately through setTimeZone.
            query.setStartTime(FormattingUtils.dateTimeToIsoString(new DateTime(this.startDate)));
            query.setEndTime(FormattingUtils.dateTimeToIsoString(new DateTime(this.endDate)));
        }

        switch (query.getMethod()) {
            case ACCOUNT:
                query.setAccountInfo(new AccountInfo());
                break;
            case SITES_URL:
                query.setSitesUrlInfo(new SitesUrlInfo());
                break;
            case SHARED_DRIVE:
                query.setSharedDriveInfo(new SharedDriveInfo());
                break;
            case ORG_UNIT:
                query.setOrgUnitInfo(new OrgUnitInfo());
                break;
            case ROOM:
                query.setHangoutsChatInfo(new HangoutsChatInfo());
        }

        switch (query.getCorpus()) {
            case MAIL:
                query.setMailOptions(this.mailOptions);
                break;
            case DRIVE:
                query.setDriveOptions(this.driveOptions);
                break;
            case HANGOUTS_CHAT:
                query.setHangoutsChatOptions(this.hangoutsChatOptions);
                break;
            case VOICE:
                query.setVoiceOptions(this.voiceOptions);
        }

        return query;
    }

    /**
     * Returns false with an indexed warning for a location that cannot form a query. Corpus and
     * method are required, and a non-blank value is required unless the method is ENTIRE_ORG. ROOM
     * is accepted only with HANGOUTS_CHAT, SITES_URL and SHARED_DRIVE only with DRIVE, and
     * ENTIRE_ORG only with MAIL. ACCOUNT and ORG_UNIT accept any corpus; for example, SHARED_DRIVE
     * on MAIL is rejected.
     */
    private boolean validateQueryLocation(int i, VaultLocation queryLocation) {
        if (queryLocation.getCorpusType() == null || queryLocation.getSearchMethod() == null) {
            this.addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.InvalidQueryLocation", i));
            return false;
        }

        if (queryLocation.getSearchMethod() != SearchMethod.ENTIRE_ORG
                && (queryLocation.getValue() == null || queryLocation.getValue().trim().isEmpty())) {
            this.addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.InvalidQueryLocationMissingValue", i));
            return false;
        }

        switch (queryLocation.getSearchMethod()) {
            case ROOM:
                if (queryLocation.getCorpusType() != CorpusType.HANGOUTS_CHAT) {
                    addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.InvalidQueryLocationServiceSearchMethod",
                            i, queryLocation.getSearchMethod(), queryLocation.getCorpusType()));
                    return false;
                }
                break;
            case SITES_URL:
            case SHARED_DRIVE:
                if (queryLocation.getCorpusType() != CorpusType.DRIVE) {
                    addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.InvalidQueryLocationServiceSearchMethod",
                            i, queryLocation.getSearchMethod(), queryLocation.getCorpusType()));
                    return false;
                }
                break;
            case ENTIRE_ORG:
                if (queryLocation.getCorpusType() != CorpusType.MAIL) {
                    addWarning(iu.getFormattedString("VaultCreateSavedQueriesOperation.Warning.InvalidQueryLocationServiceSearchMethod",
                            i, queryLocation.getSearchMethod(), queryLocation.getCorpusType()));
                    return false;
                }
                break;
            case ACCOUNT:
                break;
            case ORG_UNIT:
                break;
        }

        return true;
    }

    /**
     * The key joins the localized corpus and method names with "/" and strips spaces. Only
     * ORG_UNIT appends the trimmed value, so each org unit gets its own query, while accounts,
     * sites, shared drives and rooms merge per corpus and method.
     */
    private String getQueryId(VaultLocation queryLocation) {
        // corpus type + search method
        String queryId = queryLocation.getCorpusType().toLocalizedString() + "/" + queryLocation.getSearchMethod().toLocalizedString();
        queryId = String.join("", queryId.split(" "));

        // concatenate query id with value
        if (queryLocation.getSearchMethod() == SearchMethod.ORG_UNIT) {
            queryId = queryId + " " + queryLocation.getValue().trim();
        }

        return queryId;
    }

    /**
     * Each option object is read from a fixed JSON parameter on every run. This must happen before
     * buildQuery, which copies these fields into the queries.
     */
    private void populateOptions() {
        this.mailOptions = this.executionContext.evalJsonParameter("{vault_saved_query_mail_options}", MailOptions.class, this);
        this.driveOptions = this.executionContext.evalJsonParameter("{vault_saved_query_drive_options}", DriveOptions.class, this);
        this.hangoutsChatOptions = this.executionContext.evalJsonParameter("{vault_saved_query_hangouts_chat_options}", HangoutsChatOptions.class, this);
        this.voiceOptions = this.executionContext.evalJsonParameter("{vault_saved_query_voice_options}", VoiceOptions.class, this);
    }

    /**
     * Calculates and returns the progress percentage of the saved query creation.
     *
     * @return a double representing the percentage of completion of the processing.
     */
    @Override
    protected double getPercentageComplete() {
        return getProcessedItemsPercentageComplete(3);
    }

    @Override
    public String getPrintablePercentageComplete() {
        // The processed-item count is appended only during stage 1 and only when there are stage
        // items. The " / " separator is added only if the parent text is non-empty.
        String result = super.getPrintablePercentageComplete();
        if (stageItems > 0) {
            if (!result.isEmpty()) {
                result += " / ";
            }
            if (stageId == 1) {
                result += iu.getNumeralString("VaultCreateSavedQueriesOperation.Progress.ItemsProcessed", processedItems.get());
            }
        }
        return result;
    }
}
