/*
 * Maps short operation identifiers, such as "tagItems", to display names looked up through
 * InternationalizationUtils for "WorkflowText". Unknown identifiers fall back to the raw
 * identifier. Callers normally use the shared instance from getInstance, but the public
 * constructor also allows separate instances, and each one builds its own copy of the map. The map
 * is filled once, in the constructor, so every display string is fetched when the instance is
 * built and later lookups are plain map reads.
 */
package com.ralravia.automate.utils.general;

import java.util.HashMap;
import java.util.Map;

public class SerializedOperationUtils {
    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static SerializedOperationUtils instance;

    /**
     * Builds the shared instance, and with it the whole translation map, on the first call only;
     * later calls return the same object.
     */
    public static SerializedOperationUtils getInstance() {
        if (instance == null) {
            instance = new SerializedOperationUtils();
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so iu is already set when the
     * constructor fills the map. Assigning it in the constructor after that call would make the
     * first put throw a NullPointerException. The transient modifier keeps it out of Java
     * serialization.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Key is the short operation identifier and value is the display string fetched at
     * construction. If iu.getString returns null for an entry, getTranslatedOperationName treats
     * the stored null like an absent key.
     */
    protected Map<String, String> serializedNameToTranslation = new HashMap<>();

    /**
     * Each new instance does one lookup per entry below, so building an instance costs as many
     * lookups as there are operations.
     */
    public SerializedOperationUtils() {
        initializeSerializedNameToTranslationMap();
    }

    /**
     * Each put pairs an identifier with the bundle key of its operation. The two often differ in
     * wording or letter case, so a new entry needs both checked. For example, "match" reads
     * MatchItemsOperation.Property.Name, "report" reads ProcessingReportOperation.Property.Name,
     * "filterEmail" reads FilterEmailsOperation.Property.Name and "addToItemset" reads
     * AddToItemSetOperation.Property.Name. HashMap.put replaces any earlier value, so a repeated
     * identifier keeps only its last translation.
     */
    private void initializeSerializedNameToTranslationMap() {
        serializedNameToTranslation.put("addEvidence", iu.getString("AddEvidenceOperation.Property.Name"));
        serializedNameToTranslation.put("addEvidenceRepository", iu.getString("AddEvidenceRepositoryOperation.Property.Name"));
        serializedNameToTranslation.put("rescanEvidenceRepositories", iu.getString("RescanEvidenceRepositoriesOperation.Property.Name"));
        serializedNameToTranslation.put("addToCompoundCase", iu.getString("AddToCompoundCaseOperation.Property.Name"));
        serializedNameToTranslation.put("addItemsToClusterRun", iu.getString("AddItemsToClusterRunOperation.Property.Name"));
        serializedNameToTranslation.put("addToItemset", iu.getString("AddToItemSetOperation.Property.Name"));
        serializedNameToTranslation.put("removeFromItemset", iu.getString("RemoveFromItemSetOperation.Property.Name"));
        serializedNameToTranslation.put("deleteItemset", iu.getString("DeleteItemSetOperation.Property.Name"));
        serializedNameToTranslation.put("addItemsToDigestList", iu.getString("AddItemsToDigestListOperation.Property.Name"));
        serializedNameToTranslation.put("removeItemsFromDigestList", iu.getString("RemoveItemsFromDigestListOperation.Property.Name"));
        serializedNameToTranslation.put("manageDigestLists", iu.getString("ManageDigestListsOperation.Property.Name"));
        serializedNameToTranslation.put("deleteDigestList", iu.getString("DeleteDigestListOperation.Property.Name"));
        serializedNameToTranslation.put("digestListExport", iu.getString("DigestListExportOperation.Property.Name"));
        serializedNameToTranslation.put("digestListImport", iu.getString("DigestListImportOperation.Property.Name"));
        serializedNameToTranslation.put("addToProductionSet", iu.getString("AddToProductionSetOperation.Property.Name"));
        serializedNameToTranslation.put("assignCustomMetadata", iu.getString("AssignCustomMetadataOperation.Property.Name"));
        serializedNameToTranslation.put("assignDataSetMetadata", iu.getString("AssignDataSetMetadataOperation.Property.Name"));
        serializedNameToTranslation.put("removeCustomMetadata", iu.getString("RemoveCustomMetadataOperation.Property.Name"));
        serializedNameToTranslation.put("configuration", iu.getString("ConfigurationOperation.Property.Name"));
        serializedNameToTranslation.put("closeCase", iu.getString("CloseCaseOperation.Property.Name"));
        serializedNameToTranslation.put("closeNuix", iu.getString("CloseNuixOperation.Property.Name"));
        serializedNameToTranslation.put("deleteProductionSet", iu.getString("DeleteProductionSetOperation.Property.Name"));
        // The identifier "assignCustodian" takes the detect-and-assign entry, while
        // "searchAndAssignCustodian" further down takes the search-based one.
        serializedNameToTranslation.put("assignCustodian", iu.getString("DetectAndAssignCustodiansOperation.Property.Name"));
        serializedNameToTranslation.put("detectThreadingAttachmentImplied", iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name"));
        serializedNameToTranslation.put("excludeItems", iu.getString("ExcludeItemsOperation.Property.Name"));
        serializedNameToTranslation.put("includeItems", iu.getString("IncludeItemsOperation.Property.Name"));
        serializedNameToTranslation.put("filterEmail", iu.getString("FilterEmailsOperation.Property.Name"));
        serializedNameToTranslation.put("generateDuplicateFields", iu.getString("GenerateDuplicateFieldsOperation.Property.Name"));
        serializedNameToTranslation.put("populateBinaryStore", iu.getString("PopulateBinaryStoreOperation.Property.Name"));
        serializedNameToTranslation.put("dateRangeFilter", iu.getString("DateRangeFilterOperation.Property.Name"));
        serializedNameToTranslation.put("generateDuplicateCustodiansField", iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name"));
        serializedNameToTranslation.put("generateDomainFields", iu.getString("GenerateDomainFieldsOperation.Property.Name"));
        serializedNameToTranslation.put("generatePrintedImages", iu.getString("GeneratePrintedImagesOperation.Property.Name"));
        serializedNameToTranslation.put("useDiscoverCase", iu.getString("UseDiscoverCaseOperation.Property.Name"));
        serializedNameToTranslation.put("promoteToDiscover", iu.getString("PromoteToDiscoverOperation.Property.Name"));
        serializedNameToTranslation.put("useBrainspaceDataset", iu.getString("BrainspaceUseDatasetOperation.Property.Name"));
        serializedNameToTranslation.put("brainspaceBuildDataset", iu.getString("BrainspaceManageBuildOperation.Property.Name"));

        serializedNameToTranslation.put("loadItemsToBrainspace", iu.getString("BrainspaceLoadItemsOperation.Property.Name"));
        serializedNameToTranslation.put("retrieveMetadataFromBrainspace", iu.getString("BrainspaceRetrieveMetadataOperation.Property.Name"));
        serializedNameToTranslation.put("propagateTagsToBrainspace", iu.getString("BrainspacePropagateTagsOperation.Property.Name"));
        serializedNameToTranslation.put("configureRelativityConnection", iu.getString("ConfigureRelativityConnectionOperation.Property.Name"));
        serializedNameToTranslation.put("setRelativityWorkspace", iu.getString("RelativitySetWorkspaceOperation.Property.Name"));
        serializedNameToTranslation.put("listRelativityDocuments", iu.getString("ListRelativityDocumentsOperation.Property.Name"));
        serializedNameToTranslation.put("createRelativityFolders", iu.getString("RelativityCreateFoldersOperation.Property.Name"));
        serializedNameToTranslation.put("relativityMetadataOverlay", iu.getString("RelativityMetadataOverlayOperation.Property.Name"));
        serializedNameToTranslation.put("relativityCsvOverlay", iu.getString("RelativityCsvOverlayOperation.Property.Name"));
        serializedNameToTranslation.put("relativityLoadfileUpload", iu.getString("RelativityLoadfileUploadOperation.Property.Name"));
        serializedNameToTranslation.put("relativityImagesOverlay", iu.getString("RelativityImagesOverlayOperation.Property.Name"));
        serializedNameToTranslation.put("relativityPropertyQuery", iu.getString("RelativityPropertyQueryOperation.Property.Name"));
        serializedNameToTranslation.put("relativityRunScript", iu.getString("RelativityRunScriptOperation.Property.Name"));
        serializedNameToTranslation.put("relativitySetClient", iu.getString("RelativitySetClientOperation.Property.Name"));
        serializedNameToTranslation.put("relativitySetMatter", iu.getString("RelativitySetMatterOperation.Property.Name"));
        serializedNameToTranslation.put("relativityCreateGroup", iu.getString("RelativityCreateGroupOperation.Property.Name"));
        serializedNameToTranslation.put("relativityDeleteScript", iu.getString("RelativityDeleteScriptOperation.Property.Name"));
        serializedNameToTranslation.put("relativityAddScript", iu.getString("RelativityAddScriptOperation.Property.Name"));
        serializedNameToTranslation.put("relativityManageDtSearch", iu.getString("RelativityDtSearchOperation.Property.Name"));
        serializedNameToTranslation.put("legalExport", iu.getString("LegalExportOperation.Property.Name"));
        serializedNameToTranslation.put("caseSubsetExport", iu.getString("CaseSubsetExportOperation.Property.Name"));
        serializedNameToTranslation.put("logicalImageExport", iu.getString("LogicalImageExportOperation.Property.Name"));
        serializedNameToTranslation.put("exportItems", iu.getString("ExportItemsOperation.Property.Name"));
        serializedNameToTranslation.put("metadataExport", iu.getString("MetadataExportOperation.Property.Name"));
        serializedNameToTranslation.put("metadataToSql", iu.getString("MetadataToSqlOperation.Property.Name"));
        serializedNameToTranslation.put("queryFromSql", iu.getString("QueryFromSqlOperation.Property.Name"));
        serializedNameToTranslation.put("sqlCommand", iu.getString("SqlCommandOperation.Property.Name"));
        serializedNameToTranslation.put("match", iu.getString("MatchItemsOperation.Property.Name"));
        serializedNameToTranslation.put("notify",iu.getString("NotifyOperation.Property.Name"));
        serializedNameToTranslation.put("ocr", iu.getString("OcrOperation.Property.Name"));
        serializedNameToTranslation.put("nativeOcrImages", iu.getString("NativeOcrImagesOperation.Property.Name"));
        serializedNameToTranslation.put("configureNativeOcr", iu.getString("ConfigureNativeOcrOperation.Property.Name"));
        serializedNameToTranslation.put("nativeOcrItems", iu.getString("NativeOcrItemsOperation.Property.Name"));
        serializedNameToTranslation.put("report", iu.getString("ProcessingReportOperation.Property.Name"));
        serializedNameToTranslation.put("reloadItems", iu.getString("ReloadItemsOperation.Property.Name"));
        serializedNameToTranslation.put("replaceItems", iu.getString("ReplaceItemsOperation.Property.Name"));
        serializedNameToTranslation.put("deleteItems", iu.getString("DeleteItemsOperation.Property.Name"));
        serializedNameToTranslation.put("scanCaseStatistics", iu.getString("ScanCaseStatisticsOperation.Property.Name"));
        serializedNameToTranslation.put("removeText", iu.getString("RemoveTextOperation.Property.Name"));
        serializedNameToTranslation.put("replaceText", iu.getString("ReplaceTextOperation.Property.Name"));
        serializedNameToTranslation.put("redactText", iu.getString("RedactTextOperation.Property.Name"));
        serializedNameToTranslation.put("script", iu.getString("ScriptOperation.Property.Name"));
        serializedNameToTranslation.put("runExternalApplication", iu.getString("RunExternalApplicationOperation.Property.Name"));
        serializedNameToTranslation.put("searchAndAssignCustodian", iu.getString("SearchAndAssignCustodiansOperation.Property.Name"));
        serializedNameToTranslation.put("searchAndTag", iu.getString("SearchAndTagOperation.Property.Name"));
        // Both the identifier and the bundle key spell "Licence" this way, so callers must use
        // that exact spelling to get a translation.
        serializedNameToTranslation.put("switchLicence", iu.getString("SwitchLicenceOperation.Property.Name"));
        serializedNameToTranslation.put("tagItems", iu.getString("TagItemsOperation.Property.Name"));
        serializedNameToTranslation.put("untagItems", iu.getString("UntagItemsOperation.Property.Name"));
        serializedNameToTranslation.put("treeCountSizeReport", iu.getString("TreeCountSizeReportOperation.Property.Name"));
        serializedNameToTranslation.put("useCase", iu.getString("UseCaseOperation.Property.Name"));
        serializedNameToTranslation.put("placeholder", iu.getString("PlaceholderOperation.Property.Name"));
        serializedNameToTranslation.put("wordListExport", iu.getString("WordListExportOperation.Property.Name"));
        serializedNameToTranslation.put("findItemsWithWords", iu.getString("FindItemsWithWordsOperation.Property.Name"));
        serializedNameToTranslation.put("associateGoogleVaultMetadata", iu.getString("AssociateGoogleVaultMetadataOperation.Property.Name"));
        serializedNameToTranslation.put("configureNuix", iu.getString("AssociateGoogleVaultMetadataOperation.Property.Name"));
    }

    /**
     * Returns the display string for serializedName, or serializedName itself when the map holds
     * no non-null value for it. For example, "tagItems" yields the TagItemsOperation.Property.Name
     * text, while "unknownStep" comes back as "unknownStep". HashMap accepts a null key, and since
     * none is stored here, a null argument returns null.
     */
    public String getTranslatedOperationName(String serializedName) {
        String translatedName = serializedNameToTranslation.get(serializedName);
        return translatedName == null ? serializedName : translatedName;
    }
}
