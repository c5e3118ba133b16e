/*
 * Helpers for working with Nuix cases and their folders. They rename leftover queue and store
 * folders under a case's Stores directory so that old work is set aside, and they look up imaging,
 * OCR, processing, production and metadata profiles, trying the case's own user data first and the
 * user-level stores second. They also build stamper option maps, combine search queries, gather
 * MIME types by reflection, wait on processing jobs and add up item digest sizes. Three static
 * fields hold shared state: caseProfiles is rebuilt by each imaging, OCR or processing lookup
 * before getProfile reads it, mimeTypes is filled once, and processingSettingsSetAsProfile is
 * settled once per JVM.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.ProfileTypeNuix;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.ConfigurationParser;
import com.ralravia.filetype.MimeType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.CaseFactory;
import nuix.CompoundCase;
import nuix.DigestCollection;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProcessingJob;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.SimpleCase;
import nuix.UserDataStore;
import nuix.Utilities;
import nuix.profile.ImagingProfile;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfile;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfile;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfile;
import nuix.profile.ProductionProfileStore;
import nuix.profile.Profile;
import nuix.profile.ProfileBuilder;
import nuix.profile.Stamper;
import nuix.profile.StamperConfiguration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NuixUtils {

    private static final transient LoggerWrapper LOGGER = LogManagerUtils
            .getLogger(NuixUtils.class);

    /**
     * Message bundle used only to build the localized texts returned by
     * getMetadataProfileFieldError.
     */
    private static final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Lazily filled by getAllMimeTypes and reused afterwards; null until the first call, and never
     * refreshed later.
     */
    private static Collection<MimeType> mimeTypes;

    /**
     * Memoized answer of getProcessingSettingsSetAsProfile; null means not yet determined. Once
     * set, it is returned for every later ExecutionContext, whatever case or version that context
     * holds.
     */
    private static Boolean processingSettingsSetAsProfile = null;

    /**
     * Replaced with a fresh map on every buildCaseProfiles call, so it holds only the profiles of
     * the case scanned most recently; a profile type whose folder is missing has no key at all.
     */
    private static Map<ProfileTypeNuix,Set<? extends Profile>> caseProfiles = null;

    /**
     * Linear scan of the item's production set entries, matching on production set GUID; returns
     * null when the item is not in that set.
     */
    public static ProductionSetItem getProductionSetItem(Item item, ProductionSet productionSet) {
        for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
            if (productionSetItem.getProductionSetGuid().equals(productionSet.getGuid())) {
                return productionSetItem;
            }
        }
        return null;
    }

    /**
     * Renames <case>/Stores/PersistentQueue/processing to the same path plus ".disabled-" and a
     * UTC timestamp. Returns true only when the rename happened; a missing folder gives false, and
     * so does any failure, because every exception is logged and swallowed here rather than
     * thrown.
     */
    public static boolean disablePreviousProcessingQueue(String caseLocation) throws IOException {
        try {
            Path processingQueuePath = Paths.get(caseLocation,"Stores","PersistentQueue","processing");
            File processingQueueFile = processingQueuePath.toFile();

            if(!processingQueueFile.exists()) {
                return false;
            }

            // The timestamp makes the new name differ from earlier disabled copies; if a folder
            // with that exact name already exists, Files.move fails and the catch below returns
            // false.
            File renameToFile = new File(processingQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
            LOGGER.warn("Remaining previous processing queue " + processingQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
            Files.move(processingQueuePath, renameToFile.toPath());
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
            return false;
        }
        return true;
    }

    /**
     * Renames the whole <case>/Stores/PersistentQueue folder with the ".disabled-<UTC timestamp>"
     * suffix, but only when it holds exactly one entry whose name starts with "evidence-queue-".
     * Returns true only after a successful move, and false on any exception.
     */
    public static boolean disablePreviousPersistentQueue(String caseLocation){
        try {
            Path persistentQueuePath = Paths.get(caseLocation,"Stores","PersistentQueue");
            File persistentQueueFile = persistentQueuePath.toFile();

            if(!persistentQueueFile.exists()) {
                return false;
            }

            File[] persistentQueueFiles = persistentQueueFile.listFiles();
            // Example: a folder containing only "evidence-queue-1" is renamed, while one that also
            // holds "processing" (two entries) is left as it is and false is returned.
            if (persistentQueueFiles.length != 1 || !persistentQueueFiles[0].getName().startsWith("evidence-queue-")){
                return false;
            }

            File renameToFile = new File(persistentQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
            LOGGER.warn("Remaining previous persistent queue folder " + persistentQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
            Files.move(persistentQueuePath, renameToFile.toPath());
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous persistent queue folder", e);
            return false;
        }
        return true;
    }

    /**
     * Renames every direct subfolder of <case>/Stores whose lowercased name starts with "remote-".
     * Returns true if at least one was moved. An exception stops the loop and is logged, but
     * folders already moved stay moved, and true is still returned if any of them succeeded.
     */
    public static boolean disableUnfinalizedRemoteStores(String caseLocation) throws IOException {
        boolean detectedRemoteStores = false;
        try {
            Path storesPath = Paths.get(caseLocation,"Stores");
            File storesDirectory = new File(storesPath.toAbsolutePath().toString());

            // listFiles returns null when the Stores folder is missing or unreadable, which leaves
            // the result false.
            File[] storesFolders = storesDirectory.listFiles(File::isDirectory);
            if (storesFolders != null){
                for (File storeFolder : storesFolders){
                    if (storeFolder.getName().toLowerCase().startsWith("remote-")){
                        // Example: "Remote-abc" becomes "Disabled-<timestamp>-Remote-abc" in the
                        // same Stores folder. The new name no longer starts with "remote-", so a
                        // later call skips it.
                        String renameName = "Disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)) + "-" + storeFolder.getName();
                        File renameFile = storesPath.resolve(renameName).toFile();
                        LOGGER.warn("Remaining previous remote store " + storeFolder.getAbsolutePath() + " to " + renameFile.getAbsolutePath());
                        Files.move(storeFolder.toPath(), renameFile.toPath());
                        detectedRemoteStores = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
        }
        return detectedRemoteStores;
    }

    /**
     * For each Stores subfolder whose lowercased name starts with "store-", renames its
     * "processing" child to "processing.disabled-<UTC timestamp>". Returns true if any store had
     * one; on an exception, the renames done so far remain and the loop stops.
     */
    public static boolean disableLocalStoresProcessingQueue(String caseLocation) throws IOException {
        boolean detectedUnfinalizedLocalStores = false;
        try {
            Path storesPath = Paths.get(caseLocation,"Stores");
            File storesDirectory = new File(storesPath.toAbsolutePath().toString());

            File[] storesFolders = storesDirectory.listFiles(File::isDirectory);
            if (storesFolders != null){
                for (File storeFolder : storesFolders){
                    if (storeFolder.getName().toLowerCase().startsWith("store-")){
                        Path processingQueuePath = storeFolder.toPath().resolve("processing");
                        File processingQueueFile = processingQueuePath.toFile();

                        if (processingQueueFile.exists()){
                            File renameToFile = new File(processingQueueFile.getAbsolutePath() + ".disabled-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
                            LOGGER.warn("Remaining previous processing queue " + processingQueueFile.getAbsolutePath() + " to " + renameToFile.getAbsolutePath());
                            Files.move(processingQueuePath, renameToFile.toPath());

                            detectedUnfinalizedLocalStores = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle previous processing queue", e);
        }
        return detectedUnfinalizedLocalStores;
    }

    /**
     * A SimpleCase is returned as is. A CompoundCase recurses into its first child, so nested
     * compounds end at the first leaf; for example, compound → compound → simple returns that
     * simple case. An empty child list, or any other Case type, raises IOException.
     */
    public static SimpleCase getSimpleCase(Case nuixCase) throws IOException {

        LOGGER.info("Attempting to get simple case from " + nuixCase.getClass().toString() + " " + nuixCase.getName());

        if (nuixCase instanceof SimpleCase) {
            return (SimpleCase) nuixCase;
        }

        if (nuixCase instanceof CompoundCase) {
            List<nuix.Case> cases = ((CompoundCase) nuixCase).getChildCases();
            if (cases.size() == 0) {
                LOGGER.error("Compound case " + nuixCase.getName() + " does not contain any child cases");
                throw new IOException("Compound case " + nuixCase.getName() + " does not contain any child cases");
            }

            return getSimpleCase(cases.get(0));
        }

        LOGGER.error("Case " + nuixCase + " is neither a Simple case nor a Complex case");
        throw new IOException("Case " + nuixCase + " is neither a Simple case nor a Complex case");
    }

    /**
     * Loads the OCR, Imaging and Processing profile files from the case's Stores/User Data
     * subfolders, using the case's own builder for each type, and caches them as sets keyed by
     * type. A null case or a missing user data folder leaves the map empty rather than null, so
     * getProfile returns null and callers fall back to user-level stores. Production and metadata
     * profiles are not cached here.
     */
    @SuppressWarnings("unchecked")
    private static void buildCaseProfiles(Case nuixCase) {
        caseProfiles = new HashMap<>();

        if (nuixCase == null) {
            LOGGER.warn("Nuix case is not initialized");
            return;
        }

        Path userDataFolder = Paths.get(nuixCase.getLocation().toString(), "Stores", "User Data");
        if (!Files.isDirectory(userDataFolder)) {
            LOGGER.warn("Nuix case user data folder does not exist");
            return;
        }

        // caching OCR profiles
        Path ocrProfilesFolder = userDataFolder.resolve("OCR Profiles");
        if(Files.exists(ocrProfilesFolder)){
            Set<OcrProfile> ocrProfiles = new HashSet<>(loadProfilesFromFolderPath(ocrProfilesFolder, nuixCase.getOcrProfileBuilder()));
            caseProfiles.put(ProfileTypeNuix.OCR, ocrProfiles);
        }

        // caching Imaging profiles
        Path imagingProfilesFolder = userDataFolder.resolve("Imaging Profiles");
        if(Files.exists(imagingProfilesFolder)){
            Set<ImagingProfile> imagingProfiles = new HashSet<>(loadProfilesFromFolderPath(imagingProfilesFolder, nuixCase.getImagingProfileBuilder()));
            caseProfiles.put(ProfileTypeNuix.IMAGING, imagingProfiles);
        }

        // caching Processing profiles
        Path processingProfilesFolder = userDataFolder.resolve("Processing Profiles");
        if(Files.exists(processingProfilesFolder)){
            Set<ProcessingProfile> processingProfiles = new HashSet<>(loadProfilesFromFolderPath(processingProfilesFolder, nuixCase.getProcessingProfileBuilder()));
            caseProfiles.put(ProfileTypeNuix.PROCESSING, processingProfiles);
        }

    }

    /**
     * Looks for an exact, case-sensitive name match in the cached set for the given type. Returns
     * null when nothing has been cached, when the type has no entry, or when no name matches.
     */
    private static Profile getProfile(ProfileTypeNuix profileType, String profileName){
        if(caseProfiles != null && caseProfiles.get(profileType) != null){
            for (Profile caseProfile : caseProfiles.get(profileType)) {
                if (caseProfile.getName().equals(profileName)) {
                    return caseProfile;
                }
            }
        }

        return null;
    }

    /**
     * walkFileTree descends into subfolders too, so every regular file below folderPath is offered
     * to the builder. A file that fails to load is logged and skipped without stopping the walk.
     * An IOException from the walk itself ends it, and the profiles loaded up to then are
     * returned.
     */
    private static <T extends Profile> List<T> loadProfilesFromFolderPath(Path folderPath, ProfileBuilder<?,T> profileBuilder){
        List<T> profiles = new ArrayList<>();

        try {
            Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    try{
                        T profile = profileBuilder.load(file.toAbsolutePath().toString());
                        profiles.add(profile);
                    } catch (Exception e) {
                        LOGGER.error("Failed to load Nuix profile " + file.getFileName() + " from case folder " + folderPath, e);
                    }
                    // The default visitFile returns CONTINUE, so the walk goes on to the next
                    // file.
                    return super.visitFile(file, attrs);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Error reading Nuix case OCR Profiles", e);
        }

        return profiles;
    }

    /**
     * Returns null for a null configuration. Otherwise the map holds the three boolean page
     * options, plus one nested map per header or footer position whose stamper passes the checks
     * in buildMapFromStamper. The case metadata items are fetched once and shared by all six
     * position calls.
     */
    public static Map<String, Object> buildStamperOptionsFromStamperConfiguration(StamperConfiguration stamperConfiguration, Case nuixCase){
        if(stamperConfiguration == null){
            return null;
        }

        Map<String,Object> config = new HashMap<>();
        config.put("increasePageSize",stamperConfiguration.isIncreasePageSize());
        config.put("headerLine", stamperConfiguration.isShowHeaderLine());
        config.put("footerLine", stamperConfiguration.isShowFooterLine());
        List<MetadataItem> metadataItems = nuixCase.getMetadataItems();

        buildMapFromStamper(stamperConfiguration.getHeaderLeftStamper(), config, metadataItems, "headerLeft");
        buildMapFromStamper(stamperConfiguration.getHeaderCentreStamper(), config, metadataItems, "headerCentre");
        buildMapFromStamper(stamperConfiguration.getHeaderRightStamper(), config, metadataItems, "headerRight");
        buildMapFromStamper(stamperConfiguration.getFooterLeftStamper(), config, metadataItems, "footerLeft");
        buildMapFromStamper(stamperConfiguration.getFooterCentreStamper(), config, metadataItems, "footerCentre");
        buildMapFromStamper(stamperConfiguration.getFooterRightStamper(), config, metadataItems, "footerRight");

        return config;
    }

    /**
     * Writes config[key] only when the stamper has a non-empty type, and, for type "metadata",
     * only when a case metadata item's name equals the stamper's metadata identifier; otherwise
     * the key stays absent. Example: a custom stamper with bold and italic Arial size 10 yields
     * {type=custom, customText=…, font={family=Arial, size=10, style=[bold, italic]}}.
     */
    public static void buildMapFromStamper(Stamper stamper,  Map<String,Object> config, List<MetadataItem> metadataItems, String key){
        String type = stamper.getType();
        if(type == null || type.equals("")){
            return;
        }

        Map<String, Object> stamperMap = new HashMap<>();
        stamperMap.put("type", type);

        if(type.equals("custom")){
            stamperMap.put("customText" , stamper.getCustomText());
        }else if(type.equals("metadata")){
            MetadataItem customMetadataItem = null;
            // Takes the first metadata item whose name matches exactly; later items with the same
            // name are ignored.
            for (MetadataItem metadataItem : metadataItems) {
                if (metadataItem.getName().equals(stamper.getMetadataIdentifier())) {
                    customMetadataItem = metadataItem;
                    break;
                }
            }

            if(customMetadataItem == null){
                return;
            }

            stamperMap.put("metadataItem", customMetadataItem);
        }

        // A font map is added only when the stamper does not use the default font, so default-font
        // stampers carry no "font" key.
        if(!stamper.isDefaultFont()){
            Map<String, Object> fontOptions = new HashMap<>();
            fontOptions.put("family", stamper.getCustomFontFamilyName());
            fontOptions.put("size", stamper.getCustomFontSize());
            if(stamper.isCustomFontBold() || stamper.isCustomFontItalic()){
                List<String> style = new ArrayList<>();
                if(stamper.isCustomFontBold()){
                    style.add("bold");
                }

                if(stamper.isCustomFontItalic()){
                    style.add("italic");
                }

                fontOptions.put("style", style);
            }else{
                // The style key is still put, with a null value, when neither bold nor italic is
                // set, so the font map always has all three keys.
                fontOptions.put("style", null);
            }

            stamperMap.put("font", fontOptions);
        }
        config.put(key,stamperMap);
    }

    /**
     * Tries the case first, then the user-level store, and returns null if neither has the name.
     * Any Throwable from the case lookup is logged and treated as not found, so the fallback still
     * runs.
     */
    public static ProductionProfile getProductionProfile(Case nuixCase, Utilities nuixUtilities, String productionProfileName){
        ProductionProfile productionProfile = null;

        // getting case profiles first
        try {
            // This two-argument call resolves to the UserDataStore overload, so the case is
            // searched through its own production profile store.
            productionProfile = getProductionProfile(nuixCase, productionProfileName);
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        // then getting user profiles
        if (productionProfile == null) {
            if(nuixUtilities != null) {
                // Utilities is passed to the same UserDataStore overload, this time searching the
                // user-level production profiles.
                productionProfile = getProductionProfile(nuixUtilities,productionProfileName);
            }else {
                LOGGER.warn("# Nuix utilities not available");
            }
        }

        if (productionProfile != null) {
            LOGGER.info("Found production profile " + productionProfile.getName());
        } else {
            LOGGER.warn("Cannot find production profile " + productionProfileName);
        }
        return productionProfile;
    }

    /**
     * Same case-then-user order as getProductionProfile, here for metadata profiles. A Throwable
     * from the case lookup falls through to the user-level store, and the result is null when
     * neither store has the name.
     */
    public static MetadataProfile getMetadataProfile(Case nuixCase, Utilities nuixUtilities, String metadataProfileName){
        MetadataProfile metadataProfile = null;

        // getting case profiles first
        try {
            metadataProfile = getMetadataProfile(nuixCase, metadataProfileName);
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        // then getting user profiles
        if (metadataProfile == null) {
            if(nuixUtilities != null) {
                metadataProfile = getMetadataProfile(nuixUtilities,metadataProfileName);
            }else {
                LOGGER.warn("# Nuix utilities not available");
            }
        }

        if (metadataProfile != null) {
            LOGGER.info("Found metadata profile " + metadataProfile.getName());
        } else {
            LOGGER.warn("Cannot find metadata profile " + metadataProfileName);
        }
        return metadataProfile;
    }

    /**
     * Checks the name against getProfileNames before calling getProfile, so an unknown name
     * returns null instead of asking the store for it. A null store also gives null.
     */
    public static ProductionProfile getProductionProfile(UserDataStore userDataStore, String profileName) {
        if (userDataStore != null) {
            ProductionProfileStore productionProfileStore = userDataStore.getProductionProfileStore();
            boolean profileFound = productionProfileStore.getProfileNames().contains(profileName);
            if (profileFound) {
                return (ProductionProfile) productionProfileStore.getProfile(profileName);
            }
        }

        return null;
    }

    /**
     * Linear scan with an exact name match over the store's metadata profiles; the first match
     * wins, and null comes back when none match or the store is null.
     */
    public static MetadataProfile getMetadataProfile(UserDataStore userDataStore, String profileName) {
        if (userDataStore != null) {
            List<MetadataProfile> metadataProfiles = userDataStore.getMetadataProfileStore().getMetadataProfiles();

            for (MetadataProfile metadataProfile : metadataProfiles) {
                if (metadataProfile.getName().equals(profileName)) {
                    return metadataProfile;
                }
            }
        }

        return null;
    }

    /**
     * A new ConfigurationParser is created on each call. "Default" is returned whenever the
     * configuration gives no name.
     */
    public static String getDefaultMetadataProfileName() {
        ConfigurationParser configurationParser = new ConfigurationParser();
        String defaultMetadataProfileName = configurationParser.getDefaultMetadataProfileName();

        if (defaultMetadataProfileName == null) {
            return "Default";
        }

        return defaultMetadataProfileName;
    }

    /**
     * Each call rebuilds the whole case profile cache (all three types) before the lookup. A case
     * profile found by name wins; otherwise the user-level imaging store is checked, and it is
     * skipped when nuixUtilities is null. Any Throwable during the case step is logged and the
     * user step still runs, so null is returned only when both miss.
     */
    public static ImagingProfile getImagingProfile(Case nuixCase, Utilities nuixUtilities, String imagingProfileName){

        // getting case profiles first
        try {
            buildCaseProfiles(nuixCase);
            Profile profile = getProfile(ProfileTypeNuix.IMAGING, imagingProfileName);
            if (profile != null) {
                // This path joins the folder and the profile name and is used only in the log line
                // below.
                Path imagingProfilePath = getCaseProfilePath(nuixCase,"Imaging Profiles", profile.getName());
                LOGGER.info("Found Nuix case imaging profile: " + imagingProfilePath);

                return (ImagingProfile) profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        // then getting user profiles
        if(nuixUtilities != null) {
            ImagingProfileStore imagingProfileStore = nuixUtilities.getImagingProfileStore();
            boolean profileFound = imagingProfileStore.getProfileNames().contains(imagingProfileName);
            if (profileFound) {
                return (ImagingProfile) imagingProfileStore.getProfile(imagingProfileName);
            }
        }

        LOGGER.warn("Cannot find imaging profile " + imagingProfileName);
        return null;
    }

    /**
     * Same order as getImagingProfile: the cache is rebuilt, the case OCR profiles are tried by
     * exact name, then the user-level OCR store, and null is returned when neither has it.
     */
    public static OcrProfile getOcrProfile(Case nuixCase, Utilities nuixUtilities, String ocrProfileName){
        // getting case profiles first
        try {
            buildCaseProfiles(nuixCase);
            Profile profile = getProfile(ProfileTypeNuix.OCR, ocrProfileName);

            if (profile != null) {
                Path ocrProfilePath = getCaseProfilePath(nuixCase,"OCR Profiles", profile.getName());

                LOGGER.info("Found Nuix case ocr profile: " + ocrProfilePath);
                return (OcrProfile) profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        // then getting user profiles
        if(nuixUtilities != null) {
            OcrProfileStore ocrProfileStore = nuixUtilities.getOcrProfileStore();
            boolean profileFound = ocrProfileStore.getProfileNames().contains(ocrProfileName);
            if (profileFound) {
                return (OcrProfile) ocrProfileStore.getProfile(ocrProfileName);
            }
        }

        LOGGER.warn("Cannot find ocr profile " + ocrProfileName);
        return null;
    }

    /**
     * Same order as getImagingProfile for processing profiles: case folder first, user-level store
     * second, and null when neither has the name. A case lookup failure is logged and does not
     * stop the fallback.
     */
    public static ProcessingProfile getProcessingProfile(Case nuixCase, Utilities nuixUtilities, String processingProfileName){

        // getting case profiles first
        try {
            buildCaseProfiles(nuixCase);
            Profile profile = getProfile(ProfileTypeNuix.PROCESSING, processingProfileName);
            if (profile != null) {
                Path processingProfilePath = getCaseProfilePath(nuixCase,"Processing Profiles", profile.getName());
                LOGGER.info("Found Nuix case processing profile: " + processingProfilePath);
                return (ProcessingProfile) profile;
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot resolve case profiles", t);
        }

        // then getting user profiles
        if(nuixUtilities != null) {
            ProcessingProfileStore processingProfileStore = nuixUtilities.getProcessingProfileStore();
            boolean profileFound = processingProfileStore.getProfileNames().contains(processingProfileName);
            if (profileFound) {
                return (ProcessingProfile) processingProfileStore.getProfile(processingProfileName);
            }
        }

        LOGGER.warn("Cannot find processing profile " + processingProfileName);
        return null;
    }

    /**
     * Copies the given profile into a new builder and appends the suffix straight to the output
     * directory string, with no separator added. Example: output "C:\ocr" and suffix "_2" give
     * "C:\ocr_2". The built profile is returned, and nuixUtilities must be non-null.
     */
    public static OcrProfile differentiateOcrProfile(OcrProfile ocrProfile, String suffix, Utilities nuixUtilities) {
        OcrProfileBuilder profileBuilder = nuixUtilities.getOcrProfileBuilder();
        profileBuilder = profileBuilder.copy(ocrProfile);
        profileBuilder = profileBuilder.withOutputDirectory(ocrProfile.getOutputDirectory() + suffix);
        return profileBuilder.build();
    }

    /**
     * Joins the case location with Stores/User Data/<folder>/<name>; callers use it only for log
     * messages.
     */
    private static Path getCaseProfilePath(Case nuixCase,String profileFolderName,String profileName){
        return Paths.get(nuixCase.getLocation().toString(), "Stores", "User Data", profileFolderName, profileName);
    }

    /**
     * Only the case's root items are compared, by exact name. Any exception while reading them is
     * logged and gives false.
     */
    public static boolean caseContainsEvidenceContainer(Case nuixCase, String evidenceContainer) {
        LOGGER.info("Checking if case " + nuixCase + " contains evidence container " + evidenceContainer);
        try {
            List<Item> items = nuixCase.getRootItems();
            for (Item item : items) {
                if (item.getName().equals(evidenceContainer)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error during caseContainsEvidenceContainer() ", e);
            return false;
        }

        return false;
    }

    /**
     * A null or blank side returns the other side unchanged, which may itself be null or blank.
     * Otherwise each side is wrapped in parentheses so its own operators stay grouped. Example:
     * "kind:email" and "tag:x" give "(kind:email) AND (tag:x)".
     */
    public static String addAndQuery(String queryLeft, String queryRight) {
        if (queryLeft == null || queryLeft.trim().length() == 0) {
            return queryRight;
        }

        if (queryRight == null || queryRight.trim().length() == 0) {
            return queryLeft;
        }

        return "(" + queryLeft + ") AND (" + queryRight + ")";
    }

    /**
     * Returns "" whenever either side is null or blank. Otherwise the sides are joined like
     * addAndQuery but with OR. Example: "a" and "b" give "(a) OR (b)".
     */
    public static String addOrQueryString(String queryLeft, String queryRight) {
        if (queryLeft == null || queryLeft.trim().length() == 0) {
            return "";
        }

        if (queryRight == null || queryRight.trim().length() == 0) {
            return "";
        }

        return "(" + queryLeft + ") OR (" + queryRight + ")";
    }

    /**
     * synchronized, so the first caller fills the cache once and other callers wait and then get
     * the same set. The set is filled from two sources: the constants of the MimeType class when
     * it is an enum, and the public static fields of the single-letter classes. Duplicates
     * collapse in the set. The live cached set is returned.
     */
    @SuppressWarnings("rawtypes")
    public static synchronized Collection<MimeType> getAllMimeTypes() {
        if (mimeTypes == null) {
            mimeTypes = new HashSet<>();
            try {
                Class c = Class.forName("com.ralravia.filetype.MimeType");
                if (c.isEnum()) {
                    for (Object enumConstant : c.getEnumConstants()) {
                        if (enumConstant instanceof MimeType) {
                            mimeTypes.add((MimeType) enumConstant);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot find class com.ralravia.filetype.MimeType");
            }

            LOGGER.info("Discovered "+ mimeTypes.size() + " mime types from enums");

            // using reflection in order to resolve dynamically MIME types
            // from the single-letter classes 'a' to 'z' within the name space "com.ralravia.filetype.mimetype"
            for (char className = 'a'; className <= 'z'; className++) {
                try {
                    Class c = Class.forName("com.ralravia.filetype.mimetype." + className);
                    for (Field field : c.getFields()) {
                        try {
                            // Passing null reads the field as static. Only non-null values are
                            // added.
                            if (field.get(null) != null) {
                                MimeType mimeType = (MimeType) field.get(null);
                                mimeTypes.add(mimeType);
                            }
                        } catch (IllegalAccessException e) {
                            if(LOGGER.isDebugEnabled())
                                LOGGER.debug("Cannot get field " + field.getName());
                        }
                    }
                } catch (ClassNotFoundException e) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot find class com.ralravia.automate.workflowfornuix.ui.operations."+className, e);
                }
            }

            LOGGER.info("Discovered " + mimeTypes.size() + " mime types from enums and subclasses");
        }
        return mimeTypes;
    }

    /**
     * Lists only the direct entries of the case's Stores/User Data/Metadata Profiles folder and
     * keeps each name up to its first dot. For example, "Review.profile" gives "Review" and
     * "a.b.profile" gives "a". A null case gives an empty set. A missing folder makes
     * newDirectoryStream throw an IOException, which reaches the caller.
     */
    public static Set<String> getCaseMetadataProfileNamesFromFolder(Case nuixCase) throws IOException{
        Set<String> metadataProfileNames = new HashSet<>();
        if(nuixCase != null) {
            Path metadataProfilesPath = nuixCase.getLocation().toPath().resolve("Stores/User Data/Metadata Profiles");

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(metadataProfilesPath)) {
                for (Path metadataProfilePath : stream) {
                    metadataProfileNames.add(metadataProfilePath.getFileName().toString().split("\\.")[0]);
                }
            }
        }

        return metadataProfileNames;
    }

    /**
     * For Nuix 9.0.0 and later the answer is true. For earlier versions, the case's processing
     * profiles are inspected. When no profile has non-null disabled MIME types, or the inspection
     * throws, the answer is false. Both outcomes are memoized for the rest of the JVM.
     */
    public static boolean getProcessingSettingsSetAsProfile(ExecutionContext executionContext) {
        if (processingSettingsSetAsProfile != null) {
            return processingSettingsSetAsProfile;
        }

        // from Nuix 9.0 onwards the processing settings are always set on the profile
        if (executionContext.nuixVersion.compareTo(new Version("9.0.0")) >= 0) {
            processingSettingsSetAsProfile = true;
            return processingSettingsSetAsProfile;
        }

        try {
            for (String profileName : executionContext.nuixCase.getProcessingProfileStore().getProfileNames()) {
                ProcessingProfile profile = (ProcessingProfile) executionContext.nuixCase.getProcessingProfileStore().getProfile(profileName);

                // the first profile with disabled mime-types decides: only a Set counts as the profile format
                Object disabledMimeTypes = profile.getDisabledMimeTypes();
                if (disabledMimeTypes != null) {
                    processingSettingsSetAsProfile =  disabledMimeTypes instanceof Set;
                    return processingSettingsSetAsProfile;
                }
            }
        } catch (Throwable e) {
            LOGGER.warn("Cannot determine disabled mime-types required format", e);
        }
        processingSettingsSetAsProfile = false;
        return processingSettingsSetAsProfile;
    }

    /**
     * Returns at once if the job has already finished. Otherwise it blocks until both watcher
     * threads have ended, as described below.
     */
    public static void waitForProcessingJobToComplete(ProcessingJob processingJob) {
        LOGGER.info("Waiting for Nuix Engine Job " + processingJob.getJobGuid() + " to finish (WaitToComplete1 and WaitToComplete2)");
        if (processingJob.hasFinished()) {
            LOGGER.info("Nuix Engine Job " + processingJob.getJobGuid() + " already finished");
            return;
        }

        // Race two threads to try and detect completion of processing,
        // thread 1 calls the blocking API call WaitUntilFinished
        // thread 2 polls HasFinished in a loop which should catch an edge
        // case where for some reason the call
        // to WaitUntilFinished gets missed
        // whichever finishes first will cancel the other
        // that way in the edge case where job completion is missed by
        // WaitUntilFinished, we will catch it by polling

        // holder giving thread 1 access to thread 2, which is created afterwards
        Thread[] waitMethod2Array = new Thread[1];

        Thread waitMethod1 = new Thread(
                () -> {
                    try {
                        processingJob.waitUntilFinished();
                        LOGGER.info("WaitToComplete1 done");
                    } catch (Exception e1) {
                        LOGGER.info("WaitToComplete1 interrupted", e1);
                    }
                    // Interrupting thread 2 breaks its sleep, so its poll loop exits without
                    // waiting for another hasFinished check.
                    if (waitMethod2Array[0] != null && waitMethod2Array[0].isAlive()) {
                        LOGGER.info("WaitToComplete1 interrupting WaitToComplete2");
                        waitMethod2Array[0].interrupt();
                    }
                });
        waitMethod1.setName("Automate - ProcessingJob " + processingJob.getJobGuid() + " WaitToComplete1");

        Thread waitMethod2 = new Thread(
                () -> {
                    while (true) {
                        if (processingJob.hasFinished()) {
                            LOGGER.info("WaitToComplete2 done");
                            break;
                        }
                        try {
                            // Polling every 100 ms means a completion missed by waitUntilFinished
                            // is still noticed within about a tenth of a second.
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            LOGGER.info("WaitToComplete2 interrupted", e1);
                            break;
                        }
                    }
                    if (waitMethod1.isAlive()) {
                        LOGGER.info("WaitToComplete2 interrupting WaitToComplete1");
                        waitMethod1.interrupt();
                    }

                });
        waitMethod2.setName("Automate - ProcessingJob " + processingJob.getJobGuid() + " WaitToComplete2");
        // This must be stored before waitMethod1.start(). Thread.start makes writes done before it
        // visible to the started thread, so thread 1 always sees thread 2 here.
        waitMethod2Array[0] = waitMethod2;

        waitMethod1.start();
        waitMethod2.start();

        try {
            waitMethod1.join();
            waitMethod2.join();

            LOGGER.info("Done waiting for Nuix Engine Job " + processingJob.getJobGuid() + " to finish (WaitToComplete1 and WaitToComplete2)");
        } catch (InterruptedException e) {
            LOGGER.info("Waiting for Nuix Engine Job " + processingJob.getJobGuid() + " interrupted", e);
            // If the calling thread is interrupted while joining, both watchers are interrupted so
            // that neither keeps running after this method returns.
            waitMethod1.interrupt();
            waitMethod2.interrupt();
        }

        // Also reached after an interrupted wait. A job that is still running then is aborted, so
        // it does not outlive the wait.
        if (processingJob != null && !processingJob.hasFinished()) {
            LOGGER.info("Aborting Nuix Engine Job " + processingJob.getJobGuid());
            processingJob.abort();
        }
    }

    /**
     * Without a custom field name, the digest input size is used when it is positive; otherwise
     * file data uses its file size and other items their audited size. With a field name, the
     * custom metadata value is used: Long and Integer values directly, anything else parsed from
     * toString. Example: "2048" gives 2048, while "2 KB", or a missing value, throws
     * InvalidCustomDigestSizeException. Any other exception is logged and gives 0.
     */
    public static long getItemDigestSize(Item item, String customDigestSizeMetadataFieldName) throws InvalidCustomDigestSizeException {
        try {
            if (customDigestSizeMetadataFieldName == null) {
                DigestCollection digest = item.getDigests();
                if (digest != null){
                    Long size = digest.getInputSize();
                    if (size != null && size > 0) {
                        return size;
                    }
                }

                // without a digest input size, file data uses its file size and other items their audited size
                if (item.isFileData())
                    return item.getFileSize();
                return item.getAuditedSize();
            } else {
                Object customDigestValue = item.getCustomMetadata().get(customDigestSizeMetadataFieldName);
                if (customDigestValue == null)
                    throw new InvalidCustomDigestSizeException("Item does not have custom metadata " + customDigestSizeMetadataFieldName);

                if (customDigestValue instanceof Long) {
                    return (Long) customDigestValue;
                } else if (customDigestValue instanceof Integer) {
                    return (Integer) customDigestValue;
                } else {
                    try {
                        long digestSize = Long.parseLong(customDigestValue.toString());
                        return digestSize;
                    } catch (NumberFormatException e) {
                        throw new InvalidCustomDigestSizeException(e);
                    }
                }
            }
        } catch (InvalidCustomDigestSizeException e) {
            // Rethrown so that the generic catch below does not turn a bad custom value into a
            // silent 0.
            throw e;
        } catch (Exception e) {
            LOGGER.warn("Cannot get digest size of item " + item.getGuid(), e);
        }
        return 0;
    }

    /**
     * Keeps the text before the first colon and appends ":...". For example, "name:report AND
     * kind:email" gives "name:...", and a query without a colon such as "abc" gives "abc:...".
     */
    public static String anonymizedQuery(String query){
        String result = query;

        String[] splits = result.split(":");

        if(splits.length > 0) {
            return splits[0]+":...";
        }

        return result;
    }

    /**
     * Deduplicates the search hits in a HashSet, then adds up getItemDigestSize over them in
     * parallel into an AtomicLong. Items that throw InvalidCustomDigestSizeException add nothing.
     * A search IOException is logged, and 0 is returned because nothing was added.
     */
    public static long getDigestSize(Case nuixCase,
                                     String query,
                                     String customDigestSizeMetadataFieldName) {
        AtomicLong digestSize = new AtomicLong(0);
        try {

            Set<Item> itemsInScope = new HashSet<>();
            itemsInScope.addAll(nuixCase.searchUnsorted(query));

            LOGGER.info("Getting digest for " + itemsInScope.size() + " items" + " for query " + anonymizedQuery(query));

            long logInterval = 1000; // 1 second between status reports
            AtomicLong lastReportTime = new AtomicLong(new DateTime(DateTimeZone.UTC).getMillis());
            long startTime = new DateTime(DateTimeZone.UTC).getMillis();

            AtomicLong itemsProgress = new AtomicLong(0);
            // items are processed in parallel
            itemsInScope.parallelStream().forEach(item -> {
                itemsProgress.incrementAndGet();

                long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
                // The cheap check runs without locking, and the lock is taken only once a second
                // has passed. The recheck inside the lock lets one thread log per interval: for
                // example, two threads that both saw 1200 ms elapsed, where the second finds the
                // timestamp just reset and skips logging.
                if (currentTime - lastReportTime.get() > logInterval) {

                    synchronized (itemsProgress) {
                        if (currentTime - lastReportTime.get() > logInterval) {
                            lastReportTime.set(DateTime.now(DateTimeZone.UTC).getMillis());
                            LOGGER.info("Progress " + itemsProgress.get() + " getting digest for " + itemsInScope.size() + " items");
                        }
                    }
                }

                // sum the digest size of all items atomically
                try {
                    digestSize.addAndGet(NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName));
                } catch (InvalidCustomDigestSizeException e1) {
                    if(LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot compute digest for item " + item.getGuid() + ", " + ExceptionUtils.getExceptionPrintableMessage(e1));
                }
            });

            // forEach returns only once all items have been processed
            long endTime = new DateTime(DateTimeZone.UTC).getMillis();
            LOGGER.info("Getting digest for " + itemsInScope.size() + " items took " + (endTime - startTime) + " ms");
        } catch (IOException e) {
            LOGGER.error("Cannot search for " + query, e);
        }
        return digestSize.get();
    }

    public static void reopenCase(ExecutionContext executionContext) throws IOException {
        // The location is read before the case is closed, so that the same folder can be reopened.
        // The context's nuixCase is then replaced by the new instance, while other references to
        // the old case object are left as they were.
        File caseLocation = executionContext.nuixCase.getLocation();
        executionContext.closeNuixCase();


        CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
        executionContext.nuixCase = caseFactory.open(caseLocation);
    }

    public static CaseFolders getCaseFolders(ExecutionContext executionContext){
        return new CaseFolders(executionContext);
    }

    /**
     * Builds the profile XML with a fixed SPECIAL "Name" entry followed by one CUSTOM entry per
     * given name, in list order. Each name is encoded so that quotes or angle brackets do not end
     * the attribute early. The file "GenAI <name>.profile" is written under Metadata
     * Profiles/GenAI, and the folders are created when missing.
     */
    public static void createMetadataProfile(String nuixCaseLocation, String metadataProfileName, List<String> customMetadataNames) throws IOException {

        String profileHeaderContents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<metadata-profile xmlns=\"http://ralravia.com/fbi/metadata-profile\">\n" +
                "  <metadata-list>\n" +
                "    <metadata type=\"SPECIAL\" name=\"Name\" />\n";
        String profileFooterContents = "  </metadata-list>\n" +
                "</metadata-profile>\n";

        StringBuilder profileContents = new StringBuilder();
        profileContents.append(profileHeaderContents);

        for(String customMetadataName : customMetadataNames){
            profileContents.append("    <metadata type=\"CUSTOM\" name=\"").append(FormattingUtils.encodeForHtml(customMetadataName)).append("\" />\n");
        }

        profileContents.append(profileFooterContents);

        Path profileFolderPath = Paths.get(nuixCaseLocation, "Stores", "User Data", "Metadata Profiles", "GenAI");
        if (!Files.exists(profileFolderPath)) {
            Files.createDirectories(profileFolderPath);
        }

        Path profilePath = profileFolderPath.resolve("GenAI " + metadataProfileName + ".profile");
        // A name containing path separators puts the file outside the GenAI folder. Example: "a/b"
        // gives the parent ".../GenAI/GenAI a", which is not the same as the folder, so the call
        // fails with an exception before anything is written.
        if (!Files.isSameFile(profilePath.getParent(), profileFolderPath)) {
            throw new IllegalArgumentException("Invalid metadata profile name: " + metadataProfileName);
        }

        try {
            LOGGER.info("Writing metadata profile " + profilePath);
            FileUtils.writeToFile(profileContents, profilePath);
        } catch (IOException e) {
            // Write failures are rethrown with a fixed message, keeping the original as the cause.
            throw new IOException("Cannot write metadata profile", e);
        }
    }

    /**
     * Returns a localized message when the profile cannot be found (case first, then user level)
     * or when none of its metadata items has exactly the given field name. Returns null when both
     * the profile and the field are found.
     */
    public static String getMetadataProfileFieldError(Case nuixCase, Utilities nuixUtilities, String metadataProfileName, String metadataProfileField) {
        MetadataProfile mp = getMetadataProfile(nuixCase, nuixUtilities, metadataProfileName);
        if (mp == null) {
            return iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", metadataProfileName);
        } else {
            boolean foundField = false;

            for (MetadataItem metadataItem : mp.getMetadata()) {
                if (metadataItem.getName().equals(metadataProfileField)) {
                    foundField = true;
                    break;
                }
            }

            if (!foundField) {
                return iu.getFormattedString(
                        "GenAiPromptOnDocumentsOperation.Error.MetadataProfileMissingField",
                        metadataProfileName,
                        metadataProfileField
                );
            }
        }

        return null;
    }
}
