/*
 * Sets up an engine processor for data-loading operations from workflow parameters, processing
 * profiles and configuration profiles, and reports the loaded volume as a consumption event. Every
 * setter reads parameters through executionContext and writes either to the shared processor or,
 * when NuixUtils.getProcessingSettingsSetAsProfile is true, to the builder and
 * builderProcessingSettings. In that mode the builder is later turned into a ProcessingProfile and
 * handed to the processor. Several methods depend on earlier ones.
 * initializeProcessingProfileBuilder must run before any profile-mode branch, setWorkerSettings
 * fills the execution-context worker fields that getWorkerParallelSettings reads, and the
 * profile-loading methods must run before applyProcessingProfile or
 * applyProcessingProfileAsProcessorSettings. The processor field must be non-null before any
 * setter is called.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionSubType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.workflow.core.execution.options.configuration.KeystoreFile;
import com.ralravia.automate.workflow.core.licence.NuixLicenceFactory;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.filetype.MimeType;
import com.ralravia.filetype.MimeTypeKind;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nuix.LoadProcessingJob;
import nuix.Processor;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileBuilder;

import org.joda.time.DateTimeZone;

/**
 * Subclasses supply getConsumptionSubType and assign processor and loadProcessingJob. Consumption
 * units come from the inherited getVolume.
 */
