/*
 * Builds one shared, lazily created registry of toolbar and menu icons. Construction first fills a
 * map from operation alias names to icon types, then records a resource path for each icon type
 * and loads a PNG image of each type at each of four sizes into a size-keyed cache. Callers get
 * the registry through getInstance and then look up icons by type and size, read the raw path, or
 * get a resource's bytes as Base64 text for embedding. A separate cache holds system icons per
 * file extension, filled on demand by creating and deleting a temporary file with that extension.
 */
package com.ralravia.automate.utils.ui;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.IOUtils;

/**
 * Utility to get icons
 *
 */
public class Icons {

    /**
     * Class-level logger; load failures for single icons and extension lookups are reported
     * through it at info or warn level instead of being thrown.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Icons.class);

    /**
     * For use throughout to translate text
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Singleton instance
     */
    private static Icons instance = null;

    /**
     * A cache of file extension icons.
     */
    private Map<String, Icon> extensionIcons = new HashMap<String, Icon>();

    /**
     * Icons by size, then by icon type.
     */
    private Map<Integer, Map<IconType, Icon>> icons = new HashMap<Integer, Map<IconType, Icon>>();
    /**
     * Resource path per icon type, filled once during construction. The stored value is always the
     * .svg path; the image loader swaps the suffix for .png at load time, while getIconUrl and
     * getImageBase64(IconType) hand out the .svg path as stored.
     */
    private Map<IconType, String> iconURLs = new HashMap<IconType, String>();

    /**
     * Every icon type is loaded once per entry here, so this array sets the keys of the icons map.
     * 16 is the menu size and also the fallback used by getIcon(IconType, int) when a requested
     * size has no map; 18 is the default used by getIcon(IconType).
     */
    private static final int[] sizes = {0, 16, 18, 80};

    /**
     * Mapping from operation alias to an icon type.
     */
    private final transient Map<String, IconType> operationIcons = new HashMap<>();

    /**
     * Creates the icon registry.
     */
    private Icons() {
        // Runs inside the private constructor, which only getInstance calls, so both maps are
        // fully populated before the instance is published to any caller.
        initializeOperationIcons();
        // Loads every registered image eagerly; the cost is paid once, on the first getInstance
        // call, not on each lookup.
        initalizeIconImages();
    }

    /**
     * Returns the live map itself rather than a copy, so any change a caller makes is seen by
     * every other user of the singleton. Keys are the name() strings of OperationAlias constants,
     * so a lookup must use exactly that form; an alias never put here yields null from the map.
     */
    public Map<String, IconType> getOperationIcons() {
        return operationIcons;
    }

