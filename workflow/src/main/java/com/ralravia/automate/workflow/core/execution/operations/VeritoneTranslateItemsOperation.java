/*
 * Defines the settings form for translating items through a Veritone service: which source
 * language to use, the target language, body text trimming, where the result is saved and how
 * items are tagged. Public fields carry the form values. Their annotations group them into rows
 * and groups and show or enable some fields based on the values of others. The getDisplay methods
 * compute the same show and enable rules in code from the current field values. getPrerequisites
 * then checks those values and adds one message per problem to the list from the parent class,
 * skipping every check when enableFieldOverwrite is set.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.BooleanOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.ComparisonOperator;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.veritone.SourceLanguageProvider;
import com.ralravia.automate.workflow.core.execution.options.veritone.VeritoneJobSaveAs;

import java.util.List;
import java.util.Locale;

/**
 * Row children must match the field names declared below. The row names are then used as children
 * of tagGroup, so renaming a row or a field means changing both places.
 */
@FormFieldRows( {
        @FormFieldRow( name = "trimBodyTextRow", children = {"trimBodyTextEnabled", "trimBodyTextAt"}),
        @FormFieldRow( name = "tagTranslatedItemsRow", children = {"tagTranslatedItems", "translatedItemTagName", "untagNonTranslatedItems"}),
        @FormFieldRow( name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"}),
        @FormFieldRow( name = "tagUnsupportedLanguageItemsRow", children = {"tagUnsupportedLanguageItems", "unsupportedLanguageItemTagName", "untagSupportedLanguageItems"}),
})
@FormFieldGroups( {
        // resultGroup holds saveResultAs and the three fields that depend on its value; only one
        // of those three is visible at a time.
        @FormFieldGroup( name = "resultGroup", children = {"saveResultAs", "replaceText", "customMetadataName", "outputFolder"}),
        @FormFieldGroup( name = "tagGroup", children = {"tagTranslatedItemsRow", "tagFailedItemsRow", "tagUnsupportedLanguageItemsRow"}),
})
@OperationMetadata(alias = OperationAlias.VERITONE_TRANSLATE_ITEMS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "VERITONE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.VERITONE)
public class VeritoneTranslateItemsOperation extends VeritoneOperation {
    // Mirrors the visibleOn rule of the fallback field: it is offered only when the provider is
    // not EXPLICIT, since with an explicit language there is no detection to fall back from.
    public boolean getDisplayFallbackToExplicitSourceLanguageIfNoneDetected() {
        return sourceLanguageProvider != SourceLanguageProvider.EXPLICIT;
    }

    // Mirrors the OR of the two enableOn conditions on explicitSourceLanguage, and
    // getPrerequisites uses the same condition to decide whether that language must be filled in.
    // With the defaults (detected language, fallback true) this returns true.
    public boolean getDisplayExplicitSourceLanguage() {
        return sourceLanguageProvider == SourceLanguageProvider.EXPLICIT ||
                fallbackToExplicitSourceLanguageIfNoneDetected;
    }

    public boolean getDisplayTrimBodyTextAt() {
        return trimBodyTextEnabled;
    }

    // This and the next two methods each pair one saveResultAs value with one visibleOn rule
    // below; for example, with CUSTOM_METADATA only getDisplayCustomMetadataName returns true.
    public boolean getDisplayReplaceText() {
        return saveResultAs == VeritoneJobSaveAs.ITEM_TEXT;
    }

    public boolean getDisplayCustomMetadataName() {
        return saveResultAs == VeritoneJobSaveAs.CUSTOM_METADATA;
    }

    public boolean getDisplayOutputFolder() {
        return saveResultAs == VeritoneJobSaveAs.CHILD_ITEM;
    }

    // Empty by default and not required on the form, and getPrerequisites puts no check on it.
    @FormField(required = false)
    public String scope = "";

    // A null value is reported by getPrerequisites as a missing source language provider.
    @FormField
    public SourceLanguageProvider sourceLanguageProvider = SourceLanguageProvider.NUIX_DETECTED_LANGUAGE;

    // When this is true and the provider is not EXPLICIT, getPrerequisites requires
    // explicitSourceLanguage, because the fallback needs a language to fall back to.
    @FormField(visibleOn = @OnField(name = "sourceLanguageProvider", comparisonOperator = ComparisonOperator.NOT_EQUAL, value = "EXPLICIT"))
    @ExcludeFromPrintableOptions
    public boolean fallbackToExplicitSourceLanguageIfNoneDetected = true;

    // Defaults to the ISO 639-2 three-letter code of the JVM default locale, for example "eng" for
    // an English locale. A locale without a language yields an empty string, which
    // getPrerequisites reports whenever an explicit language is needed.
    @FormField(
            componentType = FieldComponentType.DROPDOWN,
            allowedValuesDynamicType = DynamicValuesType.ISO3_LANGUAGES,
            enableOn = {@OnField(name = "sourceLanguageProvider", value = "EXPLICIT"),
                        @OnField(name = "fallbackToExplicitSourceLanguageIfNoneDetected")
            },
            enableOnOperator = BooleanOperator.OR
    )
    public String explicitSourceLanguage = Locale.getDefault().getISO3Language();

    // Uses the same locale-based default as the source language, but a blank or null target is
    // always reported, whatever the provider.
    @FormField(
            componentType = FieldComponentType.DROPDOWN,
            allowedValuesDynamicType = DynamicValuesType.ISO3_LANGUAGES
    )
    public String targetLanguage = Locale.getDefault().getISO3Language();

    @FormField
    public boolean trimBodyTextEnabled = true;

    // The form minimum of 100 is also checked in getPrerequisites, but only while trimming is
    // enabled, so 50 with trimming off passes; the default is 1000000.
    @FormField(min = 100, enableOn = @OnField(name = "trimBodyTextEnabled"),
            positionLabel = @PositionLabel(right = "characters"))
    @ExcludeFromPrintableOptions
    public int trimBodyTextAt = 1000000;

    // Chooses which of the three dependent result fields applies; a null value is reported as
    // missing.
    @FormField
    public VeritoneJobSaveAs saveResultAs = VeritoneJobSaveAs.ITEM_TEXT;

    // The radio button offers the boolean as the strings "true" and "false", and it is shown only
    // when the result is saved as item text.
    @FormField(
            componentType = FieldComponentType.RADIO_BUTTON,
            allowedValues = {"true", "false"},
            visibleOn = @OnField(name = "saveResultAs", value = "ITEM_TEXT")
    )
    public boolean replaceText = false;

    // Must be non-blank only when saveResultAs is CUSTOM_METADATA; otherwise its value is not
    // checked.
    @FormField(visibleOn = @OnField(name = "saveResultAs", value = "CUSTOM_METADATA"))
    public String customMetadataName = "";

    // Must be non-blank only when saveResultAs is CHILD_ITEM; otherwise its value is not checked.
    @FormField(visibleOn = @OnField(name = "saveResultAs", value = "CHILD_ITEM"))
    public String outputFolder = "";

    // The translated, failed and unsupported-language settings follow one pattern: a switch, a tag
    // name that must be non-blank while the switch is on, and a flag to untag the opposite items.
    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagTranslatedItems = true;

    @FormField(enableOn = @OnField(name = "tagTranslatedItems"))
    @ExcludeFromPrintableOptions
    public String translatedItemTagName = "Automate|Translated Items|Veritone";

    @FormField(enableOn = @OnField(name = "tagTranslatedItems"))
    @ExcludeFromPrintableOptions
    public boolean untagNonTranslatedItems = true;

    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagFailedItems = true;

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Veritone";

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public boolean untagSuccessfulItems = true;

    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagUnsupportedLanguageItems = true;

    @FormField(enableOn = @OnField(name = "tagUnsupportedLanguageItems"))
    @ExcludeFromPrintableOptions
    public String unsupportedLanguageItemTagName = "Automate|Unsupported Language Items|Veritone";

    @FormField(enableOn = @OnField(name = "tagUnsupportedLanguageItems"))
    @ExcludeFromPrintableOptions
    public boolean untagSupportedLanguageItems = true;

    // Starts from the parent's list and appends one message for each failed check. The checks are
    // independent, so several messages can come back at once. When enableFieldOverwrite is true,
    // all of them are skipped and only the parent's messages are returned.
    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        if (!enableFieldOverwrite) {
            if (sourceLanguageProvider == null) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingSourceLanguageProvider"));
            }

            // Same condition as getDisplayExplicitSourceLanguage; trim() makes a value of only
            // spaces count as missing.
            if ((sourceLanguageProvider == SourceLanguageProvider.EXPLICIT ||
                    fallbackToExplicitSourceLanguageIfNoneDetected) &&
                    (explicitSourceLanguage == null || explicitSourceLanguage.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingExplicitSourceLanguage"));
            }

            if (targetLanguage == null || targetLanguage.trim().isEmpty()) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingTargetLanguage"));
            }

            // Example: with trimming on, 99 gives a message and 100 passes.
            if (trimBodyTextEnabled && trimBodyTextAt < 100) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.TrimBodyTextAtBelowMinimum"));
            }

            // A null saveResultAs produces only this message, because the next two checks compare
            // against specific values and are false for null.
            if (saveResultAs == null) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingTranslationResultSaveAs"));
            }

            if (saveResultAs == VeritoneJobSaveAs.CUSTOM_METADATA &&
                    (customMetadataName == null || customMetadataName.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingCustomMetadataName"));
            }

            if (saveResultAs == VeritoneJobSaveAs.CHILD_ITEM &&
                    (outputFolder == null || outputFolder.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingOutputFolder"));
            }

            // Each tag name is checked only while its switch is on, so a blank name with that
            // tagging turned off is accepted.
            if (tagTranslatedItems &&
                    (translatedItemTagName == null || translatedItemTagName.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingTranslatedItemTagName"));
            }

            if (tagFailedItems &&
                    (failedItemTagName == null || failedItemTagName.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingFailedItemTagName"));
            }

            if (tagUnsupportedLanguageItems &&
                    (unsupportedLanguageItemTagName == null || unsupportedLanguageItemTagName.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranslateItemsOperation.Prerequisites.MissingUnsupportedLanguageItemTagName"));
            }
        }
        return prerequisites;
    }
}