public abstract class ProcessorMimeTypeVolumesUtilizationOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessorMimeTypeVolumesUtilizationOperation.class);

    /**
     * Every event defaults to the data-loaded type. Subclasses may override this, but they must
     * always supply the subtype.
     */
    protected ConsumptionType getConsumptionType() {
        return ConsumptionType.DATA_LOADED;
    }

    protected abstract ConsumptionSubType getConsumptionSubType();

    /**
     * Runs only when the engine version is 100.11.0 or later; below that the map is left
     * untouched. A setting left empty is stored as null, and detectFaces as false, so the key is
     * present with a disabled value rather than missing. Execution logs are written only on the
     * first successful pass per instance. This matters because applyProcessingProfile and
     * applyProcessingProfileAsProcessorSettings both call this method.
     */
    protected void applySemanticSettings(Map<String, Object> properties) {
        if (executionContext.nuixVersion.compareTo(new Version("100.11.0")) >= 0) {
            try {
                String semanticServiceUrl =  executionContext.evalParametersIfSet("{wfn_semantic_service_url}", this);
                String semanticServiceName = executionContext.evalParametersIfSet("{wfn_semantic_service_name}", this);
                String textEmbeddingsModel = executionContext.evalParametersIfSet("{wfn_semantic_text_model}", this);
                String imageEmbeddingsModel = executionContext.evalParametersIfSet("{wfn_semantic_image_model}", this);
                Boolean detectFaces = executionContext.evalBooleanParameter("{wfn_semantic_detect_faces}", this);
                String transcriptionModel = executionContext.evalParametersIfSet("{wfn_semantic_transcription_model}", this);
                // An empty URL sets nothing and only reports the embedded service. A non-empty URL
                // is written to a JVM-wide system property, so it stays in effect for everything
                // later in the same process.
                if (semanticServiceUrl.isEmpty()) {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.EmbeddedService"));
                    }
                }
                else {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.SemanticService", semanticServiceName));
                    }
                    System.setProperty("nuix.storage.djlServingUrl", semanticServiceUrl);
                }
                if (textEmbeddingsModel.isEmpty()) {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.TextEmbeddingsDisabled"));
                    }
                    // A null value is stored under the key, not skipped, so any model name already
                    // present in a profile-derived map is overwritten.
                    properties.put("textEmbeddingsModel", null);
                }
                else {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.TextEmbeddingsModel", textEmbeddingsModel));
                    }
                    properties.put("textEmbeddingsModel", textEmbeddingsModel);
                }
                if (imageEmbeddingsModel.isEmpty()) {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.ImageEmbeddingsDisabled"));
                    }
                    properties.put("imageEmbeddingsModel", null);
                }
                else {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.ImageEmbeddingsModel", imageEmbeddingsModel));
                    }
                    properties.put("imageEmbeddingsModel", imageEmbeddingsModel);
                }
                // The Boolean is unboxed here, so the parameter evaluation must return a non-null
                // value.
                if (detectFaces) {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.DetectFacesEnabled"));
                    }
                    properties.put("detectFaces", true);
                }
                else {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.DetectFacesDisabled"));
                    }
                    properties.put("detectFaces", false);
                }
                if (transcriptionModel.isEmpty()) {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getString("SemanticSearchConfigureOperation.Log.TranscriptionDisabled"));
                    }
                    properties.put("transcriptionModel", null);
                }
                else {
                    if (!applySemanticSettingsLogged) {
                        addExecutionLog(iu.getFormattedString("SemanticSearchConfigureOperation.Log.TranscriptionModel", transcriptionModel));
                    }
                    properties.put("transcriptionModel", transcriptionModel);
                }
            } catch (ParameterException ignored) {
            }
            // A ParameterException from any read above skips the remaining settings, but keys
            // already put stay in the map. The flag is still set, so later calls stop logging even
            // if their reads succeed.
            applySemanticSettingsLogged = true;
        }
    }

    @Override
    public Consumption getOperationConsumption(){
        // Builds a consumption with one event and a fresh random id on each call. Calling it twice
        // therefore reports two distinct events.
        Consumption consumption = new Consumption();
        ConsumptionEvent consumptionEvent = new ConsumptionEvent();
        consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
        consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
        consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());
        // If the operation has not finished, the end epoch equals the start, so the event reports
        // zero duration rather than leaving the end unset.
        if (finishedDateTime != null) {
            consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
        }
        else {
            consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
        }
        consumptionEvent.setPlatformType(ConsumptionPlatformType.NUIX_ENGINE);
        consumptionEvent.setPlatformId(NuixLicenceFactory.getInstance().getNuixLicenceId());
        consumptionEvent.setConsumptionType(getConsumptionType());
        consumptionEvent.setConsumptionSubType(getConsumptionSubType());
        consumptionEvent.setUnitType(UnitType.AUDITED_BYTES);
        // Units are audited bytes taken from the inherited getVolume for the current workflow
        // execution.
        consumptionEvent.setUnits(getVolume(executionContext.workflowExecution));
        consumptionEvent.setResourceType(ResourceType.NUIX_ENGINE_CASE_ID);
        consumptionEvent.setResourceId(executionContext.nuixCase.getGuid());
        consumptionEvent.setResourceSubType(ResourceSubType.NUIX_WORKER_TYPE);
        consumptionEvent.setResourceSubId(NuixLicenceFactory.getInstance().getNuixLicence().getShortName());
        // The job id is attached only when an engine is present; otherwise it stays unset on the
        // event.
        if (executionContext.getEngine() != null) {
            consumptionEvent.setJobId(executionContext.getEngine().getJobId());
        }
        consumption.add(consumptionEvent);
        return consumption;
    }

    /**
     * Stays null until setTimeZoneSettings sees a resolved parameter. It becomes an empty string
     * when the parameter resolves to empty, and otherwise holds the canonical ID returned by
     * DateTimeZone.
     */
    public String timeZoneId = null;

    /**
     * Each parameter group is tried on its own. An unset parameter, an evaluation error or a
     * non-integer value is swallowed and leaves that context field as it was. A successfully
     * parsed local count, local memory or broker count sets workflowParallelSettings.
     * getWorkerParallelSettings then prefers the workflow values over the profile's. For example,
     * with only {local_worker_count}=4 set, the count becomes 4, the memory keeps its earlier
     * value, and the flag is true.
     */
    protected void setWorkerSettings() throws ParameterException {
        // Local worker count
        try {
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        }
        catch (Exception e) {
            // ignored
        }
        // Local worker memory
        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        }
        catch (Exception e) {
            // ignored
        }
        // Broker worker count
        try {
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        }
        catch (Exception e) {
            // ignored
        }
        // The port is parsed before the IP is read, so a missing or non-numeric port also leaves
        // jobBrokerIp unchanged. In the shown code, jobBrokerIp is read only as a null check in
        // getWorkerParallelSettings.
        try {
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
        }
        catch (Exception e) {
            // ignored
        }
        // The field holds a template that is replaced in place by its evaluated text. Unlike the
        // blocks above, a ParameterException here propagates to the caller.
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
    }

    /**
     * Stays null unless both the language and the country parameters resolve to non-empty values.
     */
    public Locale dataLocale;

    /**
     * Null until a subclass assigns it; getItemsProcessed reports 0 in the meantime.
     */
    protected transient LoadProcessingJob loadProcessingJob;
    protected transient Processor processor;
    /**
     * Created only by initializeProcessingProfileBuilder in profile mode, and null otherwise.
     * Every with/add call below stores the returned builder back into this field, so the chain
     * always continues from the latest result.
     */
    protected transient ProcessingProfileBuilder builder = null;
    /**
     * Starts as an empty map and is replaced by a loaded profile's processing-settings map. It
     * then collects generic, image-classification, semantic and override settings until
     * applyProcessingProfile passes it to the builder. In non-profile mode it still receives the
     * image-classification values but is not applied anywhere.
     */
    protected transient Map<String, Object> builderProcessingSettings = new HashMap<>();
    private transient boolean remoteWorkersPermanentError = false;
    private transient int remoteWorkersAddedCount = 0;
    /**
     * Set by getWorkerParallelSettings, either from the workflow count (before the licence cap) or
     * from the profile's workerCount. It is 0 when local workers are turned off.
     */
    protected transient int localWorkersCount;

    /**
     * Keeps applySemanticSettings from repeating its execution logs on later calls.
     */
    private boolean applySemanticSettingsLogged;

    /**
     * The same predicate gates every profile-mode branch below. Those branches call builder
     * methods without a null check, so this must run first whenever the predicate is true. Only
     * setDecryptionSettings guards against a null builder.
     */
    protected void initializeProcessingProfileBuilder(){
        if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)){
            LOGGER.info("Nuix version supports setting Processing Settings as Profile");
            builder =  executionContext.nuixUtilities.getProcessingProfileBuilder();
        }
        else{
            LOGGER.info("Nuix version does not support setting Processing Settings as Profile");
        }
    }

    protected void setTimeZoneSettings() throws ParameterException {
        String timezoneIdParameter = "{data_timezone_id}";
        // If the evaluated text still equals the literal placeholder, the parameter is treated as
        // unset and timeZoneId keeps its current value.
        String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
        if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
            if (evaluatedTimezoneIdParameter.length() > 0) {
                try {
                    // For example, "Europe/London" is accepted and its canonical ID is stored. An
                    // unknown ID makes forID throw, which becomes a warning and leaves timeZoneId
                    // unchanged.
                    DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                    timeZoneId = dateTimeZone.getID();
                    LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.DateTimezoneFromParameter", "{data_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                } catch (Exception e) {
                    LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                    addWarning(iu.getFormattedString("AddEvidenceOperation.Log.InvalidDateTimezoneParameter", "{data_timezone_id}", evaluatedTimezoneIdParameter));
                }
            } else {
                // A parameter that resolves to empty clears the zone to an empty string, which is
                // distinct from the null "never set" state.
                timeZoneId = "";
            }
        }
    }

    protected void setLocaleSettings() throws ParameterException {
        // Data locale from the language and country parameters
        String localeLanguage = "{data_locale_language}";
        String evaluatedLocaleLanguage = executionContext.evalParameters(localeLanguage, this);
        String localeCountry = "{data_locale_country}";
        String evaluatedLocaleCountry = executionContext.evalParameters(localeCountry, this);

        // Both parameters must resolve and both must be non-empty. For example, "en" and "GB" give
        // the tag en-GB. If only one is set, dataLocale keeps its previous value. The Locale
        // constructor does not validate either part.
        if (!localeLanguage.equals(evaluatedLocaleLanguage) && !localeCountry.equals(evaluatedLocaleCountry)) {
            if (evaluatedLocaleLanguage.length() > 0 && evaluatedLocaleCountry.length() > 0) {
                dataLocale = new Locale(evaluatedLocaleLanguage, evaluatedLocaleCountry);
                LOGGER.info("Parsed locale " + dataLocale.toLanguageTag());
                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocaleFromParameters", dataLocale.toLanguageTag(), "{data_locale_language}", "{data_locale_country}"));
            }
        }
    }

    /**
     * Builds a fresh settings map and ends by handing the whole map to
     * processor.setProcessingSettings. Along the way it disables mime types, applies per-mime-type
     * settings and, in profile mode, converts disabled-type strings into MimeType objects. A
     * missing worker-side script file or a parameter error propagates out of the method.
     */
    protected void setConfigurationProfileSettings() throws ParameterException, IOException {
        // Attempt to parse ConfigurationProfile settings  //
        Map<String, Object> processingSettings = new HashMap<>();
        ConfigurationParser configurationParser = new ConfigurationParser();
        // The flag is compared with "true" ignoring case. When it is anything else,
        // processingSettings starts empty and neither the parser's properties nor its parallel
        // settings are applied. The parameter is evaluated again further down for the mime-type
        // part.
        if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")){
            processingSettings = configurationParser.getProperties(executionContext.nuixVersion);
            processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
        }

        String workerSideScriptParameterName = "{wfn_worker_side_script_file}";
        String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName, this);
        if (!workerSideScriptParameterName.equals(workerSideScript)) {
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.WorkerSideScript", workerSideScript));
            // The script file is read whole and its lines are rejoined with CRLF, so the original
            // line endings are normalised. The text goes into the processor's current settings
            // map, not into processingSettings.
            processor.getProcessingSettings().put("workerItemCallback", String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript))));
        }

        // Apply some generic settings
        processingSettings.put("reportProcessingStatus", "physical_files");
        // These two keys are put after the configuration profile's properties, so they override
        // any values the profile gave them.
        processingSettings.put("calculateAuditedSize",true);

        // Apply the mime-type processing settings from the configuration profile, if we have them:
        if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")){
            // Keyed by mime-type string and edited in place by the disabled-type handling below
            // before being applied.
            Map<String,Map<String,Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();

            // Add handling for disabled mime-types
            try {
                // Disabled Mime-Types
                if (processingSettings.containsKey("disabledMimeTypes")) {
                    LOGGER.info("Setting disabled mime-types");
                    // The setting may be a String[] or a single String, which is wrapped into a
                    // one-element array. Any other type fails the String cast and ends up in the
                    // catch below as a warning.
                    Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
                    String[] disabledMimeTypes;
                    if (disabledMimeTypesSetting instanceof String[]) {
                        disabledMimeTypes = (String[]) disabledMimeTypesSetting;
                    } else {
                        disabledMimeTypes = new String[1];
                        disabledMimeTypes[0] = (String)disabledMimeTypesSetting;
                    }

                    for (String disabledMimeType : disabledMimeTypes) {
                        if (disabledMimeType.startsWith("kind:")) {
                            // Calling replace removes every occurrence of "kind:" in the entry,
                            // not only the leading one.
                            String disabledKindId = disabledMimeType.replace("kind:", "");
                            // Disabled mime-type kind setting does not work on nuix_engine < 7.2
                            if (executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0) {
                                // Below engine version 7.2.0 a kind entry is skipped with a
                                // warning; plain mime-type entries are still honoured.
                                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotDisableKind", disabledKindId, "7.2"));
                            } else {
                                LOGGER.info("Parsing disabled kind ID " + disabledKindId);
                                for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                    if (mimeType.getKind().getId().equals(disabledKindId)) {
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("Handling child mime-type " + mimeType.toString());
                                        }
                                        // Any settings parsed for the type are dropped, so a
                                        // disabled type ends up with only enabled=false. This
                                        // holds for every type matched by the kind, not just one.
                                        if (mimeTypeSettings.containsKey(mimeType.toString())) {
                                            mimeTypeSettings.remove(mimeType.toString());
                                        }
                                        Map<String, Object> disabledSetting = new HashMap<>();
                                        disabledSetting.put("enabled", Boolean.FALSE);
                                        mimeTypeSettings.put(mimeType.toString(), disabledSetting);
                                    }
                                }
                            }
                        } else {
                            LOGGER.info("Parsing disabled mime-type " + disabledMimeType);
                            // Remove anything we parsed from the profile settings
                            if (mimeTypeSettings.containsKey(disabledMimeType)) {
                                mimeTypeSettings.remove(disabledMimeType);
                            }

                            Map<String, Object> disabledSetting = new HashMap<>();
                            disabledSetting.put("enabled", false);

                            //put down our disabled mime-type
                            mimeTypeSettings.put(disabledMimeType, disabledSetting);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining entries from being handled. Entries already
                // written stay in mimeTypeSettings, and the loop below still applies them.
                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.ErrorHandlingDisabledMimeTypes", e.getLocalizedMessage()));
                LOGGER.error("Error handling disabled mime-types", e);
            }

            LOGGER.info("Replacing processor mimeTypeProcessingSettings with those found in ConfigurationProfile");
            // Applies every mime-type map to the processor and, in profile mode, to the builder as
            // well. A failure for one type is logged and the loop moves on. The before and after
            // reads are used only for debug logging.
            for (String mimeType : mimeTypeSettings.keySet()) {
                try {
                    Map<?,?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                    if (LOGGER.isDebugEnabled()){
                        if (LOGGER.isDebugEnabled()){ LOGGER.debug("Setting mime-type " + mimeType + "  TO " + mimeTypeSettings.get(mimeType).toString()); }
                        if (LOGGER.isDebugEnabled()){ LOGGER.debug("      Current mime-type " + mimeType + "     " + currentProcessorSetting); }
                    }
                    processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));

                    if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)){
                        builder = builder.withMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
                    }

                    currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                    if (LOGGER.isDebugEnabled()){
                        if (LOGGER.isDebugEnabled()){ LOGGER.debug("      Updated mime-type " + mimeType + "  TO " + currentProcessorSetting); }
                        if (LOGGER.isDebugEnabled()){ LOGGER.debug(" "); }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot set mime-type " + mimeType + " properties.", e);
                }
            }
        }
        //////////// End parsing of configuration profile options /////////////////////

        // Log the processing settings
        LOGGER.info("Applying processing settings");
        // Logging only; nothing is applied here. The value's class is logged because the
        // profile-mode patch below can change String[] values into sets.
        for (String key : processingSettings.keySet()) {
            try{
                Object settingValue = processingSettings.get(key);
                String settingType;
                if (settingValue != null) {
                    settingType = settingValue.getClass().toString();
                } else {
                    settingType = "n/a";
                }
                LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);

            }catch(IllegalArgumentException iae ){
                LOGGER.info("# Error setting key: " + key, iae);
            }
        }
        LOGGER.info("# Finished setting keys");

        // Resolve disabled mime-type strings into mime-type objects for the profile builder
        final String KIND_PREFIX = "kind:";
        // In profile mode, disabled types are converted from strings into MimeType objects. Only
        // String[] values are converted; a single-String value is left as a string. For example,
        // ["kind:<id>", "text/plain"] has its five-character prefix stripped from the first entry.
        // The kind is resolved through MimeTypeKind.fromId and all matching types are added, while
        // "text/plain" goes through MimeType.fromString. Unresolvable entries are only warned
        // about, and the set removes duplicates matched both ways.
        if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)){
            LOGGER.info("Patching disabled mime-types");
            Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
            if (disabledMimeTypesSetting instanceof String[]) {
                String[] disabledMimeTypes = (String[]) disabledMimeTypesSetting;

                Set<Object> disabledMimeTypesSet = new HashSet<>();
                for (String disabledMimeType : disabledMimeTypes) {
                    if (disabledMimeType.startsWith(KIND_PREFIX)) {
                        disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());
                        MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
                        if (mimeTypeKind != null) {
                            for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                if (mimeType.getKind().getId().equals(mimeTypeKind.getId())) {
                                    disabledMimeTypesSet.add(mimeType);
                                }
                            }
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
                        }
                    } else {
                        MimeType mimeType = MimeType.fromString(disabledMimeType);
                        if (mimeType != null) {
                            disabledMimeTypesSet.add(mimeType);
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
                        }
                    }
                }
                // Replace with the resolved mime-types
                processingSettings.remove("disabledMimeTypes");
                // The original array is replaced by the resolved set. If every entry failed to
                // resolve, the setting becomes an empty set.
                processingSettings.put("disabledMimeTypes", disabledMimeTypesSet);
            }

            // The same conversion as above, applied to the carving-specific disabled list.
            Object disabledCarvingMimeTypesSetting = processingSettings.get("disabledCarvingMimeTypes");
            if (disabledCarvingMimeTypesSetting instanceof String[]) {
                String[] disabledMimeTypes = (String[]) disabledCarvingMimeTypesSetting;

                Set<Object> disabledMimeTypesSet = new HashSet<>();
                for (String disabledMimeType : disabledMimeTypes) {
                    if (disabledMimeType.startsWith(KIND_PREFIX)) {
                        disabledMimeType = disabledMimeType.substring(KIND_PREFIX.length());
                        MimeTypeKind mimeTypeKind = MimeTypeKind.fromId(disabledMimeType);
                        if (mimeTypeKind != null) {
                            for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                                if (mimeType.getKind().getId().equals(mimeTypeKind.getId())) {
                                    disabledMimeTypesSet.add(mimeType);
                                }
                            }
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type kind" + disabledMimeType);
                        }
                    } else {
                        MimeType mimeType = MimeType.fromString(disabledMimeType);
                        if (mimeType != null) {
                            disabledMimeTypesSet.add(mimeType);
                        } else {
                            LOGGER.warn("Cannot set unresolvable disabled mime-type " + disabledMimeType);
                        }
                    }
                }
                // Replace with the resolved mime-types
                processingSettings.remove("disabledCarvingMimeTypes");
                processingSettings.put("disabledCarvingMimeTypes", disabledMimeTypesSet);
            }
        }

        // Log the updated processing settings
        LOGGER.info("Updating processing settings types");
        // A second log pass shows the value types after patching. Exceptions in this loop are
        // dropped without logging.
        for (String key : processingSettings.keySet()) {
            try{
                Object settingValue = processingSettings.get(key);
                String settingType;
                if (settingValue != null) {
                    settingType = settingValue.getClass().toString();
                } else {
                    settingType = "n/a";
                }
                LOGGER.info("# Setting:\t" + settingType + "\t" + key + "\t" + settingValue);

            }catch(IllegalArgumentException iae ){
            }
        }
        LOGGER.info("# Finished updating keys");

        // The assembled map becomes the processor's processing settings in one call.
        processor.setProcessingSettings(processingSettings);
    }

    /**
     * Does nothing for a null profile, a null keys location or a directory that does not exist.
     * Only regular files whose names start with the profile name plus a hyphen are copied, and the
     * prefix is trimmed. For example, profile "Default" with file "Default-archive.key" is copied
     * as "archive.key" into the case's Stores/DecryptionKeys folder. A copy failure for one file
     * becomes a warning. Failures opening the directory or creating the destination propagate as
     * IOException.
     */
    private void copyProfileDecryptionKeys(ProcessingProfile processingProfile) throws IOException {
        if(processingProfile == null || processingProfile.getKeysLocation() == null){
            return;
        }

        Path processingProfileKeysPath = Paths.get(processingProfile.getKeysLocation());
        if(!processingProfileKeysPath.toFile().exists()){
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(processingProfileKeysPath)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                    if(path.getFileName().toString().startsWith(processingProfile.getName() + "-")) {
                        LOGGER.info("Detected profile decryption key " + path.toString());

                        // Strip the "<profile name>-" prefix from the key file name
                        String trimmedFileName = path.getFileName().toString().substring(processingProfile.getName().length() + 1);

                        // The destination folder is resolved and created only when a matching key
                        // is found, so a profile without keys leaves the case folder untouched.
                        Path destinationFolder = executionContext.nuixCase.getLocation().toPath().resolve("Stores").resolve("DecryptionKeys");
                        if(!Files.exists(destinationFolder)){
                            Files.createDirectories(destinationFolder);
                        }

                        Path destinationPath = destinationFolder.resolve(trimmedFileName);
                        try {
                            // REPLACE_EXISTING lets a repeated run overwrite a key file of the
                            // same name instead of failing.
                            Files.copy(path, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception e) {
                            LOGGER.error("Cannot copy decryption file", e);
                            addWarning(iu.getFormattedString("AddEvidence.Warning.CannotSetDecryptionFile", path.toString(), e.getMessage()));
                        }
                    }
                }
            }
        }
    }

    /**
     * The profile name comes from {wfn_processing_profile_name}. A value from
     * {processing_profile_name} replaces it whenever evalParametersIfSet returns without throwing.
     * If the result still equals the literal placeholder, no profile is used and the method does
     * nothing. A named profile that cannot be found fails the whole method with an IOException.
     */
    protected void setProcessingProfileSettings(Map<String, Object> overwritingParallelProcessingSettings) throws ParameterException, IOException {
        String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
        try {
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
            addExecutionLog(iu.getFormattedString("AddEvidence.Log.SettingProcessingProfile", "{processing_profile_name}", processingProfileName));
        } catch (ParameterException ignored) {
        }
        if (!processingProfileParameterName.equals(processingProfileName)) {
            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
            ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
            if (existingProfile == null) {
                throw new IOException(iu.getFormattedString("ConfigurationOperation.Prerequisites.ProcessingProfileDoesNotExist", processingProfileName));
            }

            // Profile mode copies the profile piece by piece into the builder. Any failure in this
            // block is reduced to a warning, so the builder can be left partly filled.
            if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
                try {
                    // Copy the existing profile's settings into the builder
                    builder.withName(existingProfile.getName());

                    // Copy decryption keys to destination case
                    LOGGER.info("Copying profile Decryption keys");
                    try {
                        copyProfileDecryptionKeys(existingProfile);
                    } catch (IOException e) {
                        addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                    }

                    LOGGER.info("Copying user-supplied profile to memory");
                    // From here on, builderProcessingSettings refers to the map returned by the
                    // profile. Later puts of image-classification, generic and override keys go
                    // into that map.
                    builderProcessingSettings = existingProfile.getProcessingSettings();

                    // Settings are copied for every known mime type, whatever the profile returns
                    // for each one, not only for the types the profile customises.
                    for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                        builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings((mimeType.toString())));
                    }

                    Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                    profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

                    // Add the workflow-defined worker settings into the profile too
                    Map<String, Object> workflowDefinedParallelProcessingSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, false, true);
                    profileParallelProcessingSettings.putAll(workflowDefinedParallelProcessingSettings);
                    // The broker address is removed after merging, so it never ends up in the
                    // built profile even when broker workers are configured.
                    profileParallelProcessingSettings.remove("workerBrokerAddress");

                    builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);

                    builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                } catch (Exception e) {
                    LOGGER.error("Cannot get profile settings", e);
                    addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                }
            }
            else{
                try {
                    // In non-profile mode the processor loads the named profile directly. Failure
                    // is fatal, and any doubled period in the message is collapsed to one.
                    processor.setProcessingProfile(processingProfileName);
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
                } catch (Exception e) {
                    LOGGER.error("Cannot set profile", e);
                    throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e)).replace("..", "."));
                }
            }
            // Carry over the digests setting from this profile
            try {
                // The profile is looked up again by name. A null result or any error leaves
                // digests unchanged and is only logged. A profile without a digests key puts null
                // into the processor settings.
                ProcessingProfile profile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
                if (profile != null) {
                    Object digests = profile.getProcessingSettings().get("digests");
                    processor.getProcessingSettings().put("digests", digests);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot set digests from processing profile", e);
            }

            // additionalDigests is removed from the processor settings in both modes, whether or
            // not the profile had digests.
            processor.getProcessingSettings().remove("additionalDigests");

            // Set fixed image classification settings
            processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
            processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
            processor.getProcessingSettings().put("imageClassificationLabels", "");

            builderProcessingSettings.put("imageClassificationImageWidth", 299);
            builderProcessingSettings.put("imageClassificationImageHeight", 299);
            builderProcessingSettings.put("imageClassificationLabels", "");
        }
    }

    /**
     * The same as the overload below with no overriding parallel settings.
     */
    protected void setWorkerParallelSettings() throws IOException {setWorkerParallelSettings(new HashMap<>());}

    /**
     * Builds the parallel-processing map in four steps. It starts from the processor's current
     * parallel settings (includeProfile true) or from an empty map. It then lays workflow values
     * or profile values over that, adds the broker address when broker workers are configured, and
     * finally applies the caller's overrides. Because the overrides come last, they always win.
     * The method also updates localWorkersCount and can change the execution context's broker
     * fields.
     */
    protected Map<String, Object> getWorkerParallelSettings(Map<String, Object> overwritingParallelProcessingSettings, boolean includeProfile, boolean logWorkers) throws IOException {
        Map<String, Object> parallelSettings;
        if(includeProfile){
            parallelSettings = processor.getParallelProcessingSettings();
        }
        else{
            parallelSettings = new HashMap<>();
        }

        // If the workflow set worker settings, apply them.  Otherwise just use what is set by the profile.
        if (executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");
            localWorkersCount = executionContext.workflowLocalWorkersCount;
            // A count of zero turns local workers off and stores a null workerCount; worker memory
            // and the temp folder are not set in this case.
            if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                parallelSettings.put("workerCount", null);
            }
            else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                // The count is capped by the licence. For example, a licence allowing 4 workers
                // with 16 requested gives workerCount 4, while localWorkersCount keeps the
                // requested 16.
                int effectiveWorkers = Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount);
                parallelSettings.put("workerCount", effectiveWorkers);
                parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
                if (logWorkers) {
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkers", effectiveWorkers));
                }
                try {
                    // The temp folder is created before it is used. Any failure, including a null
                    // path, is rethrown as an IOException with a localised message.
                    Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
                } catch (Throwable t) {
                    throw new IOException(iu.getString("AddEvidenceOperation.Exception.InvalidWorkerTempFolder"), t);
                }
                parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
            }
        }
        else if(includeProfile) {
            try {
                parallelSettings.put("runLocalWorkers", processor.getProcessingProfile().getParallelProcessingSettings().get("runLocalWorkers"));
                parallelSettings.put("workerCount", processor.getProcessingProfile().getParallelProcessingSettings().get("workerCount"));
            } catch (Exception e) {
                LOGGER.warn("Cannot get job profile worker count");
            }
            try {
                localWorkersCount = (Integer) parallelSettings.get("workerCount");
            }
            catch (Exception e) {
                LOGGER.warn("Cannot determine job profile worker count from parallel settings");
            }
            // This reads runLocalWorkers from the processor's parallel settings rather than from
            // the map built above. With local workers off and no jobBrokerIp, the broker count is
            // forced to 2 and workflowParallelSettings is set. Both values stay in the execution
            // context for later calls, and the broker check just below already sees the new count.
            if (Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                localWorkersCount = 0;
                if (executionContext.jobBrokerIp == null) {
                    executionContext.workflowBrokerWorkersCount = 2;
                    executionContext.workflowParallelSettings = true;
                }
            }
            else if (logWorkers){
                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LocalWorkers", localWorkersCount));
            }
        }

        // Attach the broker address when broker workers are configured
        if (executionContext.workflowBrokerWorkersCount > 0) {
            // The address is written as "ip:port" from the workflow broker fields; it is not set
            // when the broker count is zero or less.
            parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
        }

        parallelSettings.putAll(overwritingParallelProcessingSettings);
        return parallelSettings;
    }

    protected void setWorkerParallelSettings(Map<String, Object> overwritingParallelProcessingSettings) throws IOException {
        // Includes the processor's current settings and does not log the worker count. Exceptions
        // from building the map, such as an invalid temp folder, propagate to the caller.
        Map<String, Object> parallelSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, true, false);

        try {
            // Apply parallel settings
            try {
                processor.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable t) {
                throw new IOException(iu.getString("AddEvidenceOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot get job profile worker count");
        }
    }

    /**
     * The profile name is resolved the same way as in setProcessingProfileSettings, but a missing
     * profile is not an error here. The profile's password-discovery settings, if it has any,
     * become the starting map; otherwise the map starts empty. Keystores and passwords from the
     * execution context are then added to the processor and, when it exists, to the builder.
     */
    protected void setDecryptionSettings() throws GeneralSecurityException, ParameterException{
        String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);

        try {
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
        } catch (ParameterException ignored) {
        }

        Map<String, Object> passwordDiscoverySettings = new HashMap<>();

        if (!processingProfileName.equals(processingProfileParameterName)) {
            ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
            if (existingProfile != null && existingProfile.getPasswordDiscoverySettings() != null) {
                passwordDiscoverySettings = existingProfile.getPasswordDiscoverySettings();
            }
        }

        if (executionContext.keystoreList != null) {
            for (KeystoreFile kf : executionContext.keystoreList) {
                // For each keystore, the file password and target are passed only when non-empty,
                // and the key passwords only when the list has entries. The same file and
                // parameters go to both the processor and the builder.
                File keyFile = new File(kf.getKeystoreFilePath());
                Map<String, Object> keyParameters = new HashMap<>();
                if (kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals("")) {
                    keyParameters.put("filePassword", kf.getKeystoreFilePassword());
                }
                if (kf.getKeyPasswords().size() > 0) {
                    keyParameters.put("keyPasswords", kf.getKeyPasswords());
                }
                if (kf.getTarget() != null && !kf.getTarget().equals("")) {
                    keyParameters.put("target", kf.getTarget());
                }
                processor.addKeyStore(keyFile, keyParameters);
                if (builder != null) {
                    builder = builder.addKeyStore(keyFile, keyParameters);
                }
            }
        }

        if (executionContext.passwords != null && executionContext.passwords.size() > 0) {
            // Passwords need engine version 7.2.0 or later. On an older engine a warning is added
            // and the discovery settings are left as loaded.
            Version requiredNuixVersion = new Version("7.2.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if (requiredVersionSatisfied < 0) {
                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotUsePasswordSettings", requiredNuixVersion.toString()));
            }
            else {
                List<char[]> passwordList = new ArrayList<>();
                for (String password : executionContext.passwords) {
                    // The processor receives the passwords as char arrays, while the builder
                    // receives a new list of the original strings.
                    passwordList.add(password.toCharArray());
                }
                LOGGER.info("Added " + passwordList.size() + " passwords");
                processor.addPasswordList("AutomateWorkflowPasswords", passwordList);
                if (builder != null) {
                    builder = builder.addPasswordList("AutomateWorkflowPasswords", new ArrayList<>(executionContext.passwords));
                }
                // Discovery is switched to word-list mode naming the list just added. The list
                // name is stored under both the "word-list" and the "wordList" keys.
                passwordDiscoverySettings.put("mode", "word-list");
                passwordDiscoverySettings.put("word-list", "AutomateWorkflowPasswords");
                passwordDiscoverySettings.put("wordList", "AutomateWorkflowPasswords");
            }
        }

        if (builder != null){
            // Discovery settings are applied even when no keystore or password was added. The
            // processor, and the builder if present, then get the profile's settings or an empty
            // map again.
            builder = builder.withPasswordDiscoverySettings(passwordDiscoverySettings);
        }
        processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
    }

    /**
     * The same as the overload below with no overriding processing settings.
     */
    protected void applyProcessingProfile() {applyProcessingProfile(new HashMap<>());}

    /**
     * The final step before processing. Decryption settings are applied first, and any failure
     * there is only logged. In profile mode the collected settings are given the generic keys, the
     * semantic settings and the caller's overrides, in that order, so overrides win over semantic
     * keys. The profile is then built and set on the processor. In non-profile mode only the
     * overrides are written into the processor settings. The generic keys are always put on the
     * processor at the end, in both modes.
     */
    protected void applyProcessingProfile(Map<String, Object> processorOverwritingSettings) {
        // Apply keystore and password settings
        try {
            setDecryptionSettings();
        } catch (Exception e) {
            LOGGER.error("Unable to set password settings", e);
        }

        if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)){
               LOGGER.info("Setting profile");
            // When builderProcessingSettings is null, the builder is still built, using only the
            // processing settings it was given earlier.
            if(builderProcessingSettings != null){
                builderProcessingSettings.put("reportProcessingStatus", "physical_files");
                builderProcessingSettings.put("calculateAuditedSize", true);

                applySemanticSettings(builderProcessingSettings);

                for(String settingKey : processorOverwritingSettings.keySet()){
                    builderProcessingSettings.put(settingKey, processorOverwritingSettings.get(settingKey));
                }

                builder = builder.withProcessingSettings(builderProcessingSettings);
            }

            // The profile is built after every earlier with/add call. Because
            // setDecryptionSettings runs at the top, keystores and passwords are already included.
            ProcessingProfile profile = builder.build();
            processor.setProcessingProfileObject(profile);
        }
        else {
            for(String settingKey : processorOverwritingSettings.keySet()){
                processor.getProcessingSettings().put(settingKey, processorOverwritingSettings.get(settingKey));
            }
        }

        // Set processor settings here so that they are always set.
        processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
        processor.getProcessingSettings().put("calculateAuditedSize", true);
    }


    /**
     * Does the same job as setProcessingProfileSettings with these differences: a profile that
     * cannot be found is skipped silently, no decryption keys are copied, the builder gets no
     * name, and workerBrokerAddress is kept in the profile's parallel settings. In non-profile
     * mode, the processing, mime-type, password and parallel settings are copied individually
     * instead of loading the profile by name.
     */
    protected void setProcessingProfileSettingsToProcessor(Map<String, Object> overwritingParallelProcessingSettings) throws ParameterException {
        String processingProfileParameterName = "{wfn_processing_profile_name}";
        String processingProfileName = executionContext.evalParameters(processingProfileParameterName, this);
        try {
            processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
        } catch (ParameterException ignored){
        }
        if (!processingProfileParameterName.equals(processingProfileName)) {

            ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
            if (existingProfile != null) {

                if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)) {
                    try {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingProfile", processingProfileName));
                        // Copying profile to memory
                        LOGGER.info("Copying user-supplied profile to memory");
                        // Later puts of image-classification keys below go into this
                        // profile-returned map.
                        builderProcessingSettings = existingProfile.getProcessingSettings();

                        for(MimeType mimeType : NuixUtils.getAllMimeTypes()){
                            builder = builder.withMimeTypeProcessingSettings(mimeType.toString(), (existingProfile.getMimeTypeProcessingSettings(mimeType.toString())));
                        }
                        Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                        profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());

                        // Add the workflow-defined worker settings into the profile too
                        Map<String, Object> workflowDefinedParallelProcessingSettings = getWorkerParallelSettings(overwritingParallelProcessingSettings, false, true);
                        profileParallelProcessingSettings.putAll(workflowDefinedParallelProcessingSettings);

                        builder = builder.withParallelProcessingSettings(profileParallelProcessingSettings);

                        builder = builder.withPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                    } catch (Exception e) {
                        LOGGER.error("Cannot get profile settings", e);
                        addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                    }
                }
                else {
                    try {
                        // The processing settings are replaced first, so the digests and
                        // image-classification keys written below land in the profile-derived map.
                        processor.setProcessingSettings(existingProfile.getProcessingSettings());
                        for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                            processor.setMimeTypeProcessingSettings(mimeType.toString(), existingProfile.getMimeTypeProcessingSettings(mimeType.toString()));
                        }
                        processor.setPasswordDiscoverySettings(existingProfile.getPasswordDiscoverySettings());
                        Map<String, Object> profileParallelProcessingSettings = new HashMap<>();
                        profileParallelProcessingSettings.putAll(existingProfile.getParallelProcessingSettings());
                        // The profile's parallel settings are applied as they are; workflow worker
                        // values are not merged in this mode.
                        processor.setParallelProcessingSettings(profileParallelProcessingSettings);
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.PartialProcessingProfile", processingProfileName));
                    } catch (Exception e) {
                        LOGGER.error("Cannot set profile", e);
                        throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e)).replace("..", "."));
                    }
                }

                // Carry over the digests setting from this profile
                Object digests = existingProfile.getProcessingSettings().get("digests");
                // Digests come from the profile already loaded, with no second lookup. If the key
                // is absent, null is put.
                processor.getProcessingSettings().put("digests", digests);

                processor.getProcessingSettings().remove("additionalDigests");

                // Set fixed image classification settings
                processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
                processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
                processor.getProcessingSettings().put("imageClassificationLabels", "");

                // The builder map is also set in non-profile mode, where builderProcessingSettings
                // is not applied anywhere afterwards.
                builderProcessingSettings.put("imageClassificationImageWidth", 299);
                builderProcessingSettings.put("imageClassificationImageHeight", 299);
                builderProcessingSettings.put("imageClassificationLabels", "");
            }
        }
    }

    /**
     * Only in profile mode: builds the profile and unpacks it onto the processor setting by
     * setting instead of using setProcessingProfileObject. Any failure while applying it becomes
     * an IllegalStateException that names a fixed internal profile. Caller overrides are not
     * applied by this method. In non-profile mode only the generic keys are set.
     */
    protected void applyProcessingProfileAsProcessorSettings() {
        if(NuixUtils.getProcessingSettingsSetAsProfile(executionContext)){
            LOGGER.info("Setting profile as processor settings");
            if(builderProcessingSettings != null){
                builderProcessingSettings.put("reportProcessingStatus", "physical_files");
                builderProcessingSettings.put("calculateAuditedSize", true);

                builder = builder.withProcessingSettings(builderProcessingSettings);
            }

            // As in applyProcessingProfile, a null builder here means
            // initializeProcessingProfileBuilder was not called first.
            ProcessingProfile profile = builder.build();

            // The profile's settings are copied into a new map, so the image-classification and
            // semantic keys added next do not change the map the profile returned. The semantic
            // settings are applied last and override anything the profile held under those keys.
            Map processingSettings = new HashMap();
            processingSettings.putAll(profile.getProcessingSettings());
            processingSettings.put("imageClassificationImageWidth", 299);
            processingSettings.put("imageClassificationImageHeight", 299);
            processingSettings.put("imageClassificationLabels", "");
            applySemanticSettings(processingSettings);

            try {
                processor.setProcessingSettings(processingSettings);
                // Mime-type settings are copied for every known type from the built profile. Any
                // earlier per-type settings on the processor are replaced with whatever the
                // profile returns.
                for (MimeType mimeType : NuixUtils.getAllMimeTypes()) {
                    processor.setMimeTypeProcessingSettings(mimeType.toString(), profile.getMimeTypeProcessingSettings(mimeType.toString()));
                }
                processor.setPasswordDiscoverySettings(profile.getPasswordDiscoverySettings());
                processor.setParallelProcessingSettings(profile.getParallelProcessingSettings());
            }
            catch (Exception e) {
                LOGGER.error("Cannot set profile", e);
                throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", "Automate-Internal", ExceptionUtils.getExceptionPrintableMessage(e)).replace("..", "."));
            }
        }
        // Set processor settings here so that they are always set.
        processor.getProcessingSettings().put("reportProcessingStatus", "physical_files");
        processor.getProcessingSettings().put("calculateAuditedSize", true);
    }

    /**
     * Returns 0 until loadProcessingJob is assigned, then the job's own running count.
     */
    @Override
    public long getItemsProcessed(){
        if(loadProcessingJob != null){
            return loadProcessingJob.getItemsProcessed();
        }
        return 0;
    }
}
