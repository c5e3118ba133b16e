/*
 * Declares the settings form for configuring native OCR. Most options come as a pair: a boolean
 * "Enabled" flag and a value field that is editable only while its flag is set, with each pair
 * laid out in one form row. Worker count is chosen by a radio group that switches between a fixed
 * count and a per-CPU-core factor. The getDisplay getters mirror those flags, presumably to decide
 * which values to show, since the values themselves are excluded from printable options. The
 * constructor fills in defaults with every optional setting switched off. The operation needs no
 * case, requires the NATIVE_OCR licence module and declares no required features.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.LogLevel;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.OcrEngineModes;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.PageSegmentationMode;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.Rotation;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Each radio value enables one component: PREDETERMINED enables predeterminedWorkerCount and
 * PER_CPU_CORE enables workersPerCpuCore. These match the enableOn conditions on those two fields.
 */
@FormFieldRadioButtonGroup(
        name = "workersRadioButtonGroup",
        styled = true,
        radioButton = "workersAssignmentMode",
        values = {
                @RadioButtonValue(component = "predeterminedWorkerCount", value = "PREDETERMINED"),
                @RadioButtonValue(component = "workersPerCpuCore", value = "PER_CPU_CORE")}
)
@FormFieldRows({
        // Each row places a toggle first and its value second. rotateRow uses rotate as its toggle
        // for rotation, rather than a field ending in "Enabled".
        @FormFieldRow(name = "ocrEngineBinariesFolderRow", children = {"ocrEngineBinariesFolderEnabled", "ocrEngineBinariesFolder"}),
        @FormFieldRow(name = "userWordsFileRow", children = {"userWordsFileEnabled", "userWordsFile"}),
        @FormFieldRow(name = "userPatternsFileRow", children = {"userPatternsFileEnabled", "userPatternsFile"}),
        @FormFieldRow(name = "dpiRow", children = {"dpiEnabled","dpi"}),
        @FormFieldRow(name = "rasterizePdfDpiRow", children = {"rasterizePdfDpiEnabled","rasterizePdfDpi"}),
        @FormFieldRow(name = "logLevelRow", children = {"logLevelEnabled","logLevel"}),
        @FormFieldRow(name = "languagesRow", children = {"languagesEnabled", "languages"}),
        @FormFieldRow(name = "psmRow", children = {"psmEnabled", "psm"}),
        @FormFieldRow(name = "rotateRow", children = {"rotate", "rotation"}),
        @FormFieldRow(name = "oemRow", children = {"oemEnabled", "oem"}),
        @FormFieldRow(name = "ocrEngineConfigFileRow", children = {"ocrEngineConfigFileEnabled", "ocrEngineConfigFile"}),
        @FormFieldRow(name = "timeoutPerFileRow", children = {"timeoutPerFileEnabled","timeoutPerFile"}),
        @FormFieldRow(name = "ocrTempFolderRow", children = {"ocrTempFolderEnabled","ocrTempFolder"})
                                                })
@OperationMetadata(alias = OperationAlias.CONFIGURE_NATIVE_OCR, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
                 @OperationTag(name = "Category", value = {"CONFIGURATION", "OCR"}) })
@OperationLicenseModule(module = ModuleType.NATIVE_OCR)
public class ConfigureNativeOcrOperation extends Operation {
    // Chooses which of the next two fields applies. getDisplayPredeterminedWorkerCount and
    // getDisplayWorkersPerCpuCore read it.
    @FormField
    public WorkersAssignmentMode workersAssignmentMode;

    // Must be at least 1 and is editable only when the mode is PREDETERMINED.
    @FormField(min = 1, enableOn = @OnField(name = "workersAssignmentMode", value = "PREDETERMINED"),
               positionLabel = @PositionLabel(right = "workers"))
    @ExcludeFromPrintableOptions
    public int predeterminedWorkerCount;
    // A fractional factor with a minimum of 0.1, editable only in PER_CPU_CORE mode.
    @FormField(min = 0.1, enableOn = @OnField(name = "workersAssignmentMode", value = "PER_CPU_CORE"),
               positionLabel = @PositionLabel(right = "workersPerCpuCore"))
    @ExcludeFromPrintableOptions
    public double workersPerCpuCore;

