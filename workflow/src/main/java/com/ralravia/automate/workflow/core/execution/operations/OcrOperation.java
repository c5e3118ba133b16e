/*
 * Defines the OCR workflow operation as a set of form-bound public fields, their defaults, and the
 * version and dependency checks that gate a run. The form annotations group fields into rows and
 * enable the manual OCR settings only when useOcrProfile is false, and the getDisplay methods
 * follow the same switch. getPrerequisites adds one message per failed check to those from the
 * superclass. The utilization scope query is null, so the inherited getMimeTypeVolumes reports an
 * empty list and getVolume reports 0 for this class.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.ocr.Quality;
import com.ralravia.automate.workflow.core.execution.options.ocr.Rotation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import nuix.ThirdPartyDependency;
import nuix.ThirdPartyDependencyStatus;

/**
 * In each row the first field is a toggle, and the other fields in that row name it in enableOn,
 * so they are usable only while it is on. The queryRetrieveFailedItems parameter is a tag query
 * whose braces hold the placeholder last_failed_items_tag_name instead of a literal tag.
 */
@FormFieldRows({
        @FormFieldRow(name = "ocrProfileRow", children = {"useOcrProfile", "ocrProfileName"}),
        @FormFieldRow(name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"}),
        @FormFieldRow(name = "splitWorkRow", children = {"splitWork", "splitWorkAt"})
})
@OperationMetadata(alias = OperationAlias.OCR, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"), @OperationTag(name = "Category", value = "OCR")})
@OperationParameter(label = "queryRetrieveFailedItems", parameter = "tag:\"{last_failed_items_tag_name}\"")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class OcrOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    // Optional item query for the run; the default selects items of MIME type application/pdf that
    // have no content text.
    @FormField(required = false)
    public String scope = "mime-type:application/pdf AND NOT content:*";

    // Returns true while a named OCR profile is used. Every getDisplay method below returns the
    // opposite, because its setting applies only when no profile is used.
    public boolean getDisplayOcrProfileName() {
        return useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField
    public boolean useOcrProfile = true;

    // Profile picked from the OCR profiles listed at run time; it is enabled only while
    // useOcrProfile is true.
    @ExcludeFromPrintableOptions
    @FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.OCR_PROFILES, enableOn = @OnField(name = "useOcrProfile"))
    public String ocrProfileName = "Default";

    // Boxed Boolean that the constructor sets to true; like ocrProfileName, it is enabled only
    // when a profile is used.
    @FormField(enableOn = @OnField(name = "useOcrProfile"))
    public Boolean differentiateProfile;

    public boolean getDisplayReplaceText() {
        return !useOcrProfile;
    }

    // Radio choice between false and true, offered only with manual settings.
    @ExcludeFromPrintableOptions
    @FormField(componentType = FieldComponentType.RADIO_BUTTON, allowedValues = {"false", "true"}, enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public boolean replaceText = true;

    public boolean getDisplayLanguages() {
        return !useOcrProfile;
    }

    // Language names picked from a dynamic list; the constructor preselects English and French,
    // both spelled as in OCR_LANGUAGES.
    @ExcludeFromPrintableOptions
    @FormField(componentType = FieldComponentType.CHECKED_DROPDOWN, allowedValuesDynamicType = DynamicValuesType.OCR_LANGUAGES, enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public List<String> languages = new ArrayList<>();

    public boolean getDisplayDeskew() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public boolean deskew;

    public boolean getDisplayRotation() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public Rotation rotation;

    public boolean getDisplayQuality() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public Quality quality;

    public boolean getDisplayUpdateDuplicateItems() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public boolean updateDuplicateItems;

    public boolean getDisplayClearCacheOnCompletion() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public boolean clearCacheOnCompletion;

    public boolean getDisplayCustomCacheDirectory() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(required = false, enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public String customCacheDirectory;

    public boolean getDisplayTimeoutMinutes() {
        return !useOcrProfile;
    }

    // The form accepts no value below 1 minute, and the constructor sets 90.
    @ExcludeFromPrintableOptions
    @FormField(min = 1, enableOn = @OnField(name = "useOcrProfile", value = "false"), positionLabel = @PositionLabel(right = "minutes"))
    public int timeoutMinutes;

    public boolean getDisplayUpdatePdf() {
        return !useOcrProfile;
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "useOcrProfile", value = "false"))
    public boolean updatePdf;

    // Toggle that enables failedItemTagName and untagSuccessfulItems; the constructor turns it on
    // with the tag name Automate|Failed Items|OCR.
    @ExcludeFromPrintableOptions
    @FormField
    public Boolean tagFailedItems;

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    public String failedItemTagName;

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    public Boolean untagSuccessfulItems;


    // Toggle for splitting the run. splitWorkAt is labelled in items, defaults to 100000 and is
    // enabled only while this is true.
    @FormField
    public Boolean splitWork;

    // The constructor sets splitWork to true, so a new instance returns true here until the field
    // is changed.
    public boolean getDisplaySplitWorkAt() {
        return splitWork.booleanValue();
    }

    @ExcludeFromPrintableOptions
    @FormField(enableOn = @OnField(name = "splitWork"), positionLabel = @PositionLabel(right = "items"))
    public int splitWorkAt;

    // Sets the defaults for the manual OCR settings, failed-item tagging, work splitting and
    // differentiateProfile. Fields with initialisers, such as scope, useOcrProfile, replaceText
    // and languages, are already set before this body runs, so the two languages are appended to
    // an empty list.
    public OcrOperation() {
        languages.add("English");
        languages.add("French");

        deskew = true;
        rotation = Rotation.AUTO;
        quality = Quality.HIGH_QUALITY;
        updateDuplicateItems = false;
        clearCacheOnCompletion = true;
        customCacheDirectory = "";
        timeoutMinutes = 90;
        updatePdf = false;
        tagFailedItems = true;
        failedItemTagName = "Automate|Failed Items|OCR";
        untagSuccessfulItems = true;

        splitWork = true;
        splitWorkAt = 100000;

        differentiateProfile = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("OcrOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.OCR;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // The Nuix version checks run only for interactive or unattended runs, while the OCR
        // dependency check further down runs for every activity.
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            // EnumSet.range includes both end constants and every Quality declared between them,
            // so its contents follow the declaration order of Quality. A quality inside the range
            // on a version below 7.4.0 adds a message that names that quality.
            EnumSet<Quality> abbyProfileQualities = EnumSet.range(
                    Quality.DOC_ARCHIVING_ACCURACY,
                    Quality.FIELD_LEVEL_RECOGNITION);

            if (abbyProfileQualities.contains(quality) && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
                prerequisites.add(iu.getFormattedString("OcrOperation.Prerequisites.UpdateNuixVersionSevenFourOrNewer", quality.toString()));
            }

            // This check does not depend on the others, so a version below 7.0.0 with a profile
            // and an in-range quality adds three messages.
            if (executionContext.nuixVersion.compareTo(new Version("7.0.0")) < 0) {
                prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenOrNewer"));
            }

            // With a profile the version must be at least 7.8.7; with manual settings a message is
            // added when the version is 8.0.0 or later. Example: 7.9.0 adds nothing either way,
            // while 8.2.0 adds a message only when no profile is used.
            if (useOcrProfile) {
                if (executionContext.nuixVersion.compareTo(new Version("7.8.7")) < 0) {
                    prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenEightSevenOrNewer"));
                }
            } else if (executionContext.nuixVersion.compareTo(new Version("8.0.0")) >= 0) {
                prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionEightOrNewer"));
            }
        }
        // A non-null message from the OCR dependency check is added last.
        String nuixOcrErrorMessage = getNuixOcrErrorMessage();
        if (nuixOcrErrorMessage != null) {
            prerequisites.add(nuixOcrErrorMessage);
        }
        return prerequisites;
    }

    // Finds the first third-party dependency whose description is Nuix OCR, ignoring case, and
    // runs its lazy check. It returns the description and the check message joined by a colon when
    // attention is required. It returns null when the check passes or no such dependency is
    // listed, and any later dependency with the same description is never checked.
    public String getNuixOcrErrorMessage() {
        List<ThirdPartyDependency> dependencies = executionContext.nuixUtilities.getThirdPartyDependencies();
        for (ThirdPartyDependency dependency : dependencies) {
            if (dependency.getDescription().equalsIgnoreCase("Nuix OCR")) {
                ThirdPartyDependencyStatus result = dependency.performLazyCheck();
                if (result.isAttentionRequired()) {
                    return dependency.getDescription() + ": " + result.getMessage();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    // A null scope makes the inherited utilization report no MIME type volumes and a volume of 0.
    @Override
    public String getUtilizationScopeQuery() {
        return null;
    }

    // No processing job GUID is tied to this operation, so callers receive null.
    @Override
    public String getProcessingJobGuid() {
        return null;
    }

    // Both the operation type and the activity reported by this class are OCR.
    @Override
    public OperationType getOperationType() {
        return OperationType.OCR;
    }

    @Override
    public Activity getActivity() {
        return Activity.OCR;
    }

    // Public static list of OCR language names, each written without spaces, with variants joined
    // onto the base name, such as ChinesePRC or SerbianLatin.
    static public final String[] OCR_LANGUAGES = {
            "Abkhaz",
            "Adyghe",
            "Afrikaans",
            "Agul",
            "Albanian",
            "Altaic",
            "Arabic",
            "ArmenianEastern",
            "ArmenianGrabar",
            "ArmenianWestern",
            "Awar",
            "Aymara",
            "AzeriCyrillic",
            "AzeriLatin",
            "Bashkir",
            "Basque",
            "Belarusian",
            "Bemba",
            "Blackfoot",
            "Breton",
            "Bugotu",
            "Bulgarian",
            "Buryat",
            "Catalan",
            "Chamorro",
            "Chechen",
            "ChinesePRC",
            "ChineseTaiwan",
            "Chukcha",
            "Chuvash",
            "Corsican",
            "CrimeanTatar",
            "Croatian",
            "Crow",
            "Czech",
            "Danish",
            "Dargwa",
            "Dungan",
            "Dutch",
            "DutchBelgian",
            "English",
            "EskimoCyrillic",
            "EskimoLatin",
            "Esperanto",
            "Estonian",
            "Even",
            "Evenki",
            "Faeroese",
            "Fijian",
            "Finnish",
            "French",
            "Frisian",
            "Friulian",
            "GaelicScottish",
            "Gagauz",
            "Galician",
            "Ganda",
            "German",
            "GermanLuxembourg",
            "GermanNewSpelling",
            "Greek",
            "Guarani",
            "Hani",
            "Hausa",
            "Hawaiian",
            "Hebrew",
            "Hungarian",
            "Icelandic",
            "Ido",
            "Indonesian",
            "Ingush",
            "Interlingua",
            "Irish",
            "Italian",
            "Japanese",
            "Kabardian",
            "Kalmyk",
            "KarachayBalkar",
            "Karakalpak",
            "Kasub",
            "Kawa",
            "Kazakh",
            "Khakas",
            "Khanty",
            "Kikuyu",
            "Kirgiz",
            "Kongo",
            "Korean",
            "Koryak",
            "Kpelle",
            "Kumyk",
            "Kurdish",
            "Lak",
            "Lappish",
            "Latin",
            "Latvian",
            "LatvianGothic",
            "Lezgin",
            "Lithuanian",
            "Luba",
            "Macedonian",
            "Malagasy",
            "Malay",
            "Malinke",
            "Maltese",
            "Mansi",
            "Maori",
            "Mari",
            "Maya",
            "Miao",
            "Minankabaw",
            "Mohawk",
            "Mongol",
            "Mordvin",
            "Nahuatl",
            "Nenets",
            "Nivkh",
            "Nogay",
            "Norwegian",
            "NorwegianBokmal",
            "NorwegianNynorsk",
            "Nyanja",
            "Occidental",
            "Ojibway",
            "Ossetic",
            "Papiamento",
            "PidginEnglish",
            "Polish",
            "PortugueseBrazilian",
            "PortugueseStandard",
            "Provencal",
            "Quechua",
            "RhaetoRomanic",
            "Romanian",
            "RomanianMoldavia",
            "Romany",
            "Ruanda",
            "Rundi",
            "Russian",
            "RussianOldSpelling",
            "RussianWithAccent",
            "Samoan",
            "Selkup",
            "SerbianCyrillic",
            "SerbianLatin",
            "Shona",
            "Sioux",
            "Slovak",
            "Slovenian",
            "Somali",
            "Sorbian",
            "Sotho",
            "Spanish",
            "Sunda",
            "Swahili",
            "Swazi",
            "Swedish",
            "Tabassaran",
            "Tagalog",
            "Tahitian",
            "Tajik",
            "Tatar",
            "Thai",
            "Tinpo",
            "Tongan",
            "Tswana",
            "Tun",
            "Turkish",
            "Turkmen",
            "TurkmenLatin",
            "Tuvin",
            "Udmurt",
            "UighurCyrillic",
            "UighurLatin",
            "Ukrainian",
            "UzbekCyrillic",
            "UzbekLatin",
            "Vietnamese",
            "Visayan",
            "Welsh",
            "Wolof",
            "Xhosa",
            "Yakut",
            "Yiddish",
            "Zapotec",
            "Zulu",
    };

    // This operation supplies neither a worker memory value nor an added worker count; both
    // methods return null.
    @Override
    public Integer getWorkerMemory() {
        return null;
    }

    @Override
    public Integer getAddedWorkerCount() {
        return null;
    }
}