    /**
     * Reads icons into memory.
     */
    private void initalizeIconImages() {

        // Logged once per process, since this method only runs from the constructor of the
        // singleton.
        LOGGER.info("Initializing icons");

        // Each put records the .svg path for a type. Every path put below ends in .svg, so the
        // placeholder substitution in the load loop only comes into play if an entry without that
        // suffix is added; a matching .png must also exist beside each path, because that is the
        // file actually read.
        iconURLs.put(IconType.ADD_EVIDENCE, "/icons/EvidenceAdd.svg");
        iconURLs.put(IconType.EVIDENCE, "/icons/Evidence.svg");
        iconURLs.put(IconType.ADD_EVIDENCE_REPOSITORY, "/icons/EvidenceRepositoryAdd.svg");
        iconURLs.put(IconType.RESCAN_EVIDENCE_REPOSITORIES, "/icons/EvidenceRepositoryRescan.svg");
        iconURLs.put(IconType.TAG, "/icons/TagAdd.svg");
        iconURLs.put(IconType.UNTAG, "/icons/TagRemove.svg");
        iconURLs.put(IconType.ASSIGN_CUSTODIAN, "/icons/CustodianAdd.svg");
        iconURLs.put(IconType.CONFIGURE_PARAMETERS, "/icons/Configuration.svg");
        iconURLs.put(IconType.CONFIGURE_NUIX, "/icons/ConfigureNuix.svg");
        iconURLs.put(IconType.ADD_TO_PRODUCTION_SET, "/icons/ProductionSetAdd.svg");
        iconURLs.put(IconType.DELETE_PRODUCTION_SET, "/icons/ProductionSetDelete.svg");
        iconURLs.put(IconType.ADD_ITEMS_TO_DIGEST_LIST, "/icons/HashAdd.svg");
        iconURLs.put(IconType.REMOVE_ITEMS_FROM_DIGEST_LIST, "/icons/HashRemove.svg");
        iconURLs.put(IconType.MANAGE_DIGEST_LISTS, "/icons/HashSettings.svg");
        iconURLs.put(IconType.DELETE_DIGEST_LIST, "/icons/HashDelete.svg");
        iconURLs.put(IconType.DIGEST_LIST_EXPORT, "/icons/HashExport.svg");
        iconURLs.put(IconType.DIGEST_LIST_IMPORT, "/icons/HashImport.svg");
        iconURLs.put(IconType.EXCLUDE, "/icons/ExclusionAdd.svg");
        iconURLs.put(IconType.INCLUDE, "/icons/ExclusionRemove.svg");
        iconURLs.put(IconType.EXPORT, "/icons/PackageExport.svg");
        iconURLs.put(IconType.ADD_TO_ITEM_SET, "/icons/ItemSetAdd.svg");
        iconURLs.put(IconType.REMOVE_FROM_ITEM_SET, "/icons/ItemSetRemove.svg");
        iconURLs.put(IconType.DELETE_ITEM_SET, "/icons/ItemSetDelete.svg");
        iconURLs.put(IconType.RELOAD_ITEMS, "/icons/EvidenceReload.svg");
        iconURLs.put(IconType.REPLACE_ITEMS, "/icons/EvidenceReplace.svg");
        iconURLs.put(IconType.DELETE_ITEMS, "/icons/EvidenceDelete.svg");
        iconURLs.put(IconType.ADD_ITEMS_TO_CLUSTER_RUN, "/icons/ClusterAdd.svg");
        iconURLs.put(IconType.POPULATE_ALL_ALTERNATE_FIELDS, "/icons/Link.svg");
        iconURLs.put(IconType.DATE_RANGE_FILTER,"/icons/Calendar.svg");
        iconURLs.put(IconType.OCR,"/icons/Ocr.svg");
        iconURLs.put(IconType.OCR_CONFIGURATION,"/icons/OcrConfiguration.svg");
        iconURLs.put(IconType.REMOVE_TEXT,"/icons/OcrRemove.svg");
        iconURLs.put(IconType.REPLACE_TEXT,"/icons/OcrReplace.svg");
        iconURLs.put(IconType.REDACT_TEXT,"/icons/OcrRedact.svg");
        iconURLs.put(IconType.REPORT,"/icons/Report.svg");
        iconURLs.put(IconType.MARKDOWN_REPORT,"/icons/ReportMarkdown.svg");
        iconURLs.put(IconType.NOTIFY,"/icons/Notify.svg");
        iconURLs.put(IconType.EMAIL_ADDRESS,"/icons/EmailAt.svg");
        // Several types share one file: SCRIPT_GENERIC and RUN_EXTERNAL_APPLICATION both use
        // Run.svg, as do the two ECC collection types with Ecc.svg and UNKNOWN and PLACEHOLDER
        // with Placeholder.svg. Each type is still loaded separately, giving its own Icon object
        // per size.
        iconURLs.put(IconType.SCRIPT_GENERIC,"/icons/Run.svg");
        iconURLs.put(IconType.POWERSHELL,"/icons/PowerShell.svg");
        iconURLs.put(IconType.CALL_API,"/icons/CallApi.svg");
        iconURLs.put(IconType.RUN_EXTERNAL_APPLICATION,"/icons/Run.svg");
        iconURLs.put(IconType.SWITCH_LICENCE,"/icons/LicenceSwitch.svg");
        iconURLs.put(IconType.METADATA_REMOVE,"/icons/MetadataRemove.svg");
        iconURLs.put(IconType.METADATA_IMPORT,"/icons/MetadataImport.svg");
        iconURLs.put(IconType.METADATA_EXPORT,"/icons/MetadataExport.svg");
        iconURLs.put(IconType.METADATA_TO_SQL,"/icons/MetadataToSql.svg");
        iconURLs.put(IconType.SQL_COMMAND,"/icons/SqlCommand.svg");
        iconURLs.put(IconType.METADATA_FROM_SQL,"/icons/MetadataFromSql.svg");
        iconURLs.put(IconType.EXPORT_ITEMS,"/icons/ExportItems.svg");
        iconURLs.put(IconType.SEARCH,"/icons/Search.svg");
        // The logo entries live under /logo rather than /icons; the loader treats them the same
        // way, so a Logo PNG is expected under /logo as well.
        iconURLs.put(IconType.LOGO,"/logo/neo_automate.svg");
        iconURLs.put(IconType.PRINT,"/icons/Print.svg");
        iconURLs.put(IconType.SIMPLE_CASE,"/icons/Case.svg");
        iconURLs.put(IconType.COMPOUND_CASE,"/icons/CaseCompoundAdd.svg");
        iconURLs.put(IconType.CASE_EXPORT,"/icons/CaseExport.svg");
        iconURLs.put(IconType.RELATIVITY,"/icons/Relativity.svg");
        iconURLs.put(IconType.RELATIVITY_PROCESS,"/icons/RelativityProcess.svg");
        iconURLs.put(IconType.RELATIVITY_API,"/icons/RelativityApi.svg");
        iconURLs.put(IconType.RELATIVITY_CLIENT,"/icons/RelativityClient.svg");
        iconURLs.put(IconType.RELATIVITY_CONFIGURATION,"/icons/RelativityConfiguration.svg");
        iconURLs.put(IconType.RELATIVITY_MATTER,"/icons/RelativityMatter.svg");
        iconURLs.put(IconType.RELATIVITY_METADATA,"/icons/RelativityMetadata.svg");
        iconURLs.put(IconType.RELATIVITY_PERMISSIONS,"/icons/RelativityPermissions.svg");
        iconURLs.put(IconType.RELATIVITY_PRINT,"/icons/RelativityPrint.svg");
        iconURLs.put(IconType.RELATIVITY_SCRIPT,"/icons/RelativityScript.svg");
        iconURLs.put(IconType.RELATIVITY_SEARCH,"/icons/RelativitySearch.svg");
        iconURLs.put(IconType.RELATIVITY_USER,"/icons/RelativityUser.svg");
        iconURLs.put(IconType.RELATIVITY_WORKSPACE,"/icons/RelativityWorkspace.svg");
        iconURLs.put(IconType.NLP,"/icons/Nlp.svg");
        iconURLs.put(IconType.NLP_CONFIGURE,"/icons/NlpConfiguration.svg");
        iconURLs.put(IconType.DISCOVER,"/icons/Discover.svg");
        iconURLs.put(IconType.DISCOVER_CONFIGURE,"/icons/DiscoverConfiguration.svg");
        iconURLs.put(IconType.WORD_LIST_EXPORT,"/icons/WordListExport.svg");
        iconURLs.put(IconType.FIND_ITEMS_WITH_WORDS,"/icons/FindItemsWithWords.svg");
        iconURLs.put(IconType.CLOSE_NUIX,"/icons/NuixClose.svg");
        iconURLs.put(IconType.CLOSE_CASE,"/icons/CaseClose.svg");
        iconURLs.put(IconType.POPULATE_BINARY_STORE,"/icons/Binary.svg");
        iconURLs.put(IconType.GOOGLE,"/icons/Google.svg");
        iconURLs.put(IconType.SCAN_STATISTICS,"/icons/ScanStatistics.svg");
        iconURLs.put(IconType.BRAINSPACE,"/icons/Brainspace.svg");
        iconURLs.put(IconType.BRAINSPACE_COMMAND,"/icons/BrainspaceCommand.svg");
        iconURLs.put(IconType.BRAINSPACE_IMPORT,"/icons/BrainspaceImport.svg");
        iconURLs.put(IconType.BRAINSPACE_EXPORT,"/icons/BrainspaceExport.svg");
        iconURLs.put(IconType.BRAINSPACE_SETTINGS,"/icons/BrainspaceSettings.svg");
        iconURLs.put(IconType.BRAINSPACE_TAG,"/icons/BrainspaceTag.svg");
        iconURLs.put(IconType.ELASTIC,"/icons/Elastic.svg");
        iconURLs.put(IconType.ELASTIC_SETTINGS,"/icons/ElasticSettings.svg");
        iconURLs.put(IconType.ELASTIC_EXPORT,"/icons/ElasticExport.svg");
        iconURLs.put(IconType.PURVIEW_CONFIGURE_CONNECTION,"/icons/PurviewConfigureConnection.svg");
        iconURLs.put(IconType.PURVIEW_USE_CASE,"/icons/PurviewUseCase.svg");
        iconURLs.put(IconType.PURVIEW_UPDATE_CASE_SETTINGS,"/icons/PurviewUpdateCaseSettings.svg");
        iconURLs.put(IconType.PURVIEW_MANAGE_CASE,"/icons/PurviewManageCase.svg");
        iconURLs.put(IconType.PURVIEW_ADD_CUSTODIAL_DATA_SOURCES,"/icons/PurviewAddCustodialDataSources.svg");
        iconURLs.put(IconType.PURVIEW_RELEASE_CUSTODIANS,"/icons/PurviewReleaseCustodians.svg");
        iconURLs.put(IconType.PURVIEW_ADD_NON_CUSTODIAL_DATA_SOURCES,"/icons/PurviewAddNonCustodialDataSources.svg");
        iconURLs.put(IconType.PURVIEW_RELEASE_NON_CUSTODIAL_DATA_SOURCES,"/icons/PurviewReleaseNonCustodialDataSources.svg");
        iconURLs.put(IconType.PURVIEW_CONVERT_CDS,"/icons/PurviewConvertCds.svg");
        iconURLs.put(IconType.PURVIEW_APPLY_HOLD_TO_CUSTODIANS,"/icons/PurviewApplyHoldToCustodians.svg");
        iconURLs.put(IconType.PURVIEW_REMOVE_HOLD_FROM_CUSTODIANS,"/icons/PurviewRemoveHoldFromCustodians.svg");
        iconURLs.put(IconType.PURVIEW_APPLY_HOLD_TO_NON_CUSTODIAL_DATA_SOURCES,"/icons/PurviewApplyHoldToNonCustodialDataSources.svg");
        iconURLs.put(IconType.PURVIEW_REMOVE_HOLD_FROM_NON_CUSTODIAL_DATA_SOURCES,"/icons/PurviewRemoveHoldFromNonCustodialDataSources.svg");
        iconURLs.put(IconType.PURVIEW_ADD_TO_SEARCH,"/icons/PurviewAddToSearch.svg");
        iconURLs.put(IconType.PURVIEW_DELETE_SEARCH,"/icons/PurviewDeleteSearch.svg");
        iconURLs.put(IconType.PURVIEW_ESTIMATE_SEARCH_STATISTICS,"/icons/PurviewEstimateSearchStatistics.svg");
        iconURLs.put(IconType.PURVIEW_EXPORT_SEARCH,"/icons/PurviewExportSearch.svg");
        iconURLs.put(IconType.PURVIEW_ADD_TO_REVIEW_SET, "/icons/PurviewAddToReviewSet.svg");
        iconURLs.put(IconType.PURVIEW_CREATE_REVIEW_SET_QUERY, "/icons/PurviewCreateReviewSetQuery.svg");
        iconURLs.put(IconType.PURVIEW_DELETE_REVIEW_SET_QUERY, "/icons/PurviewDeleteReviewSetQuery.svg");
        iconURLs.put(IconType.PURVIEW_EXPORT_REVIEW_SET, "/icons/PurviewExportReviewSet.svg");
        iconURLs.put(IconType.PURVIEW_SET_EXPORT, "/icons/PurviewSetExport.svg");
        iconURLs.put(IconType.PURVIEW_DOWNLOAD_EXPORT, "/icons/PurviewDownloadExport.svg");
        iconURLs.put(IconType.PURVIEW_QUERY_OBJECTS, "/icons/PurviewQueryObjects.svg");
        iconURLs.put(IconType.NUIX_LOGICAL_IMAGE, "/icons/NuixLogicalImage.svg");
        iconURLs.put(IconType.AZURE_STORAGE_ACCOUNT_CONFIGURE_CONNECTION, "/icons/AzureStorageAccountConfigureConnection.svg");
        iconURLs.put(IconType.AZURE_STORAGE_ACCOUNT_CREATE_CONTAINER, "/icons/AzureStorageAccountCreateContainer.svg");
        iconURLs.put(IconType.AZURE_STORAGE_ACCOUNT_DELETE_CONTAINER, "/icons/AzureStorageAccountDeleteContainer.svg");
        iconURLs.put(IconType.AZURE_STORAGE_ACCOUNT_GENERATE_SAS_TOKEN, "/icons/AzureStorageAccountGenerateSasToken.svg");
        iconURLs.put(IconType.AZURE_CONTAINER_DOWNLOAD, "/icons/AzureContainerDownload.svg");
        iconURLs.put(IconType.AZURE_CONTAINER_COPY, "/icons/AzureContainerCopy.svg");
        iconURLs.put(IconType.CONVERT_PURVIEW_EXPORT, "/icons/ConvertPurviewExport.svg");
        iconURLs.put(IconType.ECC_CONFIGURE_CONNECTION, "/icons/EccConfigureConnection.svg");
        iconURLs.put(IconType.ECC_SET_CASE, "/icons/EccSetCase.svg");
        iconURLs.put(IconType.ECC_SET_CONFIGURATION, "/icons/EccSetConfiguration.svg");
        iconURLs.put(IconType.ECC_DEPLOY_AGENTS, "/icons/EccDeployAgents.svg");
        iconURLs.put(IconType.ECC_SET_COLLECTION_SOURCES, "/icons/Ecc.svg");
        iconURLs.put(IconType.ECC_SUBMIT_COLLECTION, "/icons/Ecc.svg");
        iconURLs.put(IconType.ECC_REMOVE_AGENTS, "/icons/EccRemoveAgents.svg");
        iconURLs.put(IconType.VAULT_CONFIGURE_CONNECTION, "/icons/VaultConfigureConnection.svg");
        iconURLs.put(IconType.VAULT_SET_MATTER, "/icons/VaultSetMatter.svg");
        iconURLs.put(IconType.VAULT_CREATE_SAVED_QUERIES, "/icons/VaultCreateSavedQueries.svg");
        iconURLs.put(IconType.VAULT_EXPORT_SAVED_QUERIES, "/icons/VaultExportSavedQueries.svg");
        iconURLs.put(IconType.VAULT_SET_EXPORTS, "/icons/VaultSetExports.svg");
        iconURLs.put(IconType.VAULT_DOWNLOAD_EXPORTS, "/icons/VaultDownloadExports.svg");
        iconURLs.put(IconType.VAULT_ADD_HOLDS, "/icons/VaultAddHolds.svg");
        iconURLs.put(IconType.VAULT_REMOVE_LOCATIONS_FROM_HOLDS, "/icons/VaultRemoveLocationsFromHolds.svg");
        iconURLs.put(IconType.VAULT_MANAGE_MATTER, "/icons/VaultManageMatter.svg");
        iconURLs.put(IconType.VERITONE_CONFIGURE_CONNECTION, "/icons/VeritoneConfigureConnection.svg");
        iconURLs.put(IconType.VERITONE_TRANSLATE_ITEMS, "/icons/VeritoneTranslateItems.svg");
        iconURLs.put(IconType.VERITONE_TRANSCRIBE_ITEMS, "/icons/VeritoneTranscribeItems.svg");
        // UNKNOWN points at the same placeholder file as PLACEHOLDER, so an unrecognised type
        // still draws the generic image rather than nothing.
        iconURLs.put(IconType.UNKNOWN, "/icons/Placeholder.svg");
        iconURLs.put(IconType.PLACEHOLDER,"/icons/Placeholder.svg");
        iconURLs.put(IconType.NOTES,"/icons/Notes.svg");
        iconURLs.put(IconType.JOB_PAUSED,"/icons/JobPaused.svg");
        iconURLs.put(IconType.JOB_QUEUED,"/icons/JobQueued.svg");
        iconURLs.put(IconType.JOB_STARTED,"/icons/JobStarted.svg");
        iconURLs.put(IconType.JOB_STOPPED,"/icons/JobStopped.svg");
        iconURLs.put(IconType.CANCELLED,"/icons/Cancelled.svg");
        iconURLs.put(IconType.JOB_MODIFIED,"/icons/JobModified.svg");
        iconURLs.put(IconType.ERROR,"/icons/Error.svg");
        iconURLs.put(IconType.SOFT_ERROR,"/icons/SoftError.svg");
        iconURLs.put(IconType.SUCCESS,"/icons/Success.svg");
        iconURLs.put(IconType.WARNING,"/icons/Warning.svg");
        iconURLs.put(IconType.WARNING_RESOLVED,"/icons/WarningResolved.svg");
        iconURLs.put(IconType.INFO,"/icons/Info.svg");
        iconURLs.put(IconType.ADD_ITEMS_TO_FOLDER,"/icons/AddItemsToFolder.svg");
        iconURLs.put(IconType.REMOVE_ITEMS_FROM_FOLDER,"/icons/RemoveItemsFromFolder.svg");
        iconURLs.put(IconType.ASSIGN_FOLDERS_TO_GROUP,"/icons/AssignFoldersToGroup.svg");
        iconURLs.put(IconType.GRAPH_CONFIGURE,"/icons/GraphConfigure.svg");
        iconURLs.put(IconType.GRAPH_PROMOTE,"/icons/GraphPromote.svg");
        iconURLs.put(IconType.GRAPH,"/icons/Graph.svg");
        iconURLs.put(IconType.GEN_AI_CONFIGURE,"/icons/GenAiConfigure.svg");
        iconURLs.put(IconType.GEN_AI_PROMPT,"/icons/GenAiPrompt.svg");
        iconURLs.put(IconType.GEN_AI_ENTITIES,"/icons/GenAiEntities.svg");
        iconURLs.put(IconType.REMOVE_ENTITIES,"/icons/EntitiesRemove.svg");
        iconURLs.put(IconType.GEN_AI_PROMPT_DOCUMENT_SET,"/icons/GenAiPromptDocumentSet.svg");
        iconURLs.put(IconType.GEN_AI_TRANSCRIBE,"/icons/GenAiTranscribe.svg");
        iconURLs.put(IconType.GEN_AI_CHAIN,"/icons/GenAiChain.svg");
        iconURLs.put(IconType.GEN_AI_COUNT,"/icons/GenAiCount.svg");
        iconURLs.put(IconType.GEN_AI,"/icons/GenAi.svg");
        iconURLs.put(IconType.SEMANTIC_CONFIGURE,"/icons/SemanticConfigure.svg");
        iconURLs.put(IconType.SEMANTIC_SEARCH,"/icons/SemanticSearch.svg");
        iconURLs.put(IconType.FILE,"/icons/File.svg");
        iconURLs.put(IconType.FOLDER,"/icons/Folder.svg");
        // This is the last registration; types put after this point would not be picked up by the
        // load loop only if they were added after it runs, since the loop iterates whatever keys
        // are present when it starts.
        iconURLs.put(IconType.AUTOMATE_WORKFLOW_LOGO,"/logo/neo_automate_dark.svg");

        // Load each icon at the different point sizes.
        for (IconType iconType : iconURLs.keySet()) {
            // Declared outside the try so both catch blocks can log which path was being handled;
            // it is still null if the failure happens before the lookup on the next lines
            // completes.
            String iconUrl = null;
            try {
                // Iteration is over a HashMap key set, so the order in which types load, and the
                // order of any failure messages in the log, is not fixed.
                iconUrl = iconURLs.get(iconType);

                // Use placeholder if not an SVG path
                if (!iconUrl.endsWith(".svg")) {
                    iconUrl = "/icons/Placeholder.svg";
                }

                // One Icon is built per type per size; with the four sizes above, a type that
                // loads fully ends up with four entries, one in each size map.
                for (int size : sizes) {

                    Icon icon;
                    // Each PngIcon is constructed while holding this instance's monitor, so icon
                    // construction never overlaps with any other block that synchronizes on the
                    // registry object.
                    synchronized (this) {
                        try {
                            // String.replace swaps every occurrence of .svg, so for example
                            // /icons/Search.svg becomes /icons/Search.png. The leading slash makes
                            // getResource resolve the name from the classpath root rather than
                            // relative to this class's package; it returns null when no such
                            // resource exists.
                            icon = new PngIcon(getClass().getResource(iconUrl.replace(".svg", ".png")), size);
                        } catch (Throwable e) {
                            // Any failure while building a single icon, including an Error, is
                            // logged and that size is skipped for this icon type. Loading goes on
                            // with the remaining sizes and icon types.
                            LOGGER.info("Cannot load icon " + iconType + " from iconUrl " + iconUrl, e);
                            // Skips the two puts below, so this type simply has no entry at this
                            // size; getIcon then returns null for that combination rather than a
                            // broken image.
                            continue;
                        }
                    }

                    // The inner map for a size is created on the first icon that loads at that
                    // size. If every load at a size fails, no map exists for it at all, and
                    // getIcon falls back to the 16 map for requests at that size.
                    icons.putIfAbsent(size, new HashMap<>());
                    // Later loads at the same size and type would overwrite, but each type appears
                    // once in the key set, so each slot is written at most once.
                    icons.get(size).put(iconType, icon);
                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in handling one type, outside the per-size
                // catch, abandons the remaining sizes for that type only; the outer loop then
                // continues with the next type.
                LOGGER.info("Cannot load icon " + iconType + " from iconUrl " + iconUrl, e);
            }
        }
    }

    /**
     * Populates the icon map.
     * 
     */
    private void initializeOperationIcons() {
        // Keys are built with name() so the map can be keyed by plain strings; both CONFIGURATION
        // and CONFIGURE_PARAMETERS lead to the same icon type, as many aliases below also share
        // one type.
        operationIcons.put(OperationAlias.CONFIGURATION.name(), IconType.CONFIGURE_PARAMETERS);
        operationIcons.put(OperationAlias.CONFIGURE_PARAMETERS.name(), IconType.CONFIGURE_PARAMETERS);
        operationIcons.put(OperationAlias.CONFIGURE_NUIX_ENGINE.name(), IconType.CONFIGURE_NUIX);
        // PLACEHOLDER maps to the placeholder image directly, so that alias shows the generic icon
        // by design rather than through a failed lookup.
        operationIcons.put(OperationAlias.PLACEHOLDER.name(), IconType.PLACEHOLDER);
        operationIcons.put(OperationAlias.LOG.name(), IconType.NOTES);
        operationIcons.put(OperationAlias.ADD_EVIDENCE.name(), IconType.ADD_EVIDENCE);
        operationIcons.put(OperationAlias.ADD_EVIDENCE_REPOSITORY.name(), IconType.ADD_EVIDENCE_REPOSITORY);
        operationIcons.put(OperationAlias.ADD_ITEMS_TO_CLUSTER_RUN.name(), IconType.ADD_ITEMS_TO_CLUSTER_RUN);
        operationIcons.put(OperationAlias.ADD_ITEMS_TO_DIGEST_LIST.name(), IconType.ADD_ITEMS_TO_DIGEST_LIST);
        // ADD_TO_COMPOUND_CASE has no icon type of its own and uses COMPOUND_CASE, whose image
        // path is CaseCompoundAdd.svg in the path table.
        operationIcons.put(OperationAlias.ADD_TO_COMPOUND_CASE.name(), IconType.COMPOUND_CASE);
        operationIcons.put(OperationAlias.ADD_TO_ITEMSET.name(), IconType.ADD_TO_ITEM_SET);
        operationIcons.put(OperationAlias.ADD_TO_PRODUCTION_SET.name(), IconType.ADD_TO_PRODUCTION_SET);
        // Both metadata-assignment aliases share METADATA_IMPORT, so changing that type's image
        // changes both operations' icons together.
        operationIcons.put(OperationAlias.ASSIGN_CUSTOM_METADATA.name(), IconType.METADATA_IMPORT);
        operationIcons.put(OperationAlias.ASSIGN_DATA_SET_METADATA.name(), IconType.METADATA_IMPORT);
        operationIcons.put(OperationAlias.ASSOCIATE_GOOGLE_VAULT_METADATA.name(), IconType.GOOGLE);
        operationIcons.put(OperationAlias.CASE_SUBSET_EXPORT.name(), IconType.CASE_EXPORT);
        operationIcons.put(OperationAlias.CLOSE_CASE.name(), IconType.CLOSE_CASE);
        operationIcons.put(OperationAlias.CLOSE_NUIX.name(), IconType.CLOSE_NUIX);
        operationIcons.put(OperationAlias.DATE_RANGE_FILTER.name(), IconType.DATE_RANGE_FILTER);
        operationIcons.put(OperationAlias.DELETE_DIGEST_LIST.name(), IconType.DELETE_DIGEST_LIST);
        operationIcons.put(OperationAlias.DELETE_ITEMSET.name(), IconType.DELETE_ITEM_SET);
        operationIcons.put(OperationAlias.DELETE_ITEMS.name(), IconType.DELETE_ITEMS);
        operationIcons.put(OperationAlias.DELETE_PRODUCTION_SET.name(), IconType.DELETE_PRODUCTION_SET);
        operationIcons.put(OperationAlias.ASSIGN_CUSTODIAN.name(), IconType.ASSIGN_CUSTODIAN);
        // DETECT_THREADING_ATTACHMENT_IMPLIED, FILTER_EMAIL and GENERATE_DOMAIN_FIELDS all show
        // the EMAIL_ADDRESS image.
        operationIcons.put(OperationAlias.DETECT_THREADING_ATTACHMENT_IMPLIED.name(), IconType.EMAIL_ADDRESS);
        operationIcons.put(OperationAlias.DIGEST_LIST_EXPORT.name(), IconType.DIGEST_LIST_EXPORT);
        operationIcons.put(OperationAlias.DIGEST_LIST_IMPORT.name(), IconType.DIGEST_LIST_IMPORT);
        operationIcons.put(OperationAlias.EXCLUDE_ITEMS.name(), IconType.EXCLUDE);
        operationIcons.put(OperationAlias.EXPORT_ITEMS.name(), IconType.EXPORT_ITEMS);
        operationIcons.put(OperationAlias.FILTER_EMAIL.name(), IconType.EMAIL_ADDRESS);
        operationIcons.put(OperationAlias.FIND_ITEMS_WITH_WORDS.name(), IconType.FIND_ITEMS_WITH_WORDS);
        operationIcons.put(OperationAlias.GENERATE_DOMAIN_FIELDS.name(), IconType.EMAIL_ADDRESS);
        operationIcons.put(OperationAlias.GENERATE_DUPLICATE_CUSTODIANS_FIELD.name(), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
        operationIcons.put(OperationAlias.GENERATE_DUPLICATE_FIELDS.name(), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
        operationIcons.put(OperationAlias.GENERATE_PRINTED_IMAGES.name(), IconType.PRINT);
        operationIcons.put(OperationAlias.INCLUDE_ITEMS.name(), IconType.INCLUDE);
        operationIcons.put(OperationAlias.LEGAL_EXPORT.name(), IconType.EXPORT);
        operationIcons.put(OperationAlias.LOGICAL_IMAGE_EXPORT.name(), IconType.EXPORT);
        operationIcons.put(OperationAlias.MANAGE_DIGEST_LISTS.name(), IconType.MANAGE_DIGEST_LISTS);
        // MATCH shares TAG with TAG_ITEMS, while SEARCH_AND_TAG further down uses SEARCH instead.
        operationIcons.put(OperationAlias.MATCH.name(), IconType.TAG);
        operationIcons.put(OperationAlias.METADATA_EXPORT.name(), IconType.METADATA_EXPORT);
        operationIcons.put(OperationAlias.METADATA_TO_SQL.name(), IconType.METADATA_TO_SQL);
        operationIcons.put(OperationAlias.NOTIFY.name(), IconType.NOTIFY);
        operationIcons.put(OperationAlias.OCR.name(), IconType.OCR);
        // The OCR, NATIVE_OCR_IMAGES and NATIVE_OCR_ITEMS aliases all resolve to the single OCR
        // type; only CONFIGURE_NATIVE_OCR gets the separate configuration image.
        operationIcons.put(OperationAlias.NATIVE_OCR_IMAGES.name(), IconType.OCR);
        operationIcons.put(OperationAlias.NATIVE_OCR_ITEMS.name(), IconType.OCR);
        operationIcons.put(OperationAlias.GEN_AI_TRANSCRIBE_ITEMS.name(), IconType.GEN_AI_TRANSCRIBE);
        operationIcons.put(OperationAlias.CONFIGURE_NATIVE_OCR.name(), IconType.OCR_CONFIGURATION);
        operationIcons.put(OperationAlias.POPULATE_BINARY_STORE.name(), IconType.POPULATE_BINARY_STORE);
        operationIcons.put(OperationAlias.REPORT.name(), IconType.REPORT);
        operationIcons.put(OperationAlias.MARKDOWN_REPORT.name(), IconType.MARKDOWN_REPORT);
        operationIcons.put(OperationAlias.PROMOTE_TO_DISCOVER.name(), IconType.DISCOVER);
        operationIcons.put(OperationAlias.CONFIGURE_DISCOVER_CONNECTION.name(), IconType.DISCOVER_CONFIGURE);
        operationIcons.put(OperationAlias.DISCOVER_RETRIEVE_METADATA.name(), IconType.DISCOVER);
        operationIcons.put(OperationAlias.CONFIGURE_NLP_CONNECTION.name(), IconType.NLP_CONFIGURE);
        operationIcons.put(OperationAlias.ANALYZE_WITH_NLP.name(), IconType.NLP);
        // Most Relativity aliases fold into a handful of shared types such as RELATIVITY_METADATA,
        // RELATIVITY_SEARCH and RELATIVITY_PERMISSIONS, so an icon type here does not identify one
        // operation.
        operationIcons.put(OperationAlias.LIST_RELATIVITY_DOCUMENTS.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.CREATE_RELATIVITY_FOLDERS.name(), IconType.RELATIVITY_PROCESS);
        operationIcons.put(OperationAlias.RELATIVITY_CSV_OVERLAY.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.RELATIVITY_LOADFILE_UPLOAD.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.RELATIVITY_METADATA_OVERLAY.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.RELATIVITY_PROPERTY_QUERY.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.CONFIGURE_RELATIVITY_CONNECTION.name(), IconType.RELATIVITY_CONFIGURATION);
        operationIcons.put(OperationAlias.SET_RELATIVITY_WORKSPACE.name(), IconType.RELATIVITY_WORKSPACE);
        operationIcons.put(OperationAlias.RELATIVITY_RUN_SCRIPT.name(), IconType.RELATIVITY_SCRIPT);
        operationIcons.put(OperationAlias.RELATIVITY_DELETE_SCRIPT.name(), IconType.RELATIVITY_SCRIPT);
        operationIcons.put(OperationAlias.RELATIVITY_ADD_SCRIPT.name(), IconType.RELATIVITY_SCRIPT);
        operationIcons.put(OperationAlias.RELATIVITY_SET_CLIENT.name(), IconType.RELATIVITY_CLIENT);
        operationIcons.put(OperationAlias.RELATIVITY_SET_MATTER.name(), IconType.RELATIVITY_MATTER);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_GROUP.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_MANAGE_WORKSPACE_GROUPS.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_USERS.name(), IconType.RELATIVITY_USER);
        operationIcons.put(OperationAlias.RELATIVITY_MANAGE_USERS.name(), IconType.RELATIVITY_USER);
        operationIcons.put(OperationAlias.RELATIVITY_MANAGE_GROUP_USERS.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_IMAGES_OVERLAY.name(), IconType.RELATIVITY_PRINT);
        operationIcons.put(OperationAlias.RELATIVITY_MANAGE_DT_SEARCH.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_MANAGE_ANALYTIC_INDEX.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_QUERY_WORKSPACE_GROUP_PERMISSIONS.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_APPLY_WORKSPACE_GROUP_PERMISSIONS.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_COPY_WORKSPACE_GROUP_PERMISSIONS.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_LOAD_DYNAMIC_OBJECTS.name(), IconType.RELATIVITY_METADATA);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_ARM_ARCHIVE.name(), IconType.RELATIVITY_PROCESS);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_ARM_RESTORE.name(), IconType.RELATIVITY_PROCESS);
        operationIcons.put(OperationAlias.RELATIVITY_DELETE_WORKSPACE.name(), IconType.RELATIVITY_WORKSPACE);
        operationIcons.put(OperationAlias.RELATIVITY_RUN_SEARCH_TERM_REPORT.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_EXPORT_SAVED_SEARCH.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_SAVED_SEARCH.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_QUERY_WORKSPACE_OVERWRITTEN_PERMISSION.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_APPLY_WORKSPACE_OVERWRITTEN_PERMISSION.name(), IconType.RELATIVITY_PERMISSIONS);
        operationIcons.put(OperationAlias.RELATIVITY_CALL_GENERIC_API.name(), IconType.RELATIVITY_API);
        operationIcons.put(OperationAlias.RELATIVITY_DELETE_SAVED_SEARCH.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_RUN_IMAGING_SET.name(), IconType.RELATIVITY_PRINT);
        operationIcons.put(OperationAlias.RELATIVITY_RUN_OCR_SET.name(), IconType.RELATIVITY_PRINT);
        operationIcons.put(OperationAlias.RELATIVITY_DELETE_INDEX.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_ANALYTICS_INDEX.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_RUN_SAVED_SEARCH.name(), IconType.RELATIVITY_SEARCH);
        operationIcons.put(OperationAlias.RELATIVITY_EXPORT_VIEW.name(), IconType.RELATIVITY_PRINT);
        operationIcons.put(OperationAlias.RELATIVITY_CREATE_PRODUCTION_SET.name(), IconType.RELATIVITY_PRINT);
        // RELATIVITY_RUN_PRODUCTION_SET uses the script image while
        // RELATIVITY_CREATE_PRODUCTION_SET above uses the print image.
        operationIcons.put(OperationAlias.RELATIVITY_RUN_PRODUCTION_SET.name(), IconType.RELATIVITY_SCRIPT);
        operationIcons.put(OperationAlias.CONFIGURE_ECC_CONNECTION.name(), IconType.ECC_CONFIGURE_CONNECTION);
        operationIcons.put(OperationAlias.SET_ECC_CASE.name(), IconType.ECC_SET_CASE);
        operationIcons.put(OperationAlias.SET_ECC_COLLECTION_CONFIGURATION.name(), IconType.ECC_SET_CONFIGURATION);
        operationIcons.put(OperationAlias.ADD_COLLECTION_SOURCES_TO_ECC_COLLECTION.name(), IconType.ECC_SET_COLLECTION_SOURCES);
        operationIcons.put(OperationAlias.DEPLOY_ECC_AGENTS.name(), IconType.ECC_DEPLOY_AGENTS);
        operationIcons.put(OperationAlias.SUBMIT_ECC_COLLECTION.name(), IconType.ECC_SUBMIT_COLLECTION);
        operationIcons.put(OperationAlias.REMOVE_ECC_AGENTS.name(), IconType.ECC_REMOVE_AGENTS);
        // RESOLVE_USERS_TO_COMPUTERS reuses the ECC_SUBMIT_COLLECTION type, which in turn points
        // at the shared Ecc.svg path.
        operationIcons.put(OperationAlias.RESOLVE_USERS_TO_COMPUTERS.name(), IconType.ECC_SUBMIT_COLLECTION);
        operationIcons.put(OperationAlias.QUERY_FROM_SQL.name(), IconType.METADATA_FROM_SQL);
        operationIcons.put(OperationAlias.REDACT_TEXT.name(), IconType.REDACT_TEXT);
        operationIcons.put(OperationAlias.RELOAD_ITEMS.name(), IconType.RELOAD_ITEMS);
        operationIcons.put(OperationAlias.REMOVE_CUSTOM_METADATA.name(), IconType.METADATA_REMOVE);
        operationIcons.put(OperationAlias.REMOVE_FROM_ITEMSET.name(), IconType.REMOVE_FROM_ITEM_SET);
        operationIcons.put(OperationAlias.REMOVE_ITEMS_FROM_DIGEST_LIST.name(), IconType.REMOVE_ITEMS_FROM_DIGEST_LIST);
        operationIcons.put(OperationAlias.REMOVE_TEXT.name(), IconType.REMOVE_TEXT);
        operationIcons.put(OperationAlias.REPLACE_ITEMS.name(), IconType.REPLACE_ITEMS);
        operationIcons.put(OperationAlias.REPLACE_TEXT.name(), IconType.REPLACE_TEXT);
        operationIcons.put(OperationAlias.RESCAN_EVIDENCE_REPOSITORIES.name(), IconType.RESCAN_EVIDENCE_REPOSITORIES);
        operationIcons.put(OperationAlias.RUN_EXTERNAL_APPLICATION.name(), IconType.RUN_EXTERNAL_APPLICATION);
        operationIcons.put(OperationAlias.SCAN_CASE_STATISTICS.name(), IconType.SCAN_STATISTICS);
        operationIcons.put(OperationAlias.USE_BRAINSPACE_DATASET.name(), IconType.BRAINSPACE_SETTINGS);
        operationIcons.put(OperationAlias.BRAINSPACE_BUILD_DATASET.name(), IconType.BRAINSPACE_COMMAND);
        operationIcons.put(OperationAlias.LOAD_ITEMS_TO_BRAINSPACE.name(), IconType.BRAINSPACE_EXPORT);
        operationIcons.put(OperationAlias.RETRIEVE_METADATA_FROM_BRAINSPACE.name(), IconType.BRAINSPACE_IMPORT);
        operationIcons.put(OperationAlias.PROPAGATE_TAGS_TO_BRAINSPACE.name(), IconType.BRAINSPACE_TAG);
        operationIcons.put(OperationAlias.ES_CONFIGURE.name(), IconType.ELASTIC_SETTINGS);
        operationIcons.put(OperationAlias.ES_EXPORT.name(), IconType.ELASTIC_EXPORT);
        operationIcons.put(OperationAlias.PURVIEW_CONFIGURE_CONNECTION.name(), IconType.PURVIEW_CONFIGURE_CONNECTION);
        operationIcons.put(OperationAlias.SET_PURVIEW_CASE.name(), IconType.PURVIEW_USE_CASE);
        operationIcons.put(OperationAlias.PURVIEW_UPDATE_CASE_SETTINGS.name(), IconType.PURVIEW_UPDATE_CASE_SETTINGS);
        operationIcons.put(OperationAlias.PURVIEW_MANAGE_CASE.name(), IconType.PURVIEW_MANAGE_CASE);
        operationIcons.put(OperationAlias.PURVIEW_ADD_CUSTODIAL_DATA_SOURCES.name(), IconType.PURVIEW_ADD_CUSTODIAL_DATA_SOURCES);
        operationIcons.put(OperationAlias.PURVIEW_RELEASE_CUSTODIANS.name(), IconType.PURVIEW_RELEASE_CUSTODIANS);
        operationIcons.put(OperationAlias.PURVIEW_ADD_NON_CUSTODIAL_DATA_SOURCES.name(), IconType.PURVIEW_ADD_NON_CUSTODIAL_DATA_SOURCES);
        operationIcons.put(OperationAlias.PURVIEW_RELEASE_NON_CUSTODIAL_DATA_SOURCES.name(), IconType.PURVIEW_RELEASE_NON_CUSTODIAL_DATA_SOURCES);
        operationIcons.put(OperationAlias.PURVIEW_APPLY_HOLD_TO_CUSTODIANS.name(), IconType.PURVIEW_APPLY_HOLD_TO_CUSTODIANS);
        operationIcons.put(OperationAlias.PURVIEW_REMOVE_HOLD_FROM_CUSTODIANS.name(), IconType.PURVIEW_REMOVE_HOLD_FROM_CUSTODIANS);
        operationIcons.put(OperationAlias.PURVIEW_APPLY_HOLD_TO_NON_CUSTODIAL_DATA_SOURCES.name(), IconType.PURVIEW_APPLY_HOLD_TO_NON_CUSTODIAL_DATA_SOURCES);
        operationIcons.put(OperationAlias.PURVIEW_REMOVE_HOLD_FROM_NON_CUSTODIAL_DATA_SOURCES.name(), IconType.PURVIEW_REMOVE_HOLD_FROM_NON_CUSTODIAL_DATA_SOURCES);
        operationIcons.put(OperationAlias.PURVIEW_ADD_TO_SEARCH.name(), IconType.PURVIEW_ADD_TO_SEARCH);
        operationIcons.put(OperationAlias.PURVIEW_DELETE_SEARCH.name(), IconType.PURVIEW_DELETE_SEARCH);
        operationIcons.put(OperationAlias.PURVIEW_ESTIMATE_SEARCH_STATISTICS.name(), IconType.PURVIEW_ESTIMATE_SEARCH_STATISTICS);
        operationIcons.put(OperationAlias.PURVIEW_EXPORT_SEARCH.name(), IconType.PURVIEW_EXPORT_SEARCH);
        operationIcons.put(OperationAlias.PURVIEW_ADD_TO_REVIEW_SET.name(), IconType.PURVIEW_ADD_TO_REVIEW_SET);
        operationIcons.put(OperationAlias.PURVIEW_CREATE_REVIEW_SET_QUERY.name(), IconType.PURVIEW_CREATE_REVIEW_SET_QUERY);
        operationIcons.put(OperationAlias.PURVIEW_DELETE_REVIEW_SET_QUERY.name(), IconType.PURVIEW_DELETE_REVIEW_SET_QUERY);
        operationIcons.put(OperationAlias.PURVIEW_EXPORT_REVIEW_SET.name(), IconType.PURVIEW_EXPORT_REVIEW_SET);
        operationIcons.put(OperationAlias.PURVIEW_SET_EXPORT.name(), IconType.PURVIEW_SET_EXPORT);
        operationIcons.put(OperationAlias.PURVIEW_DOWNLOAD_EXPORT.name(), IconType.PURVIEW_DOWNLOAD_EXPORT);
        operationIcons.put(OperationAlias.PURVIEW_QUERY_OBJECTS.name(), IconType.PURVIEW_QUERY_OBJECTS);
        operationIcons.put(OperationAlias.CREATE_NUIX_LOGICAL_IMAGE.name(), IconType.NUIX_LOGICAL_IMAGE);
        operationIcons.put(OperationAlias.CONVERT_LOADFILE_NUIX_LOGICAL_IMAGE.name(), IconType.NUIX_LOGICAL_IMAGE);
        operationIcons.put(OperationAlias.AZURE_STORAGE_ACCOUNT_CONFIGURE_CONNECTION.name(), IconType.AZURE_STORAGE_ACCOUNT_CONFIGURE_CONNECTION);
        operationIcons.put(OperationAlias.AZURE_STORAGE_ACCOUNT_CREATE_CONTAINER.name(), IconType.AZURE_STORAGE_ACCOUNT_CREATE_CONTAINER);
        operationIcons.put(OperationAlias.AZURE_STORAGE_ACCOUNT_DELETE_CONTAINER.name(), IconType.AZURE_STORAGE_ACCOUNT_DELETE_CONTAINER);
        operationIcons.put(OperationAlias.AZURE_STORAGE_ACCOUNT_GENERATE_SAS_TOKEN.name(), IconType.AZURE_STORAGE_ACCOUNT_GENERATE_SAS_TOKEN);
        operationIcons.put(OperationAlias.AZURE_CONTAINER_DOWNLOAD.name(), IconType.AZURE_CONTAINER_DOWNLOAD);
        operationIcons.put(OperationAlias.AZURE_CONTAINER_COPY.name(), IconType.AZURE_CONTAINER_COPY);
        operationIcons.put(OperationAlias.CONVERT_PURVIEW_CDS.name(), IconType.PURVIEW_CONVERT_CDS);
        // CONVERT_PURVIEW_ADVANCED shares the PURVIEW_CONVERT_CDS type with CONVERT_PURVIEW_CDS;
        // only CONVERT_PURVIEW_EXPORT has its own type.
        operationIcons.put(OperationAlias.CONVERT_PURVIEW_ADVANCED.name(), IconType.PURVIEW_CONVERT_CDS);
        operationIcons.put(OperationAlias.CONVERT_PURVIEW_EXPORT.name(), IconType.CONVERT_PURVIEW_EXPORT);
        operationIcons.put(OperationAlias.VAULT_CONFIGURE_CONNECTION.name(), IconType.VAULT_CONFIGURE_CONNECTION);
        operationIcons.put(OperationAlias.VAULT_SET_MATTER.name(), IconType.VAULT_SET_MATTER);
        operationIcons.put(OperationAlias.VAULT_CREATE_SAVED_QUERIES.name(), IconType.VAULT_CREATE_SAVED_QUERIES);
        operationIcons.put(OperationAlias.VAULT_EXPORT_SAVED_QUERIES.name(), IconType.VAULT_EXPORT_SAVED_QUERIES);
        operationIcons.put(OperationAlias.VAULT_SET_EXPORTS.name(), IconType.VAULT_SET_EXPORTS);
        operationIcons.put(OperationAlias.VAULT_DOWNLOAD_EXPORTS.name(), IconType.VAULT_DOWNLOAD_EXPORTS);
        operationIcons.put(OperationAlias.VAULT_ADD_HOLDS.name(), IconType.VAULT_ADD_HOLDS);
        operationIcons.put(OperationAlias.VAULT_REMOVE_LOCATIONS_FROM_HOLDS.name(), IconType.VAULT_REMOVE_LOCATIONS_FROM_HOLDS);
        operationIcons.put(OperationAlias.VAULT_MANAGE_MATTER.name(), IconType.VAULT_MANAGE_MATTER);
        operationIcons.put(OperationAlias.VERITONE_CONFIGURE_CONNECTION.name(), IconType.VERITONE_CONFIGURE_CONNECTION);
        operationIcons.put(OperationAlias.VERITONE_TRANSLATE_ITEMS.name(), IconType.VERITONE_TRANSLATE_ITEMS);
        operationIcons.put(OperationAlias.VERITONE_TRANSCRIBE_ITEMS.name(), IconType.VERITONE_TRANSCRIBE_ITEMS);
        // For an alias to show an image, its mapped icon type must also have a path registered in
        // initalizeIconImages; otherwise getIcon returns null for it at every size.
        operationIcons.put(OperationAlias.SCRIPT.name(), IconType.SCRIPT_GENERIC);
        operationIcons.put(OperationAlias.POWER_SHELL.name(), IconType.POWERSHELL);
        operationIcons.put(OperationAlias.CALL_API.name(), IconType.CALL_API);
        operationIcons.put(OperationAlias.SEARCH_AND_ASSIGN_CUSTODIAN.name(), IconType.ASSIGN_CUSTODIAN);
        operationIcons.put(OperationAlias.SEARCH_AND_TAG.name(), IconType.SEARCH);
        operationIcons.put(OperationAlias.SQL_COMMAND.name(), IconType.SQL_COMMAND);
        operationIcons.put(OperationAlias.SWITCH_LICENCE.name(), IconType.SWITCH_LICENCE);
        operationIcons.put(OperationAlias.TAG_ITEMS.name(), IconType.TAG);
        operationIcons.put(OperationAlias.TREE_COUNT_SIZE_REPORT.name(), IconType.REPORT);
        operationIcons.put(OperationAlias.UNTAG_ITEMS.name(), IconType.UNTAG);
        operationIcons.put(OperationAlias.USE_CASE.name(), IconType.SIMPLE_CASE);
        operationIcons.put(OperationAlias.USE_DISCOVER_CASE.name(), IconType.DISCOVER);
        operationIcons.put(OperationAlias.WORD_LIST_EXPORT.name(), IconType.WORD_LIST_EXPORT);
        operationIcons.put(OperationAlias.ADD_ITEMS_TO_FOLDER.name(), IconType.ADD_ITEMS_TO_FOLDER);
        operationIcons.put(OperationAlias.REMOVE_ITEMS_FROM_FOLDER.name(), IconType.REMOVE_ITEMS_FROM_FOLDER);
        operationIcons.put(OperationAlias.ASSIGN_FOLDERS_TO_GROUP.name(), IconType.ASSIGN_FOLDERS_TO_GROUP);
        operationIcons.put(OperationAlias.GRAPH_CONFIGURE_CONNECTION.name(), IconType.GRAPH_CONFIGURE);
        operationIcons.put(OperationAlias.GRAPH_PROMOTE.name(), IconType.GRAPH_PROMOTE);
        operationIcons.put(OperationAlias.GEN_AI_CONFIGURE_CONNECTION.name(), IconType.GEN_AI_CONFIGURE);
        operationIcons.put(OperationAlias.GEN_AI_PROMPT_ON_DOCUMENTS.name(), IconType.GEN_AI_PROMPT);
        operationIcons.put(OperationAlias.GEN_AI_PROMPT_ON_DOCUMENT_SET.name(), IconType.GEN_AI_PROMPT_DOCUMENT_SET);
        operationIcons.put(OperationAlias.GEN_AI_CHAIN.name(), IconType.GEN_AI_CHAIN);
        operationIcons.put(OperationAlias.GEN_AI_ESTIMATE_TOKENS.name(), IconType.GEN_AI_COUNT);
        // Prompting on images and on documents share GEN_AI_PROMPT; the document-set variant has
        // its own type.
        operationIcons.put(OperationAlias.GEN_AI_PROMPT_ON_IMAGES.name(), IconType.GEN_AI_PROMPT);
        operationIcons.put(OperationAlias.GEN_AI_EXTRACT_ENTITIES.name(), IconType.GEN_AI_ENTITIES);
        operationIcons.put(OperationAlias.REMOVE_ENTITIES.name(), IconType.REMOVE_ENTITIES);
        operationIcons.put(OperationAlias.SEMANTIC_CONFIGURE.name(), IconType.SEMANTIC_CONFIGURE);
        // SEMANTIC_FIND_SIMILAR_ITEMS uses the SEMANTIC_SEARCH type; the map holds no entry keyed
        // by that type's own name.
        operationIcons.put(OperationAlias.SEMANTIC_FIND_SIMILAR_ITEMS.name(), IconType.SEMANTIC_SEARCH);
    }