    // The same flag-and-value pattern repeats for every optional setting below: the flag enables
    // the field that follows it.
    @FormField
    public boolean ocrEngineBinariesFolderEnabled;
    @FormField(enableOn = @OnField(name = "ocrEngineBinariesFolderEnabled"))
    @ExcludeFromPrintableOptions
    public String ocrEngineBinariesFolder;

    @FormField
    public boolean userWordsFileEnabled;
    @FormField(enableOn = @OnField(name = "userWordsFileEnabled"))
    @ExcludeFromPrintableOptions
    public String userWordsFile;

    @FormField
    public boolean userPatternsFileEnabled;
    @FormField(enableOn = @OnField(name = "userPatternsFileEnabled"))
    @ExcludeFromPrintableOptions
    public String userPatternsFile;

    @FormField
    public boolean dpiEnabled;
    // Resolution in dots per inch, with a default of 300.
    @FormField(enableOn = @OnField(name = "dpiEnabled"), positionLabel = @PositionLabel(right = "dpi"))
    @ExcludeFromPrintableOptions
    public int dpi;

    @FormField
    public boolean rasterizePdfDpiEnabled;
    // A separate DPI setting, also defaulting to 300, kept apart from dpi.
    @FormField(enableOn = @OnField(name = "rasterizePdfDpiEnabled"), positionLabel = @PositionLabel(right = "dpi"))
    @ExcludeFromPrintableOptions
    public int rasterizePdfDpi;

    @FormField
    public boolean logLevelEnabled;
    @FormField(enableOn = @OnField(name = "logLevelEnabled"))
    @ExcludeFromPrintableOptions
    public LogLevel logLevel;

    @FormField
    public boolean languagesEnabled;
    // A plus-separated list of language codes, with a default of "eng+deu+fra".
    @FormField(enableOn = @OnField(name = "languagesEnabled"))
    @ExcludeFromPrintableOptions
    public String languages;

    @FormField
    public boolean psmEnabled;
    @FormField(enableOn = @OnField(name = "psmEnabled"))
    @ExcludeFromPrintableOptions
    public PageSegmentationMode psm;

    // A standalone toggle with no value field and no form row.
    @FormField
    public boolean deskew;

    // Serves as the enable flag for rotation, read by getDisplayRotation.
    @FormField
    public boolean rotate;
    @FormField(enableOn = @OnField(name = "rotate"))
    @ExcludeFromPrintableOptions
    public Rotation rotation;

    @FormField
    public boolean oemEnabled;
    @FormField(enableOn = @OnField(name = "oemEnabled"))
    @ExcludeFromPrintableOptions
    public OcrEngineModes oem;

    @FormField
    public boolean ocrEngineConfigFileEnabled;
    @FormField(enableOn = @OnField(name = "ocrEngineConfigFileEnabled"))
    @ExcludeFromPrintableOptions
    public String ocrEngineConfigFile;

    @FormField
    public boolean timeoutPerFileEnabled;
    // Measured in seconds, with a default of 600.
    @FormField(enableOn = @OnField(name = "timeoutPerFileEnabled"), positionLabel = @PositionLabel(right = "seconds"))
    @ExcludeFromPrintableOptions
    public int timeoutPerFile;

    @FormField
    public boolean ocrTempFolderEnabled;
    @FormField(enableOn = @OnField(name = "ocrTempFolderEnabled"))
    @ExcludeFromPrintableOptions
    public String ocrTempFolder;

    // A standalone toggle with no paired value.
    @FormField
    public boolean dontClearOcrTemp;

    // Calling equals on the constant means a null mode returns false instead of throwing.
    public boolean getDisplayPredeterminedWorkerCount(){
        return WorkersAssignmentMode.PREDETERMINED.equals(workersAssignmentMode);
    }

    public boolean getDisplayWorkersPerCpuCore(){
        return WorkersAssignmentMode.PER_CPU_CORE.equals(workersAssignmentMode);
    }

    // This getter and the ones after it simply return their matching flag.
    public boolean getDisplayOcrEngineBinariesFolder(){
        return ocrEngineBinariesFolderEnabled;
    }

    public boolean getDisplayUserWordsFile(){
        return userWordsFileEnabled;
    }

    public boolean getDisplayUserPatternsFile(){
        return userPatternsFileEnabled;
    }

    public boolean getDisplayDpi(){
        return dpiEnabled;
    }

    public boolean getDisplayRasterizePdfDpi(){
        return rasterizePdfDpiEnabled;
    }

    public boolean getDisplayLogLevel(){
        return logLevelEnabled;
    }

    public boolean getDisplayLanguages(){
        return languagesEnabled;
    }

    public boolean getDisplayPsm(){
        return psmEnabled;
    }

    // Reads rotate, because that is rotation's toggle.
    public boolean getDisplayRotation(){
        return rotate;
    }

    public boolean getDisplayOem(){
        return oemEnabled;
    }

    public boolean getDisplayOcrEngineConfigFileEnabled(){
        return ocrEngineConfigFileEnabled;
    }

    public boolean getDisplayTimeoutPerFile(){
        return timeoutPerFileEnabled;
    }

    public boolean getDisplayOcrTempFolder(){
        return ocrTempFolderEnabled;
    }

    // Sets defaults with every optional flag off, so a new instance overrides none of the optional
    // settings.
    public ConfigureNativeOcrOperation() {
        requiresCase = false;

        // Per-core assignment with a factor of 0.8 is the default. predeterminedWorkerCount starts
        // at 1, so switching modes already gives a valid value.
        workersAssignmentMode = WorkersAssignmentMode.PER_CPU_CORE;
        predeterminedWorkerCount = 1;
        workersPerCpuCore = 0.8;

        ocrEngineBinariesFolderEnabled = false;
        // Built by appending a "Tesseract-OCR" subfolder with a backslash to the program files
        // directory.
        ocrEngineBinariesFolder = SystemUtils.getProgramFilesDir() + "\\Tesseract-OCR";

        userWordsFileEnabled = false;
        // This path and the other file defaults apply only once their flag is enabled.
        userWordsFile="C:\\Profiles\\OCR_Words.txt";

        userPatternsFileEnabled = false;
        userPatternsFile = "C:\\Profiles\\OCR_Patterns.txt";

        dpiEnabled = false;
        dpi = 300;

        logLevelEnabled = false;
        logLevel = LogLevel.ERROR;

        languagesEnabled = false;
        languages = "eng+deu+fra";

        psmEnabled = false;
        psm = PageSegmentationMode._3_FULLY_AUTOMATIC_PAGE_SEGMENTATION_NO_OSD;

        oemEnabled = false;
        oem = OcrEngineModes._3_DEFAULT;

        ocrEngineConfigFileEnabled = false;
        ocrEngineConfigFile = "C:\\Profiles\\Tesseract.config";

        timeoutPerFileEnabled = false;
        timeoutPerFile = 600;

        rasterizePdfDpiEnabled = false;
        rasterizePdfDpi = 300;

        ocrTempFolderEnabled = false;

        // The default temp folder depends on the operating system: "C:\Temp" on Windows, "/tmp"
        // otherwise.
        if(OsUtils.getOsWindows()) {
            ocrTempFolder = "C:\\Temp";
        } else {
            ocrTempFolder = "/tmp";
        }

        dontClearOcrTemp = false;

        deskew = false;

        rotate = false;
        // Auto-detection is the default, but it applies only when rotate is turned on.
        rotation = Rotation.AUTO_DETECT;
    }

    @Override
    public String getOperationName() {
        return iu.getString("ConfigureNativeOcrOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        // Returns the same alias as the @OperationMetadata annotation.
        return OperationAlias.CONFIGURE_NATIVE_OCR;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // An empty set. The licence requirement is declared only through @OperationLicenseModule.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