    /**
     * Gets the singleton icon registry.
     *
     * @return the singleton
     */
    public static synchronized Icons getInstance() {
        // The method is synchronized, so concurrent first calls cannot build two registries; later
        // calls just return the stored instance.
        if (instance == null) {
            instance = new Icons();
        }
        return instance;
    }

    /**
     * Returns the registered .svg path, not the .png that was actually loaded, and null for a type
     * with no registered path.
     */
    public String getIconUrl(IconType iconType) {
        return iconURLs.get(iconType);
    }

    /**
     * Results are cached under the lower-cased extension, so "PDF" and "pdf" share one entry. A
     * failed lookup stores nothing, so the next call for that extension tries again.
     */
    public Icon getExtensionIcon(final String extension) {
        if (!extensionIcons.containsKey(extension.toLowerCase())) {
            Icon icon = null;
            try {
                // A fresh temporary file with the requested extension gives the operating system
                // something to look up; System.nanoTime in the prefix keeps repeated calls from
                // reusing a name.
                File tempFile = FileUtils.createTempFile("temp" + Long.toString(System.nanoTime()), "." + extension);
                // FileSystemView returns the icon the platform associates with the file, which
                // depends on the extension rather than on the empty file's content.
                icon = FileSystemView.getFileSystemView().getSystemIcon(tempFile);
                extensionIcons.put(extension.toLowerCase(), icon);
                // The temporary file is only needed for the lookup and is removed once the icon is
                // obtained; its return value is not checked.
                tempFile.delete();
                // Returns straight from the try on success, so the cache read at the end is only
                // reached on a cache hit or after an IOException.
                return icon;
            } catch (IOException e) {
                // On an IOException the method falls through to the map read below, which returns
                // null because nothing was stored for this extension.
                LOGGER.warn("Cannot get icon for extension " + extension);
            }
        }
        return extensionIcons.get(extension.toLowerCase());
    }

    /**
     * Menu icons are the 16 size entries.
     */
    public Icon getMenuIcon(IconType iconType) {
        return getIcon(iconType, 16);
    }

    /**
     * Default size is 18, for example a toolbar button asking for IconType.SEARCH receives the 18
     * size Search icon.
     */
    public Icon getIcon(IconType iconType) {
        return getIcon(iconType, 18);
    }

    /**
     * Looks up the size map first, then the type within it. For example getIcon(IconType.SEARCH,
     * 24): 24 is not in the sizes array, so no map exists for it and the 16 map is used, returning
     * the 16 size Search icon.
     */
    public Icon getIcon(IconType iconType, int size) {
        Map<IconType, Icon> sizedIcons = icons.get(size);
        if (sizedIcons == null) {
            sizedIcons = icons.get(16);
        }
        // The containsKey check makes the null return explicit for a type that failed to load at
        // this size or was never registered.
        if (sizedIcons.containsKey(iconType)) {
            return sizedIcons.get(iconType);
        }
        return null;
    }

    /**
     * Encodes the registered .svg file for the type, not the .png used for on-screen icons.
     */
    public String getImageBase64(IconType iconType) {
        return getImageBase64(iconURLs.get(iconType));
    }

    /**
     * Reads the named classpath resource fully and returns its bytes as standard Base64 text, for
     * example for embedding an image inline in generated output. The try-with-resources closes the
     * stream on both success and failure.
     */
    public String getImageBase64(String resourceUrl) {
        try (InputStream iconPngStream = this.getClass().getResourceAsStream(resourceUrl)) {
            byte[] iconByteArray = IOUtils.toByteArray(iconPngStream);
            return Base64.getEncoder().encodeToString(iconByteArray);
        } catch (IOException e) {
            LOGGER.warn("Cannot get base64 content for " + resourceUrl);
        }
        return "";
    }
}
